/*
 * Read-only bundle of the signal-restore job, its execution flag and an optional note.
 */
package studio.calvaro.hitchnav.tools.nav

data class SignalRestoreUiSnapshot(
    val activeJob: PendingSignalJob? = null,
    val isExecuting: Boolean = false,
    val statusNote: String? = null,
)

/*
 * Reports whether a sync succeeded, its revision before and after, and how many patches it
 * applied.
 */
package studio.calvaro.hitchnav.core.data

data class MasterSyncResult(
    val ok: Boolean,
    val previousRevision: Long,
    val currentRevision: Long,
    val patchesApplied: Int,
)

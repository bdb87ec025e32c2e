package studio.calvaro.hitchnav.core.sync

/** UI state for the rig pairing screen. */
data class RigPairUiState(
    /** Currently stored pairing code (or user's draft). */
    val pairingCode: String = "",
    /** Cached rig doc version after last successful pull/push. */
    val lastSyncedVersion: Int = 0,
    /** Epoch ms of last successful sync, or 0 if never. */
    val lastSyncedAtMs: Long = 0L,
    /** True if local changes haven't been pushed yet. */
    val hasPendingLocalChanges: Boolean = false,
    /** True if a push/pull is in flight. */
    val isSyncing: Boolean = false,
    /** User-facing status message (success/error). */
    val statusMessage: String? = null,
)

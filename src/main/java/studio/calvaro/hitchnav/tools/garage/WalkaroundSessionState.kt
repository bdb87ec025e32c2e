/*
 * An immutable snapshot of a walkaround session that the controller publishes. Indices refer to
 * positions in items, and isFinished stays true after the session becomes inactive.
 */
package studio.calvaro.hitchnav.tools.garage

import studio.calvaro.hitchnav.core.data.RigPreset

/**
 * Live state for a hands-free list walkaround.
 * @property isActive True if step-by-step state is active
 * @property preset selected preset choice
 * @property items flat checklist list
 * @property currentIndex active step index
 * @property completedIndices set of completed step indices
 * @property isFinished Whether the session has completed all steps
 */
data class WalkaroundSessionState(
    val isActive: Boolean = false,
    val preset: RigPreset = RigPreset.CARAVAN_4WD,
    val items: List<String> = emptyList(),
    val currentIndex: Int = 0,
    val completedIndices: Set<Int> = emptySet(),
    val isFinished: Boolean = false
) {
    /**
     * Null when items is empty or currentIndex is past its end.
     */
    val currentItem: String? get() = items.getOrNull(currentIndex)
}

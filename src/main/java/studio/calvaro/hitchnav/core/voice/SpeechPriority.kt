/*
 * Six speech lanes share three ranks in pairs, so rank alone cannot tell paired lanes apart.
 */
package studio.calvaro.hitchnav.core.voice

/**
 * Speech priority lanes, ordered by [rank].
 */
enum class SpeechPriority(val rank: Int) {
    ADVISORY(1),
    AMBIENT(1),
    NAVIGATION(2),
    NORMAL(2),
    CRITICAL(3),
    URGENT(3),
    ;

    /**
     * True exactly for the rank-3 pair, while isDroppableOnPreempt holds only for the rank-1 pair.
     */
    val isUrgent: Boolean get() = this == URGENT || this == CRITICAL

    /** Lowest-rank lanes, which may be dropped when preempted. */
    val isDroppableOnPreempt: Boolean
        get() = rank <= ADVISORY.rank
}

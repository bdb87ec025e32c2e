/*
 * Decides on each GPS tick which turn prompts to speak, and remembers by step index which ones
 * already fired so each fires at most once. evaluate both decides and records its result. The mark
 * methods let the caller record prompts spoken elsewhere, and reset forgets every step so all
 * indices can fire again.
 */
package studio.calvaro.hitchnav.tools.nav

/**
 * Pure-decision scheduler for verbal turn prompts.
 *
 * On every GPS tick, given (stepIdx, rawDistToTurnM, stepDistanceM, speedKmh), decides whether to
 * fire an "approach" prompt, an "execute" prompt, or neither.
 *
 * - Execute prompt fires once per step when rawDist ≤ a speed-scaled lead distance.
 * - Approach prompt fires once per step when rawDist ≤ [approachDistanceM] on a step at least that
 *   long, while rawDist is still more than [approachSkipInsideLeadPlusM] beyond the lead distance,
 *   and not on a tick where the execute prompt fires.
 */
class TurnPromptScheduler(
    private val approachDistanceM: Double = DEFAULT_APPROACH_DISTANCE_M,
    private val approachSkipInsideLeadPlusM: Double = DEFAULT_SKIP_INSIDE_LEAD_M,
) {
    data class PromptDecision(
        val fireApproach: Boolean,
        val approachDistanceMeters: Double,
        val fireExecute: Boolean,
    ) {
        val firesAnything: Boolean get() = fireApproach || fireExecute
    }

    /**
     * Keyed only by step index, so indices from an earlier step list stay blocked until reset.
     */
    private val approachAnnounced = HashSet<Int>()
    private val executeAnnounced = HashSet<Int>()

    fun reset() {
        approachAnnounced.clear()
        executeAnnounced.clear()
    }

    fun markApproachAnnounced(stepIdx: Int) {
        approachAnnounced.add(stepIdx)
    }

    fun markExecuteAnnounced(stepIdx: Int) {
        executeAnnounced.add(stepIdx)
    }

    /** True if [stepIdx] has its approach prompt marked as announced. */
    fun isApproachAnnounced(stepIdx: Int): Boolean = stepIdx in approachAnnounced

    /** True if [stepIdx] has its execute prompt marked as announced. */
    fun isExecuteAnnounced(stepIdx: Int): Boolean = stepIdx in executeAnnounced

    fun evaluate(
        stepIdx: Int,
        rawDistToTurnM: Double,
        stepDistanceM: Double,
        speedKmh: Double,
    ): PromptDecision {
        // Negative distances count as 0, which is always within the lead distance because the lead
        // is never below 35 m, so execute can still fire.
        val rawDist = rawDistToTurnM.coerceAtLeast(0.0)
        val leadDistanceMeters = leadDistanceMeters(speedKmh)

        val fireExecute = stepIdx !in executeAnnounced && rawDist <= leadDistanceMeters

        // Example at 72 km/h: the lead is 55 m, so approach fires only for a distance in (105,
        // 400] on a step of at least 400 m. A step first reached inside 105 m gets no approach
        // prompt, only the execute prompt at 55 m or less.
        val fireApproach = !fireExecute &&
            stepIdx !in approachAnnounced &&
            rawDist <= approachDistanceM &&
            stepDistanceM >= approachDistanceM &&
            rawDist > leadDistanceMeters + approachSkipInsideLeadPlusM

        if (fireApproach) approachAnnounced.add(stepIdx)
        if (fireExecute) executeAnnounced.add(stepIdx)

        // The clamped distance is returned even when nothing fires.
        return PromptDecision(
            fireApproach = fireApproach,
            approachDistanceMeters = rawDist,
            fireExecute = fireExecute,
        )
    }

    companion object {
        const val DEFAULT_APPROACH_DISTANCE_M: Double = 400.0
        const val DEFAULT_SKIP_INSIDE_LEAD_M: Double = 50.0
        const val LEAD_SECONDS: Double = 2.75
        const val MIN_LEAD_M: Double = 35.0
        const val MAX_LEAD_M: Double = 90.0

        /**
         * How far before the turn vertex to schedule the execute callout: [LEAD_SECONDS] of travel
         * at [speedKmh] (non-finite speeds count as 0), clamped to [MIN_LEAD_M]..[MAX_LEAD_M].
         */
        fun leadDistanceMeters(speedKmh: Double): Double {
            // Examples: 30 km/h gives 22.9 m, raised to 35; 72 km/h gives 55 m; 130 km/h gives
            // 99.3 m, capped at 90.
            val safeSpeed = speedKmh.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
            val speedMs = safeSpeed / 3.6
            return (speedMs * LEAD_SECONDS).coerceIn(MIN_LEAD_M, MAX_LEAD_M)
        }
    }
}

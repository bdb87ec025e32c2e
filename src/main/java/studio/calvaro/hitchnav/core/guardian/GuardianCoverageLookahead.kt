/*
 * Decides whether to speak a voice prompt before a long stretch without mobile coverage. It
 * returns the fixed prompt text only when the Guardian is on, is not snoozed in the safe zone, and
 * the shared blackspot rules allow it.
 */
package studio.calvaro.hitchnav.core.guardian

/** Pre-blackspot voice prompt. */
object GuardianCoverageLookahead {

    const val PRE_BLACKSPOT_VOICE_PROMPT =
        "Mobile coverage drops out ahead for a good stretch — want me to check you in now or switch to a 48-hour camp timer?"

    fun evaluateRouteDeadZone(
        upcomingDeadZoneKm: Double,
        state: GuardianState,
        nowMs: Long,
    ): String? {
        // An off Guardian or a safe-zone snooze never prompts, whatever the distance ahead.
        if (!state.isGuardianOn || state.status == GuardianStatus.SNOOZED_SAFE_ZONE) return null
        // Distance, cooldown and deadline checks all happen in the calculator, so both callers
        // apply the same thresholds.
        if (!GuardianDeadlineCalculator.shouldPromptPreBlackspot(
                deadZoneKm = upcomingDeadZoneKm,
                lastPromptMs = state.lastBlackspotPromptMs,
                nowMs = nowMs,
                deadlineMs = state.deadlineUtcMs,
            )
        ) {
            return null
        }
        return PRE_BLACKSPOT_VOICE_PROMPT
    }
}

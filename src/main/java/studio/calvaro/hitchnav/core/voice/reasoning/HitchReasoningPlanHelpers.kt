/*
 * Builds HitchResponsePlan values for read-only spoken replies, with the permission tier always
 * READ_ONLY. plain stamps the answering capability onto the carried-over last-turn context, while
 * clarify passes the last turn through unchanged and by default waits for the user's reply.
 */
package studio.calvaro.hitchnav.core.voice.reasoning

object HitchReasoningPlanHelpers {

    fun plain(
        template: String,
        text: String,
        snapshot: HitchContextSnapshot,
        capabilityId: String,
        expectReply: Boolean = false,
    ): HitchResponsePlan = HitchResponsePlan(
        templateKey = template,
        fallbackText = text,
        safetyTier = "READ_ONLY",
        updatedLastTurn = snapshot.lastTurn.copy(lastCapabilityId = capabilityId),
        expectReply = expectReply,
    )

    fun clarify(text: String, snapshot: HitchContextSnapshot, expectReply: Boolean = true): HitchResponsePlan =
        HitchResponsePlan(
            templateKey = "clarify",
            fallbackText = text,
            safetyTier = "READ_ONLY",
            updatedLastTurn = snapshot.lastTurn,
            expectReply = expectReply,
        )
}

/*
 * Turns one voice tool call plus the current driving state into an Allow, Block or
 * RequireConfirmation verdict. The checks run in a fixed order: the walkaround bulk-complete ban,
 * the medical exemption, the route clearance block, the hard-coded parked-only list, and then the
 * registry tier. The first check that matches returns, so reordering them changes which verdict a
 * call gets.
 */
package studio.calvaro.hitchnav.core.dialogue

import studio.calvaro.hitchnav.core.voice.HitchVoiceIntent

/**
 * Pure safety enforcement for voice-dispatched tool calls. Uses [HitchCapabilityRegistry] tiers;
 * medical emergency calls are never blocked.
 */
class DrivingSafetyGate(
    private val registry: HitchCapabilityRegistry
) {
    fun evaluate(
        call: HitchVoiceIntent.ToolCall,
        context: DrivingSafetyContext = DrivingSafetyContext()
    ): SafetyGateVerdict {
        // The name and action are trimmed and lowercased, so " Navigate_To " still matches the
        // literal comparisons below.
        val tool = call.name.trim().lowercase()
        // An explicit action field wins over an "action" argument. If both are absent, action
        // stays null.
        val action = (call.action ?: call.arguments["action"]?.toString())?.trim()?.lowercase()

        // This runs before the tier lookup, so bulk completion is refused even when parked and
        // confirmed.
        if (tool == "walkaround_check" && action == "complete_all") {
            return SafetyGateVerdict.Block(
                "I can't mark the walkaround complete by voice. Open Garage and tick each item off when parked.",
                parkedOnly = true
            )
        }

        if (tool == "medical_emergency") return SafetyGateVerdict.Allow

        // A clearance breach stops only navigate_to, whatever the speed or confirmation state.
        if (tool == "navigate_to" && context.hasClearanceBreach) {
            val heightNote = if (context.usingEstimatedHeight) {
                " Using estimated rig height — watch clearance signs."
            } else {
                ""
            }
            return SafetyGateVerdict.Block(
                "Route blocked: ${context.breachSummary?.takeIf { it.isNotBlank() } ?: "A low clearance on this route is too tight for your rig."}" +
                    "$heightNote Check an alternate route when parked.",
                parkedOnly = false
            )
        }

        // The list is applied regardless of registry tier, so add_poi at 12 km/h is blocked even
        // if the registry rates it INSTANT_SAFE.
        if (tool in PARKED_ONLY_TOOLS && context.isMoving) {
            return SafetyGateVerdict.Block(
                "Pull over and park before making that change.",
                parkedOnly = true
            )
        }

        return when (registry.safetyTierFor(tool, action)) {
            SafetyTier.INSTANT_SAFE -> SafetyGateVerdict.Allow

            SafetyTier.CONFIRM_REQUIRED -> {
                if (context.isConfirmedByUser) {
                    SafetyGateVerdict.Allow
                } else {
                    // The prompt label falls back through destination, place and town to the raw
                    // tool name, so "save_route" gives "Go ahead with save route?".
                    val destination = call.destination
                        ?: call.place
                        ?: call.town
                        ?: call.name.replace('_', ' ')
                    SafetyGateVerdict.RequireConfirmation("Go ahead with $destination?")
                }
            }

            SafetyTier.HARD_BLOCK_OR_PARKED_ONLY -> {
                // Other walkaround_check actions pass at any speed here, because only complete_all
                // was refused earlier.
                if (tool == "walkaround_check") {
                    SafetyGateVerdict.Allow
                } else if (context.isMoving) {
                    SafetyGateVerdict.Block(
                        "That option is only available when parked.",
                        parkedOnly = true
                    )
                } else {
                    SafetyGateVerdict.Allow
                }
            }
        }
    }

    companion object {
        /**
         * This threshold is shared with DrivingSafetyContext.isMoving and is inclusive.
         */
        const val MOVING_SPEED_KMH = 10.0

        private val PARKED_ONLY_TOOLS = setOf(
            "add_poi",
            "edit_poi",
            "update_amenities",
            "update_hazard",
            "new_hirer_reset",
            "add_vehicle",
            "remove_vehicle"
        )
    }
}

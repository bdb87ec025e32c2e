/*
 * Turns Trip Guardian, road-ahead, medical, roadside and fatigue voice tool calls into spoken
 * replies, and fires screen-opening callbacks along the way. Guardian actions go through the
 * optional TripGuardianManager with a rig summary built from the active garage vehicle. Road-ahead
 * replies prefer the co-driver engine's latest briefing and fall back to fixed text. Unknown tool
 * names or guardian actions return null.
 */
package studio.calvaro.hitchnav.core.dialogue.adapters

import android.content.Intent
import android.net.Uri
import java.util.Locale
import studio.calvaro.hitchnav.core.codriver.CoDriverContextEngine
import studio.calvaro.hitchnav.core.data.GarageVehicle
import studio.calvaro.hitchnav.core.guardian.GuardianDeadlineCalculator
import studio.calvaro.hitchnav.core.guardian.GuardianMode
import studio.calvaro.hitchnav.core.guardian.TripGuardianManager
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.core.voice.HitchVoiceIntent

class GuardianVoiceAdapter(
    private val tripGuardianManager: TripGuardianManager? = null,
    private val coDriverEngine: CoDriverContextEngine? = null,
) {
    /**
     * With no vehicle this returns the fixed "Touring Rig" label. Plate ABC123 with state QLD
     * gives the rego "ABC123 QLD", and a blank plate gives a null rego.
     */
    fun formatActiveRigSummary(vehicle: GarageVehicle?): String {
        if (vehicle == null) return "Touring Rig"
        // The state is only appended when a plate is present.
        val rego = vehicle.regoPlate.takeIf { it.isNotBlank() }?.let { plate ->
            if (vehicle.regoState.isNotBlank()) "$plate ${vehicle.regoState}" else plate
        }
        return GuardianDeadlineCalculator.formatRigSummary(
            vehicle.nickname,
            rego,
            null,
            null,
            System.currentTimeMillis(),
        )
    }

    /**
     * Does nothing when no guardian manager is present. Otherwise it records a proof of life with
     * the VOICE_INTERACTION tag and the fix, which may be null.
     */
    fun recordSilentProofOfLife(fix: GpsFrame?) {
        tripGuardianManager?.recordSilentProofOfLife(
            "VOICE_INTERACTION",
            fix,
        )
    }

    fun handle(
        call: HitchVoiceIntent.ToolCall,
        fix: GpsFrame?,
        activeVehicle: GarageVehicle?,
        onOpenGuardianSheet: () -> Unit,
        onOpenMedicalScreen: () -> Unit,
        onOpenRoadsideScreen: () -> Unit = {},
        onOpenCoverageScreen: () -> Unit = {},
    ): String? = when (call.name) {
        "guardian_action" -> {
            // This return exits the whole handle call, so a missing manager gives the unavailable
            // message before any action is parsed.
            val guardian = tripGuardianManager ?: return "Trip Guardian is unavailable right now."
            val rigSummary = formatActiveRigSummary(activeVehicle)
            // The action is trimmed and lowercased, so " Bush_48H " matches bush_48h. check_in
            // keeps the guardian's current mode, while the camp actions switch to a fixed mode
            // with their own label. A null action returns null.
            when ((call.action ?: call.arguments["action"]?.toString())?.trim()?.lowercase()) {
                "check_in" -> guardian.recordManualCheckIn(
                    mode = guardian.state.value.mode,
                    fix = fix,
                    rigSummary = rigSummary,
                    trigger = "VOICE_CHECKIN",
                )
                "daily_camp" -> guardian.recordManualCheckIn(
                    mode = GuardianMode.DAILY_ANCHORED,
                    fix = fix,
                    rigSummary = rigSummary,
                    trigger = "VOICE_DAILY_CAMP",
                )
                "bush_48h" -> guardian.recordManualCheckIn(
                    mode = GuardianMode.BUSH_CAMP_48H,
                    fix = fix,
                    rigSummary = rigSummary,
                    trigger = "VOICE_BUSH_48H",
                )
                "bush_72h" -> guardian.recordManualCheckIn(
                    mode = GuardianMode.BUSH_CAMP_72H,
                    fix = fix,
                    rigSummary = rigSummary,
                    trigger = "VOICE_BUSH_72H",
                )
                "pause" -> guardian.pauseGuardian()
                "open" -> {
                    // The sheet callback runs before the reply text is returned.
                    onOpenGuardianSheet()
                    "Opening Trip Guardian."
                }
                else -> null
            }
        }
        "road_ahead_status" -> {
            // The coverage screen opens first, whatever the topic or the briefing result.
            onOpenCoverageScreen()
            val topic = call.topic ?: call.arguments["topic"]?.toString()
            val normalizedTopic = topic?.trim()?.lowercase()
            // This is null when there is no engine, no snapshot yet, or no briefing for the topic.
            // A null or blank briefing leads to the fallback text.
            val reply = coDriverEngine?.latestSnapshot?.value?.formatRoadAheadBriefing(normalizedTopic)
            if (!reply.isNullOrBlank()) {
                reply
            } else {
                // Locale.US keeps the decimal point, so a height of 3.2 reads "3.20 metre rig". A
                // missing height gives an empty suffix.
                val clearance = activeVehicle?.rigProfile?.rigHeightMeters?.let { height ->
                    " Watching clearances for your %.2f metre rig.".format(Locale.US, height)
                }.orEmpty()
                // A null topic, or any topic other than those listed, gets the general hazards and
                // clearances reply.
                when (normalizedTopic) {
                    "closures" -> "Opening Road Check for closures ahead.$clearance"
                    "weather", "shelters" -> "Checking weather and shelter options ahead.$clearance"
                    else -> "Opening Coverage and Road Check for hazards and clearances ahead.$clearance"
                }
            }
        }
        "medical_emergency" -> {
            onOpenMedicalScreen()
            "Opening Emergency Medical with your live coordinates and nearest hospitals. Tap Call 000 on screen if needed."
        }
        "roadside_help" -> {
            // The rig summary falls back to "Touring Rig" when no vehicle is active.
            onOpenRoadsideScreen()
            val rigSummary = formatActiveRigSummary(activeVehicle)
            "Opening Roadside Assistance for $rigSummary with your live coordinates. Hitch never auto-dials."
        }
        "driver_fatigue_check" -> {
            "Sounds like a good time for a break. Say find nearest rest area or free camp and I'll guide you straight in."
        }
        else -> null
    }

    companion object {
        /**
         * ACTION_DIAL only opens the dialer with the number filled in, so the user must still
         * place the call.
         */
        fun buildEmergencyDialIntent(): Intent =
            Intent(
                Intent.ACTION_DIAL,
                Uri.parse("tel:000"),
            )
    }
}

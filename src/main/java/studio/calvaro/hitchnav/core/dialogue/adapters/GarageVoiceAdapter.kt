/*
 * Routes garage voice tool calls by name to the garage repository or the walkaround checklist
 * controller, and returns the spoken reply. Either dependency may be absent, which gives a fixed
 * unavailable message. Unknown tool names return null.
 */
package studio.calvaro.hitchnav.core.dialogue.adapters

import studio.calvaro.hitchnav.core.data.GarageRepository
import studio.calvaro.hitchnav.core.data.RigPreset
import studio.calvaro.hitchnav.core.voice.HitchVoiceIntent
import studio.calvaro.hitchnav.tools.garage.WalkaroundSessionController

class GarageVoiceAdapter(
    private val garageRepository: GarageRepository? = null,
    private val walkaroundController: WalkaroundSessionController? = null,
) {
    /**
     * The elvis on each repository branch covers both a missing repository and a null result from
     * its call.
     */
    fun handle(call: HitchVoiceIntent.ToolCall): String? = when (call.name) {
        "add_vehicle" -> garageRepository?.addVoiceVehicle(
            call.vehicleDescription.orEmpty(),
            call.rigRole,
        ) ?: "Garage is unavailable right now."
        "remove_vehicle" -> garageRepository?.removeVoiceVehicle(
            call.vehicleDescription,
        ) ?: "Garage is unavailable right now."
        "set_towing_mode" -> garageRepository?.applyVoiceTowingMode(
            call.mode,
            call.vehicleName,
        ) ?: "Garage is unavailable right now."
        "walkaround_check" -> {
            // The typed action field wins, and the raw arguments map is read only when that field
            // is null.
            val action = call.action ?: call.arguments["action"]?.toString()
            // This check runs before the controller lookup, so the refusal is spoken even when
            // there is no controller. A null action never matches.
            if (action.equals("complete_all", ignoreCase = true)) {
                WALKAROUND_COMPLETE_ALL_REFUSAL
            } else {
                walkaroundController?.let { controller ->
                    val rig = garageRepository?.activeVehicle?.rigProfile?.preset ?: RigPreset.CARAVAN_4WD
                    controller.handleVoiceAction(action, rig)
                } ?: "Walkaround checklist is unavailable right now."
            }
        }
        else -> null
    }

    companion object {
        const val WALKAROUND_COMPLETE_ALL_REFUSAL =
            "I can't mark the walkaround complete by voice. Open Garage and tick each item off when parked."
    }
}

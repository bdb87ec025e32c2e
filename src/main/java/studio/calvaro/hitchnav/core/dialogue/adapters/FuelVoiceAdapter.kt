/*
 * Hands a fuel voice tool call to the optional fuel coordinator and returns its spoken reply, or
 * null when no coordinator was supplied.
 */
package studio.calvaro.hitchnav.core.dialogue.adapters

import studio.calvaro.hitchnav.core.data.FuelType
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.core.voice.HitchVoiceIntent
import studio.calvaro.hitchnav.tools.fuel.FuelVoiceCommandCoordinator

class FuelVoiceAdapter(private val fuelCoordinator: FuelVoiceCommandCoordinator? = null) {
    suspend fun handle(
        call: HitchVoiceIntent.ToolCall,
        defaultRigFuel: FuelType,
        fix: GpsFrame?,
        onOpenFuelScreen: () -> Unit,
    ): String? {
        val coordinator = fuelCoordinator ?: return null
        // A missing fix sends null for both latitude and longitude, and the call is still made.
        return coordinator.handleVoiceCommand(
            call,
            defaultRigFuel,
            fix?.latitude,
            fix?.longitude,
            onOpenFuelScreen,
        )
    }
}

/*
 * Groups tool calls from voice intents, map voice commands and named UI navigation actions under
 * one sealed type, so a when over them can be exhaustive.
 */
package studio.calvaro.hitchnav.core.dialogue

import studio.calvaro.hitchnav.core.voice.HitchVoiceIntent

/** Typed cockpit action. */
sealed interface CockpitCommand {
    data class ToolInvocation(val call: HitchVoiceIntent.ToolCall) : CockpitCommand
    data class MapControl(val command: MapVoiceCommand) : CockpitCommand
    data class UiNavigation(val action: String) : CockpitCommand
}

/*
 * Turns parsed voice-intent results into short spoken replies and maps tool names to cockpit route
 * identifiers. formatReply picks a fixed phrase for each parse status; for matched intents,
 * describeTool builds a sentence from the tool name plus the town, fuel type or amenity fields of
 * a ToolCall intent. suggestedRoute applies mapToolToCockpitRoute only to matched results. The
 * object holds no mutable state, so its functions can be called in any order.
 */
package studio.calvaro.hitchnav.core.voice

/**
 * Formats voice replies, cockpit route names, and user-facing tool copy.
 */
object VoiceConsoleFormatter {

    /**
     * These tools get the parked-screen message from unimplementedToolReply; describeTool lists
     * the same names in its own branch, so editing this set alone does not change describeTool's
     * reply.
     */
    val UNIMPLEMENTED_COMMUNITY_OR_DETOUR_TOOLS = setOf(
        "confirm_detour",
        "road_ahead_status",
        "save_favorite",
        "add_poi",
        "edit_poi",
        "update_amenities",
        "update_hazard",
    )

    fun formatReply(result: ParsedIntentResult): String {
        // Every status except CONVERSATIONAL and MATCHED maps to one fixed phrase, whatever the
        // intent holds.
        return when (result.status) {
            IntentParseStatus.NOT_READY -> "My brain is still loading. Give me a moment."
            IntentParseStatus.ERROR -> "Something went wrong. Please try again."
            IntentParseStatus.UNKNOWN -> "Sorry, I didn't get that. Try saying it another way."
            IntentParseStatus.CONVERSATIONAL -> {
                result.assistantReply
                    ?.takeIf { it.isNotBlank() }
                    ?: (result.intent as? HitchVoiceIntent.AssistantReply)?.text
                    ?.takeIf { it.isNotBlank() }
                    ?: "I'm here."
            }
            IntentParseStatus.MATCHED -> describeTool(result)
        }
    }

    /**
     * Unknown names fall to else and give null, as do tools with no cockpit screen. Several tools
     * share a route; for example, all four fuel tools open "fuel_logbook". confirm_detour and
     * road_ahead_status get a route here even though they are also in the unimplemented set.
     */
    fun mapToolToCockpitRoute(toolName: String): String? = when (toolName) {
        "find_fuel" -> "fuel_logbook"
        "log_fuel" -> "fuel_logbook"
        "update_fuel_price" -> "fuel_logbook"
        "fuel_discount" -> "fuel_logbook"
        "find_camp" -> "camps_stops"
        "find_supplies" -> "camps_stops"
        "find_ev_charger" -> "camps_stops"
        "navigate_to" -> "navigator"
        "cancel_route" -> "navigator"
        "add_stop" -> "navigator"
        "confirm_detour" -> "navigator"
        "guardian_action" -> "trip_guardian"
        "uhf_action" -> "uhf_camp_yarn"
        "walkaround_check" -> "garage"
        "set_towing_mode" -> "garage"
        "add_vehicle" -> "garage"
        "remove_vehicle" -> "garage"
        "mark_spot" -> "tracer"
        "backtrack" -> "tracer"
        "antenna_director" -> "antenna_director"
        "update_map_data" -> "map"
        "check_coverage" -> "coverage"
        "road_ahead_status" -> "coverage"
        "medical_emergency" -> "emergency_medical"
        "save_favorite" -> null
        "add_poi" -> null
        "edit_poi" -> null
        "voice_control" -> null
        "update_amenities" -> null
        "update_hazard" -> null
        else -> null
    }

    /**
     * A null result means the tool is not in UNIMPLEMENTED_COMMUNITY_OR_DETOUR_TOOLS.
     */
    fun unimplementedToolReply(toolName: String): String? {
        if (toolName in UNIMPLEMENTED_COMMUNITY_OR_DETOUR_TOOLS) {
            return "You can update that from the Map or Fuel screen when parked."
        }
        return null
    }

    fun suggestedRoute(result: ParsedIntentResult): String? {
        // Without this guard, a result that did not match could still suggest a screen through a
        // leftover toolName.
        if (result.status != IntentParseStatus.MATCHED) return null
        return mapToolToCockpitRoute(result.toolName)
    }

    private fun describeTool(result: ParsedIntentResult): String {
        // Takes the place from a ToolCall intent in this order: town, then place, then
        // destination. Any other intent type gives null.
        val town = (result.intent as? HitchVoiceIntent.ToolCall)?.town
            ?: (result.intent as? HitchVoiceIntent.ToolCall)?.place
            ?: (result.intent as? HitchVoiceIntent.ToolCall)?.destination
        // A blank or missing place gives an empty suffix. Town "Broome" gives " near Broome", so
        // find_supplies says "Looking for supplies near Broome."
        val townSuffix = town?.takeIf { it.isNotBlank() }?.let { " near $it" }.orEmpty()
        return when (result.toolName) {
            "find_fuel" -> {
                // Underscores become spaces, so fuelType "premium_diesel" says "Checking premium
                // diesel prices."; a missing type says "fuel".
                val fuel = (result.intent as? HitchVoiceIntent.ToolCall)?.fuelType
                    ?.replace('_', ' ') ?: "fuel"
                "Checking $fuel prices$townSuffix."
            }
            "find_camp" -> {
                val amenities = (result.intent as? HitchVoiceIntent.ToolCall)?.amenities
                    ?.map { it.replace('_', ' ') }
                    .orEmpty()
                // Amenities ["hot_showers", "dump_point"] give " with hot showers and dump point";
                // a null or empty list adds nothing.
                val with = if (amenities.isNotEmpty()) {
                    " with ${joinPlain(amenities)}"
                } else ""
                "Searching camps$townSuffix$with."
            }
            "find_supplies" -> "Looking for supplies$townSuffix."
            "find_ev_charger" -> "Looking for EV chargers$townSuffix."
            "navigate_to" -> {
                // Uses the same town, place and destination fallback as the suffix, but names the
                // place directly instead of saying "near".
                val dest = town?.takeIf { it.isNotBlank() }
                if (dest != null) "Opening Navigator for $dest." else "Opening Navigator."
            }
            "cancel_route" -> "Cancelling your route."
            "add_stop" -> {
                val name = town?.takeIf { it.isNotBlank() }
                if (name != null) "Adding a stop at $name." else "Adding a stop."
            }
            "log_fuel" -> "Adding that fill-up to your log book."
            "update_fuel_price" -> "Updating that fuel price."
            "fuel_discount" -> "Updating your fuel discount."
            "walkaround_check" -> "Opening your walkaround check."
            "set_towing_mode" -> "Changing your towing mode."
            "add_vehicle" -> "Adding a vehicle to your garage."
            "remove_vehicle" -> "Removing a vehicle from your garage."
            "uhf_action" -> "Checking UHF Camp Yarn."
            "guardian_action" -> "Opening Trip Guardian."
            "medical_emergency" -> "Opening Emergency Medical & ICE."
            "check_coverage" -> "Checking mobile coverage$townSuffix."
            "mark_spot" -> "Marking this spot in Tracer."
            "backtrack" -> "Opening Tracer backtrack."
            "antenna_director" -> "Opening Antenna Director."
            "update_map_data" -> "Checking your offline map packs."
            "voice_control" -> "Voice setting updated."
            "update_hazard",
            "add_poi",
            "update_amenities",
            "confirm_detour",
            "save_favorite",
            "edit_poi",
            "road_ahead_status" -> "You can update that from the Map or Fuel screen when parked."
            else -> "Got it."
        }
    }

    /**
     * Joins the items with commas and a final "and", with no serial comma: ["a", "b", "c"] gives
     * "a, b and c". It is called only with a non-empty list; an empty list would reach the else
     * branch, where last() throws NoSuchElementException.
     */
    private fun joinPlain(items: List<String>): String = when (items.size) {
        1 -> items[0]
        2 -> "${items[0]} and ${items[1]}"
        else -> "${items.dropLast(1).joinToString(", ")} and ${items.last()}"
    }
}

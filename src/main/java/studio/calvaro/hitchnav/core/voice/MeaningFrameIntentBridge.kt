/*
 * Turns a validated MeaningFrame into the router's ParsedIntentResult: the frame's intent and
 * concepts pick one of the app's voice tools, and its place, carrier, brand and coordinates become
 * the tool's arguments. A frame that failed validation, or that names nothing actionable, comes
 * back UNKNOWN with the frame attached.
 */
package studio.calvaro.hitchnav.core.voice

/**
 * A stateless converter; the only stored value is the STOP_CONCEPTS set, so both public functions
 * can be called from any thread without setup.
 */
object MeaningFrameIntentBridge {

    /**
     * Only elapsedMs, source and telemetry reach the result. latencyMs, cacheKey and
     * routingSummary serve just as their defaults, so a caller can pass either name of each pair.
     * If both names are passed, the second one wins.
     */
    fun toParsedIntentResult(
        validation: MeaningFrameValidation,
        latencyMs: Long = 0L,
        cacheKey: String = "",
        routingSummary: String = "",
        elapsedMs: Long = latencyMs,
        source: String = cacheKey,
        telemetry: String = routingSummary,
    ): ParsedIntentResult {
        val frame = validation.frame
        // Validation is checked before any tool lookup. A frame that fails validation comes back
        // UNKNOWN even when its intent would map to a tool.
        val call = if (validation.isValid) toolCallFor(frame) else null
        // The error message prefers the validator's rejection reason. Without one it names the
        // frame's intent, for example "No tool for intent FIND_STOP."
        if (call == null) {
            return ParsedIntentResult(
                status = IntentParseStatus.UNKNOWN,
                toolName = "UNKNOWN",
                argsJson = "{}",
                latencyMs = elapsedMs,
                meaningFrame = frame,
                rawResponse = source,
                stageTimings = telemetry,
                errorMessage = validation.rejectionReason ?: "No tool for intent ${frame.intent}.",
                intent = HitchVoiceIntent.Unknown(validation.rejectionReason ?: frame.intent, source),
            )
        }
        // Arguments with null values are dropped before serialising, so argsJson carries only the
        // keys that were actually set.
        return ParsedIntentResult(
            status = IntentParseStatus.MATCHED,
            toolName = call.name,
            argsJson = org.json.JSONObject(call.arguments.filterValues { it != null }).toString(),
            latencyMs = elapsedMs,
            meaningFrame = frame,
            rawResponse = source,
            stageTimings = telemetry,
            intent = call,
        )
    }

    /** The tool a frame asks for, or null when it names nothing actionable. */
    fun toolCallFor(frame: MeaningFrame): HitchVoiceIntent.ToolCall? {
        if (frame.isNone) return null
        // Concepts are upper-cased into a set, so matching ignores case and duplicates. For
        // example, ["fuel", "Fuel"] becomes {"FUEL"}.
        val c = frame.concepts.map { it.uppercase() }.toSet()
        val args = LinkedHashMap<String, Any?>()
        // town, brand and carrier are placed in the shared argument map before a tool is picked.
        // Whatever tool is chosen receives them when they are present.
        frame.place?.takeIf { it.isNotBlank() }?.let { args["town"] = it }
        frame.supplyBrand?.let { args["brand"] = it }
        frame.carrier?.let { args["carrier"] = it }
        // Each branch yields a tool name or null. A null from any branch, including an intent with
        // no branch, ends the function with no call.
        val tool = when (frame.intent) {
            // Order matters here. BACKTRACK wins even when a place is named. With no place, a stop
            // concept routes to findTool: NAVIGATE with a blank place and {FUEL} gives
            // "find_fuel". With no place and no stop concept, nothing matches.
            MeaningFrameIntents.NAVIGATE -> when {
                "BACKTRACK" in c -> "backtrack"
                frame.place.isNullOrBlank() && c.any { it in STOP_CONCEPTS } -> findTool(c, frame, args)
                frame.place.isNullOrBlank() -> null
                else -> {
                    // destination repeats the value already stored under town. Coordinates are
                    // added only when the frame resolved them.
                    args["destination"] = frame.place
                    frame.resolvedLat?.let { args["lat"] = it }
                    frame.resolvedLon?.let { args["lon"] = it }
                    "navigate_to"
                }
            }
            MeaningFrameIntents.FIND_STOP -> findTool(c, frame, args)
            MeaningFrameIntents.CHECK_COVERAGE -> "check_coverage"
            MeaningFrameIntents.CHECK_WEATHER_DUSK -> "road_ahead_status".also { args["topic"] = "weather" }
            MeaningFrameIntents.CHECK_CLEARANCE -> "road_ahead_status".also { args["topic"] = "clearance" }
            MeaningFrameIntents.DRIVER_STATE -> "driver_fatigue_check"
            MeaningFrameIntents.VEHICLE_STATE -> "roadside_help"
            // HOSPITAL or SOS upgrades a roadside request to the medical tool.
            MeaningFrameIntents.ROADSIDE -> if ("HOSPITAL" in c || "SOS" in c) "medical_emergency" else "roadside_help"
            MeaningFrameIntents.CHECKLIST_OPEN -> "walkaround_check".also { args["action"] = "open" }
            MeaningFrameIntents.AUDIO_CONTROL -> "voice_control".also {
                // Any audio request without REPEAT, including one with no concepts, becomes a
                // mute.
                args["action"] = if ("REPEAT" in c) "repeat" else "mute"
            }
            MeaningFrameIntents.TOOL_ACTION -> when {
                "LOG_FUEL" in c -> {
                    // The fuel-log arguments are merged last, so a key they share with town, brand
                    // or carrier replaces that earlier value.
                    frame.fuelLogArgs?.let { args.putAll(it) }
                    "log_fuel"
                }
                "ANTENNA" in c || "TV" in c || "VAST" in c -> "antenna_director".also {
                    // When both TV and VAST are present, the mode is "vast".
                    args["mode"] = if ("VAST" in c) "vast" else "tv"
                }
                else -> null
            }
            else -> null
        } ?: return null
        return buildTypedToolCall(tool, args)
    }

    /**
     * Checked only in the NAVIGATE branch, to send a destination-less request to the stop finder.
     */
    private val STOP_CONCEPTS = setOf("FUEL", "CAMP", "REST_AREA", "DUMP_POINT", "WATER", "TOILET", "SUPPLIES")

    /**
     * The first matching row wins. For example, {CAMP, WATER} gives find_camp with only the water
     * amenity, and no fee_type is set. A set with none of these concepts, including an empty one,
     * falls through to find_supplies.
     */
    private fun findTool(c: Set<String>, frame: MeaningFrame, args: MutableMap<String, Any?>): String = when {
        "FUEL" in c && "LOCATION" in c -> "find_ev_charger"
        "FUEL" in c -> "find_fuel"
        "DUMP_POINT" in c -> "find_camp".also { args["camp_type"] = "dump_point" }
        "WATER" in c -> "find_camp".also { args["amenities"] = listOf("water") }
        "CAMP" in c || "REST_AREA" in c || "TOILET" in c -> "find_camp".also {
            // FREE only matters once the camp row is reached. Alongside FUEL, DUMP_POINT or WATER
            // it adds nothing.
            if ("FREE" in c) args["fee_type"] = "free"
            if ("REST_AREA" in c) args["camp_type"] = "rest_area"
        }
        else -> "find_supplies".also { frame.supplyCategory?.let { args["supply_category"] = it } }
    }
}

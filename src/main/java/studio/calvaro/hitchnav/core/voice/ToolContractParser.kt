/*
 * Turns tool contracts and raw model text into validated, typed voice intents. Contracts come from
 * one of two sources: declaration blocks in a developer prefix, or a JSON array of tool entries.
 * Either way they become ToolContractSpec values with ordered sets of allowed and required
 * parameter names. Model output is first searched for a function-call block, and its name and
 * arguments are checked against the contract map, filtered, written as compact JSON and mapped to
 * a ToolCall. Text with no call markers becomes a conversational reply, and anything else becomes
 * UNKNOWN with a message.
 */
package studio.calvaro.hitchnav.core.voice

import java.util.Locale

/**
 * Fixed set of snake_case amenity keys; as a Set it gives constant-time membership checks.
 */
val FIND_CAMP_AMENITIES =
    setOf(
        "dump_point",
        "water",
        "toilets",
        "showers",
        "power",
        "pets",
        "campfires",
        "generators",
        "shade",
        "playground",
        "bbq",
        "boat_ramp",
        "bins",
        "laundry",
        "picnic_tables",
        "tv_reception",
    )

/**
 * Markers of the model's call format; all five also decide whether plain text counts as
 * conversational.
 */
private const val DECLARATION_START = "<start_function_declaration>"
private const val DECLARATION_END = "<end_function_declaration>"
private const val FUNCTION_CALL_START = "<start_function_call>"
private const val FUNCTION_CALL_END = "<end_function_call>"
private const val ESCAPE_TOKEN = "<escape>"

/**
 * Scans for every declaration start marker and reads the tool name, which is made of letters,
 * digits and underscores. It then reads the brace-delimited body and takes the description and
 * parameter names from it. No end marker is needed, and a malformed entry is skipped rather than
 * failing the whole scan.
 */
fun parseDeveloperPrefixDeclarations(prefixText: String): List<ToolContractSpec> {
    val result = mutableListOf<ToolContractSpec>()
    var searchFrom = 0
    while (searchFrom < prefixText.length) {
        val startIdx = prefixText.indexOf(DECLARATION_START, searchFrom)
        if (startIdx < 0) break
        // Skips whitespace so that both "<start_function_declaration> declaration:x{" and the
        // compact form parse.
        var cursor = startIdx + DECLARATION_START.length
        while (cursor < prefixText.length && prefixText[cursor].isWhitespace()) cursor++
        if (prefixText.startsWith("declaration:", cursor)) {
            cursor += "declaration:".length
        }
        val nameStart = cursor
        while (cursor < prefixText.length && (prefixText[cursor].isLetterOrDigit() || prefixText[cursor] == '_')) cursor++
        val funcName = prefixText.substring(nameStart, cursor).trim()
        while (cursor < prefixText.length && prefixText[cursor].isWhitespace()) cursor++
        if (funcName.isEmpty() || cursor >= prefixText.length || prefixText[cursor] != '{') {
            searchFrom = startIdx + DECLARATION_START.length
            continue
        }
        // The body may contain nested braces, quoted strings or escape-delimited spans; with no
        // match this returns the text length, so the body runs to the end of the prefix.
        val bodyEnd = findMatchingBraceEnd(prefixText, cursor)
        // Excludes both braces: for "x{a:1}" with the '{' at 1 and the match at 5, the body is
        // "a:1".
        val body = prefixText.substring(cursor + 1, bodyEnd)
        val obj = parseFunctionGemmaObject(body)
        val desc = obj["description"] as? String ?: ""
        val params = obj["parameters"] as? Map<*, *>
        val properties = params?.get("properties") as? Map<*, *>
        // Keeps the order in which properties were declared and drops non-string or blank keys; a
        // missing parameters or properties map yields an empty set.
        val allowed = properties?.keys
            ?.mapNotNull { it as? String }
            ?.filter { it.isNotBlank() }
            ?.toCollection(LinkedHashSet())
            ?: linkedSetOf()

        val requiredList = params?.get("required") as? List<*>
        val required = requiredList
            ?.mapNotNull { it as? String }
            ?.filter { it.isNotBlank() }
            ?.toCollection(LinkedHashSet())
            ?: linkedSetOf()

        result+=ToolContractSpec(
            name = funcName,
            description = desc,
            openApiJson = "{}",
            allowedParams = allowed,
            requiredParams = required,
        )
        // Moves the search past the whole body, so that braces or markers inside it are not
        // scanned again.
        searchFrom = (bodyEnd + 1).coerceAtLeast(startIdx + 1)
    }
    return result
}

/**
 * Expects a root JSON array of objects, each with a "function" object. Any malformed entry throws
 * IllegalArgumentException, so one bad entry fails the whole list.
 */
fun parseToolContractsJson(rawJson: String): List<ToolContractSpec> {
    // Strips a leading byte order mark (U+FEFF) and surrounding whitespace before reading.
    val normalized = rawJson.trimStart('\uFEFF').trim()
    // Each entry carries both its parsed value and the raw text of its object-valued members, so
    // the function's JSON can be kept exactly as written.
    val entries = JsonSliceReader(normalized).readRootArrayWithRaw()
    return entries.map { slice ->
        val parsedNode =
            slice.parsed as? Map<*, *>
                ?: throw IllegalArgumentException("Each tool entry in the contract JSON must be a JSON object.")

        val toolSchemaJson =
            slice.objectSlices["function"]
                ?: throw IllegalArgumentException("Tool entry missing 'function' object.")

        val toolObj =
            parsedNode["function"] as? Map<*, *>
                ?: throw IllegalArgumentException("Tool 'function' field must be an object.")

        // The name is trimmed, and a blank or non-string name throws instead of yielding an
        // unusable contract.
        val name =
            (toolObj["name"] as? String)?.trim()?.takeIf { it.isNotEmpty() }
                ?: throw IllegalArgumentException("Tool missing non-blank 'name'.")
        // Description and parameters are optional, and their absence gives an empty description
        // and empty parameter sets.
        val description = toolObj["description"] as? String ?: ""
        val parameters = toolObj["parameters"] as? Map<*, *>
        val properties = parameters?.get("properties") as? Map<*, *>
        val allowed = properties?.keys
            ?.mapNotNull { it as? String }
            ?.filter { it.isNotBlank() }
            ?.toCollection(LinkedHashSet())
            ?: linkedSetOf()
        val requiredRaw = parameters?.get("required") as? List<*>
        val required = requiredRaw
            ?.mapNotNull { it as? String }
            ?.filter { it.isNotBlank() }
            ?.toCollection(LinkedHashSet())
            ?: linkedSetOf()

        ToolContractSpec(
            name = name,
            description = description,
            openApiJson = toolSchemaJson,
            allowedParams = allowed,
            requiredParams = required,
        )
    }
}

/**
 * Classifies model output in order: first a well-formed call block, then plain text with no call
 * markers as a conversational reply, and otherwise UNKNOWN. The untrimmed text is kept as
 * rawResponse in every result.
 */
fun parseAndValidateModelOutput(
    rawOutput: String,
    contractsByName: Map<String, ToolContractSpec>,
    latencyMs: Long,
    stageTimings: String = "",
): ParsedIntentResult {
    // A call block wins even when prose surrounds it, because only the first start marker and its
    // braces are read.
    val fallbackCall = parseFallbackFunctionCall(rawOutput.trim())
    if (fallbackCall!=null) {
        return validateAndBuildIntentResult(
            toolName = fallbackCall.name,
            rawArguments = fallbackCall.arguments,
            contractsByName = contractsByName,
            latencyMs = latencyMs,
            rawResponse = rawOutput,
            stageTimings = stageTimings,
        )
    }

    val trimmed = rawOutput.trim()

    // If output contains none of the recognised function-call tokens and non-blank,
    // treat it as a conversational response.
    val hasFunctionCallTokens = trimmed.contains(FUNCTION_CALL_START) ||
        trimmed.contains(FUNCTION_CALL_END) ||
        trimmed.contains(DECLARATION_START) ||
        trimmed.contains(DECLARATION_END) ||
        trimmed.contains(ESCAPE_TOKEN) ||
        trimmed.contains("call:")

    // Any marker anywhere blocks the conversational path; for example, a reply containing
    // "Recall:" contains "call:" and so ends as UNKNOWN.
    if (trimmed.isNotEmpty() && !hasFunctionCallTokens) {
        return ParsedIntentResult(
            status = IntentParseStatus.CONVERSATIONAL,
            toolName = "CONVERSATIONAL",
            argsJson = "{}",
            latencyMs = latencyMs,
            rawResponse = rawOutput,
            stageTimings = stageTimings,
            assistantReply = trimmed,
            intent = HitchVoiceIntent.AssistantReply(trimmed),
        )
    }

    // Tells empty output apart from text that had markers but no readable call.
    val message = if (trimmed.isEmpty()) "Model returned empty output." else "Unparseable tool call in model output."
    return ParsedIntentResult(
        status = IntentParseStatus.UNKNOWN,
        toolName = "UNKNOWN",
        argsJson = "{}",
        latencyMs = latencyMs,
        rawResponse = rawOutput,
        stageTimings = stageTimings,
        errorMessage = message,
        intent = HitchVoiceIntent.Unknown(message, rawOutput),
    )
}

/**
 * Checks a parsed call against its contract: the name must exist, and every required argument must
 * be present. Only allowed arguments are kept, cleaned as they go, and the result is MATCHED with
 * canonical JSON and a typed call. Each failure returns UNKNOWN instead of throwing.
 */
fun validateAndBuildIntentResult(
    toolName: String,
    rawArguments: Map<String, Any?>,
    contractsByName: Map<String, ToolContractSpec>,
    latencyMs: Long,
    rawResponse: String,
    stageTimings: String = "",
): ParsedIntentResult {
    val trimmedName = toolName.trim()
    // Lookup is exact and case-sensitive after trimming, so "Find_Camp" does not match
    // "find_camp".
    val contract = contractsByName[trimmedName]
        ?: return ParsedIntentResult(
            status = IntentParseStatus.UNKNOWN,
            toolName = "UNKNOWN",
            argsJson = "{}",
            latencyMs = latencyMs,
            rawResponse = rawResponse,
            stageTimings = stageTimings,
            errorMessage = "Model returned unknown tool '$trimmedName'.",
            intent = HitchVoiceIntent.Unknown("Model returned unknown tool '$trimmedName'.", rawResponse),
        )

    // Runs before filtering: null, a blank string, the text "null" in any casing, or a list with
    // no non-blank items counts as missing.
    for (param in contract.requiredParams) {
        val value = rawArguments[param]
        if (value == null ||
            (value is String && (value.isBlank() || value.trim().equals("null", ignoreCase = true))) ||
            (value is List<*> && value.all { it == null || (it is String && it.isBlank()) })
        ) {
            val msg = "Missing required argument '$param' for ${contract.name}."
            return ParsedIntentResult(
                status = IntentParseStatus.UNKNOWN,
                toolName = "UNKNOWN",
                argsJson = "{}",
                latencyMs = latencyMs,
                rawResponse = rawResponse,
                stageTimings = stageTimings,
                errorMessage = msg,
                intent = HitchVoiceIntent.Unknown(msg, rawResponse),
            )
        }
    }

    // Iterates the contract's ordered allowed set, so keys not in the contract are dropped and the
    // JSON key order follows the contract, not the model.
    val filteredArgs = mutableMapOf<String, Any?>()
    for (param in contract.allowedParams) {
        if (rawArguments.containsKey(param)) {
            // An explicit null is treated the same as an absent key.
            val value = rawArguments[param] ?: continue
            if (value is String) {
                val trimmed = value.trim()
                // The literal text "null" in any casing is treated as absent, since models often
                // write it for unknown values.
                if (trimmed.isNotEmpty() && !trimmed.equals("null", ignoreCase = true)) {
                    filteredArgs[param] = trimmed
                }
                continue
            }

            // Normalize amenities for find_camp.
            if (contract.name == "find_camp" && param == "amenities") {
                // Only non-string amenity values reach this branch, because the string branch
                // above runs first and keeps string amenities as trimmed text; buildTypedToolCall
                // normalizes either form.
                val normalized = normalizeAmenities(value)
                if (normalized.isNotEmpty()) filteredArgs[param] = normalized
                continue
            }

            if (value is List<*>) {
                // Null items and whitespace-only strings are removed and strings are trimmed, so
                // [" ", "x "] becomes ["x"].
                val clean = value.mapNotNull { item ->
                    when (item) {
                        is String -> item.trim().takeIf { it.isNotEmpty() }
                        null -> null
                        else -> item
                    }
                }
                if (clean.isNotEmpty()) filteredArgs[param] = clean
                continue
            }

            // Numbers, booleans and maps pass through unchanged.
            filteredArgs[param] = value
        }
    }

    // The typed call is built from the filtered map, so values that were dropped can never reach
    // typed fields.
    val typedCall = buildTypedToolCall(contract.name, filteredArgs)
    return ParsedIntentResult(
        status = IntentParseStatus.MATCHED,
        toolName = contract.name,
        argsJson = toCanonicalJsonObject(filteredArgs),
        latencyMs = latencyMs,
        rawResponse = rawResponse,
        stageTimings = stageTimings,
        intent = typedCall,
    )
}

/** Maps tool + sanitized args to a typed [HitchVoiceIntent.ToolCall]. */
fun buildTypedToolCall(toolName: String, args: Map<String, Any?>): HitchVoiceIntent.ToolCall {
    // Each typed field reads its snake_case key with a lenient reader, and a missing or wrongly
    // typed value becomes null. The arguments map is copied, and supplyCategory falls back to
    // "category" when "supply_category" is absent.
    return HitchVoiceIntent.ToolCall(
        name = toolName,
        arguments = args.toMap(),
        amenities = normalizeAmenities(args["amenities"]),
        carrier = args.optNullableString("carrier"),
        town = args.optNullableString("town"),
        feeType = args.optNullableString("fee_type"),
        campType = args.optNullableString("camp_type"),
        fuelType = args.optNullableString("fuel_type"),
        sortBy = args.optNullableString("sort_by"),
        navigateImmediately = args.optNullableBoolean("navigate_immediately"),
        showers = args.optNullableBoolean("showers"),
        serviceType = args.optNullableString("service_type"),
        category = args.optNullableString("category"),
        action = args.optNullableString("action"),
        provider = args.optNullableString("provider"),
        centsPerLitre = args.optNullableDouble("cents_per_litre"),
        priceCapCents = args.optNullableDouble("price_cap_cents"),
        mode = args.optNullableString("mode"),
        vehicleName = args.optNullableString("vehicle_name"),
        destination = args.optNullableString("destination"),
        place = args.optNullableString("place"),
        accept = args.optNullableBoolean("accept"),
        label = args.optNullableString("label"),
        siteAccess = args.optNullableString("site_access"),
        stayType = args.optNullableString("stay_type"),
        surface = args.optNullableString("surface"),
        avoidDirt = args.optNullableBoolean("avoid_dirt"),
        isFavorite = args.optNullableBoolean("is_favorite"),
        caravanAccess = args.optNullableBoolean("caravan_access"),
        toilets = args.optNullableBoolean("toilets"),
        useDockets = args.optNullableBoolean("use_dockets"),
        fastOnly = args.optNullableBoolean("fast_only"),
        pullThrough = args.optNullableBoolean("pull_through"),
        brand = args.optNullableString("brand"),
        query = args.optNullableString("query"),
        litres = args.optNullableDouble("litres"),
        odometer = args.optNullableInt("odometer"),
        pricePerLitre = args.optNullableDouble("price_per_litre"),
        totalCost = args.optNullableDouble("total_cost"),
        vehicleDescription = args.optNullableString("vehicle_description"),
        rigRole = args.optNullableString("rig_role"),
        topic = args.optNullableString("topic"),
        poiType = args.optNullableString("poi_type"),
        free = args.optNullableBoolean("free"),
        feeStatus = args.optNullableString("fee_status"),
        status = args.optNullableString("status"),
        note = args.optNullableString("note"),
        amenity = args.optNullableString("amenity"),
        available = args.optNullableBoolean("available"),
        changeType = args.optNullableString("change_type"),
        roadName = args.optNullableString("road_name"),
        hazardType = args.optNullableString("hazard_type"),
        priceCents = args.optNullableDouble("price_cents"),
        station = args.optNullableString("station"),
        regularStop = args.optNullableBoolean("regular_stop"),
        supplyCategory = args.optNullableString("supply_category") ?: args.optNullableString("category"),
    )
}

private fun normalizeAmenities(raw: Any?): List<String> =
    HitchIntentNormalizer.normalizeAmenitiesList(raw)

/**
 * Only real strings count, so a number under a string key gives null rather than its text; blank
 * or "null" text also gives null.
 */
private fun Map<String, Any?>.optNullableString(key: String): String? {
    val raw = this[key] as? String ?: return null
    val t = raw.trim()
    if (t.isEmpty() || t.equals("null", ignoreCase = true)) return null
    return t
}

/**
 * Accepts booleans, or the strings "true" and "false" in any case with surrounding whitespace;
 * "yes" or 1 gives null.
 */
private fun Map<String, Any?>.optNullableBoolean(key: String): Boolean? {
    return when (val v = this[key]) {
        is Boolean -> v
        is String -> when (v.trim().lowercase()) {
            "true" -> true
            "false" -> false
            else -> null
        }
        else -> null
    }
}

/**
 * Any Number is widened, and strings are parsed, so " 1.95 " gives 1.95 and "abc" gives null.
 */
private fun Map<String, Any?>.optNullableDouble(key: String): Double? {
    return when (val v = this[key]) {
        is Double -> v
        is Number -> v.toDouble()
        is String -> v.trim().toDoubleOrNull()
        else -> null
    }
}

/**
 * Number.toInt truncates, so 12345.9 gives 12345, but the string "12345.9" gives null because
 * toIntOrNull rejects decimals.
 */
private fun Map<String, Any?>.optNullableInt(key: String): Int? {
    return when (val v = this[key]) {
        is Int -> v
        is Number -> v.toInt()
        is String -> v.trim().toIntOrNull()
        else -> null
    }
}

/**
 * Parses FunctionGemma-specific `<start_function_call>call:name{args}<end_function_call>` form.
 */
fun parseFallbackFunctionCall(rawText: String): FallbackToolCall? {
    // Reads only the first call block; the "call:" prefix is optional and no end marker is needed.
    // It returns null when the name is empty or no '{' follows it.
    val startIndex = rawText.indexOf(FUNCTION_CALL_START, 0)
    if (startIndex < 0) return null
    var cursor = startIndex + FUNCTION_CALL_START.length
    while (cursor < rawText.length && rawText[cursor].isWhitespace()) cursor++
    if (rawText.startsWith("call:", cursor)) {
        cursor += "call:".length
    }
    while (cursor < rawText.length && rawText[cursor].isWhitespace()) cursor++
    val nameStart = cursor
    while (cursor < rawText.length && (rawText[cursor].isLetterOrDigit() || rawText[cursor] == '_')) cursor++
    val toolName = rawText.substring(nameStart, cursor).trim()
    if (toolName.isEmpty()) return null
    while (cursor < rawText.length && rawText[cursor].isWhitespace()) cursor++
    if (cursor >= rawText.length || rawText[cursor] != '{') return null

    val bodyEnd = findMatchingBraceEnd(rawText, cursor)
    // For "<start_function_call>call:find_camp{ }<end_function_call>", the name is find_camp and
    // the trimmed body is empty.
    val argsBody = rawText.substring(cursor + 1, bodyEnd).trim()
    // An empty body is a valid call with no arguments rather than a parse failure.
    if (argsBody.isEmpty()) return FallbackToolCall(name = toolName, arguments = emptyMap())

    val args = parseFunctionGemmaObject(argsBody)
    return FallbackToolCall(name = toolName, arguments = args)
}

/** Compact JSON with keys in the map's iteration order. */
fun toCanonicalJsonObject(map: Map<String, Any?>): String {
    val sb = StringBuilder()
    // Goes through the general value writer, so nested maps and lists are written recursively with
    // the same rules.
    appendJsonValue(sb, map)
    return sb.toString()
}

/**
 * Branch order matters: Int and Long are written before the general Number case, and Float and
 * Double go through appendDouble. Any other object is written as a quoted string of its toString.
 */
private fun appendJsonValue(sb: StringBuilder, value: Any?) {
    when (value) {
        null -> sb.append("null")
        is Boolean -> sb.append(value.toString())
        is Int, is Long -> sb.append(value.toString())
        is Float -> appendDouble(sb, value.toDouble())
        is Double -> appendDouble(sb, value)
        is Number -> sb.append(value.toString())
        is String -> appendEscapedJsonString(sb, value)
        is Map<*, *> -> {
            sb.append('{')
            var first = true
            for ((k, v) in value.entries) {
                // Entries with null keys are skipped; the first flag puts commas only between
                // written entries.
                val key = k?.toString() ?: continue
                if (!first) sb.append(',')
                appendEscapedJsonString(sb, key)
                sb.append(':')
                appendJsonValue(sb, v)
                first = false
            }
            sb.append('}')
        }
        is Iterable<*> -> {
            sb.append('[')
            var first = true
            for (item in value) {
                if (!first) sb.append(',')
                appendJsonValue(sb, item)
                first = false
            }
            sb.append(']')
        }
        else -> appendEscapedJsonString(sb, value.toString())
    }
}

/**
 * JSON has no NaN or infinity literals, so these become null.
 */
private fun appendDouble(sb: StringBuilder, d: Double) {
    if (d.isNaN() || d.isInfinite()) {
        sb.append("null")
        return
    }
    // Whole values within the bound are written without a fraction: 3.0 gives 3 and 2.5 stays 2.5,
    // while 1.0E20 exceeds the bound and keeps Kotlin's "1.0E20" form.
    if (d == Math.floor(d) && kotlin.math.abs(d) <= 9007199254740991.0) {
        sb.append(d.toLong().toString())
    } else {
        sb.append(d.toString())
    }
}

private fun appendEscapedJsonString(sb: StringBuilder, str: String) {
    sb.append('"')
    for (ch in str) {
        when (ch) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\b' -> sb.append("\\b")
            '\u000C' -> sb.append("\\f")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            else -> {
                if (ch.code < 0x20) {
                    // Locale.ROOT keeps the hex digits in ASCII whatever the device locale is.
                    sb.append(String.format(Locale.ROOT, "\\u%04x", ch.code))
                } else {
                    sb.append(ch)
                }
            }
        }
    }
    sb.append('"')
}

/**
 * Returns the index of the '}' that closes the brace at openBraceIdx, or the text length when
 * braces never balance. Braces inside double-quoted strings or between paired escape markers are
 * ignored.
 */
private fun findMatchingBraceEnd(text: String, openBraceIdx: Int): Int {
    var depth = 0
    var cursor = openBraceIdx
    while (cursor < text.length) {
        // An escape span runs to the next escape marker; an unpaired marker swallows the rest of
        // the text, which then counts as unbalanced.
        if (text.startsWith(ESCAPE_TOKEN, cursor)) {
            cursor = text.indexOf(ESCAPE_TOKEN, cursor + ESCAPE_TOKEN.length)
            cursor = if (cursor >= 0) cursor + ESCAPE_TOKEN.length else text.length
            continue
        }
        if (text[cursor] == '"') {
            cursor++
            while (cursor < text.length) {
                // A backslash skips the next character, so \" inside a string does not close it.
                if (text[cursor] == '\\' && cursor + 1 < text.length) {
                    cursor += 2
                    continue
                }
                if (text[cursor] == '"') {
                    cursor++
                    break
                }
                cursor++
            }
            continue
        }
        if (text[cursor] == '{') depth++
        if (text[cursor] == '}') {
            depth--
            if (depth == 0) return cursor
        }
        cursor++
    }
    // Unbalanced input returns the length, so callers take everything after '{' as the body.
    return text.length
}

/**
 * Public entry point to the same object parser used for declarations and call arguments.
 */
fun parseFunctionGemmaArgs(body: String): Map<String, Any?> = parseFunctionGemmaObject(body)

/**
 * Both contract declarations and call arguments are parsed through this one helper, so they share
 * the same argument syntax.
 */
private fun parseFunctionGemmaObject(body: String): Map<String, Any?> = FunctionGemmaParser(body).parseObjectMembers()

/*
 * Canonicalizes the arguments of a matched voice tool call and applies routing guardrails before
 * the call is acted on. Each kind of value is cleaned first, either by cleanLookupKey or by its
 * own trimming, and then passed through a lookup table or a numeric parser. A value that cannot be
 * normalized is dropped from the argument map instead of being passed on raw. normalizeResult is
 * the entry point: it rejects unknown tools, normalizes carriers before service types, cleans and
 * resolves location slots, and coerces numbers. It then applies walkaround, towing-mode and
 * keyword-domain checks, which may rename the tool or turn the result into UNKNOWN. The object
 * holds only immutable tables and regexes, so its methods share no mutable state.
 */
package studio.calvaro.hitchnav.core.voice

import java.util.Locale

/**
 * Canonicalizes voice-intent tool arguments (carriers, service types, amenities, fuel types,
 * places and numbers) into stable canonical values.
 */
object HitchIntentNormalizer {
    /**
     * Keys must be in the lowercase, single-spaced form that cleanLookupKey produces, or they can
     * never match. Many spoken variants collapse onto four canonical tokens, and a lookup miss
     * makes normalizeCarrier return null.
     */
    private val CARRIER_ALIASES: Map<String, String> = mapOf(
        "telstra" to "telstra",
        "telstra retail" to "telstra",
        "telstra full" to "telstra",
        "telstra postpaid" to "telstra",
        "telstra 4g" to "telstra",
        "telstra 5g" to "telstra",
        "nextg" to "telstra",
        "next g" to "telstra",

        "telstra_wholesale" to "telstra_wholesale",
        "telstra wholesale" to "telstra_wholesale",
        "telstra prepaid" to "telstra_wholesale",
        "aldi" to "telstra_wholesale",
        "aldi mobile" to "telstra_wholesale",
        "aldimobile" to "telstra_wholesale",
        "boost" to "telstra_wholesale",
        "boost mobile" to "telstra_wholesale",
        "belong" to "telstra_wholesale",
        "belong mobile" to "telstra_wholesale",
        "woolworths mobile" to "telstra_wholesale",
        "everyday mobile" to "telstra_wholesale",

        "optus" to "optus",
        "optus mobile" to "optus",
        "optus 4g" to "optus",
        "optus 5g" to "optus",
        "amaysim" to "optus",
        "dodo" to "optus",
        "spintel" to "optus",
        "coles mobile" to "optus",

        "vodafone" to "vodafone",
        "voda" to "vodafone",
        "tpg" to "vodafone",
        "felix" to "vodafone",
        "kogan" to "vodafone",
        "kogan mobile" to "vodafone",
        "lebara" to "vodafone",
        "iinet" to "vodafone",
    )

    /** VAST satellite TV aliases — never emitted as a mobile carrier. */
    private val VAST_ALIASES: Set<String> = setOf(
        "vast",
        "optus vast",
        "optus_vast",
        "vast tv",
        "satellite tv",
    )

    /**
     * The VAST aliases appear here again on purpose. When normalizeResult moves a VAST carrier
     * value into service_type, the service_type step that runs next looks it up here and keeps it
     * as "vast". Without these keys the moved value would be dropped.
     */
    private val SERVICE_TYPE_ALIASES: Map<String, String> = mapOf(
        "mobile" to "mobile",
        "phone" to "mobile",
        "cell" to "mobile",
        "cellular" to "mobile",
        "reception" to "mobile",
        "signal" to "mobile",
        "coverage" to "mobile",
        "4g" to "mobile",
        "5g" to "mobile",

        "tv" to "tv",
        "television" to "tv",
        "free to air" to "tv",
        "fta" to "tv",

        "vast" to "vast",
        "optus vast" to "vast",
        "optus_vast" to "vast",
        "vast tv" to "vast",
        "satellite tv" to "vast",

        "starlink" to "starlink",

        "uhf" to "uhf",
        "cb" to "uhf",
        "uhf radio" to "uhf",
        "channel 40" to "uhf",
    )

    /** Amenity aliases; results are further restricted to [FIND_CAMP_AMENITIES]. */
    private val AMENITY_ALIASES: Map<String, String> = mapOf(
        "dump_point" to "dump_point",
        "dump point" to "dump_point",
        "dump" to "dump_point",
        "sani dump" to "dump_point",
        "sanidump" to "dump_point",
        "dump station" to "dump_point",
        "black water" to "dump_point",
        "blackwater" to "dump_point",
        "cassette dump" to "dump_point",
        "water" to "water",
        "potable water" to "water",
        "potable_water" to "water",
        "drinking water" to "water",
        "fresh water" to "water",
        "water tap" to "water",
        "water fill" to "water",
        "toilets" to "toilets",
        "toilet" to "toilets",
        "dunny" to "toilets",
        "dunnies" to "toilets",
        "loo" to "toilets",
        "restroom" to "toilets",
        "restrooms" to "toilets",
        "bathroom" to "toilets",
        "bathrooms" to "toilets",
        "wc" to "toilets",
        "showers" to "showers",
        "shower" to "showers",
        "hot shower" to "showers",
        "hot showers" to "showers",
        "power" to "power",
        "powered" to "power",
        "powered site" to "power",
        "powered sites" to "power",
        "electricity" to "power",
        "240v" to "power",
        "15 amp" to "power",
        "15amp" to "power",
        "pets" to "pets",
        "pet" to "pets",
        "pet friendly" to "pets",
        "pet-friendly" to "pets",
        "dog" to "pets",
        "dogs" to "pets",
        "dog friendly" to "pets",
        "dog-friendly" to "pets",
        "dogs allowed" to "pets",
        "pets allowed" to "pets",
        "campfires" to "campfires",
        "campfire" to "campfires",
        "fire" to "campfires",
        "fires" to "campfires",
        "fire pit" to "campfires",
        "fire pits" to "campfires",
        "firepit" to "campfires",
        "firepits" to "campfires",
        "fires allowed" to "campfires",
        "open fire" to "campfires",
        "generators" to "generators",
        "generator" to "generators",
        "genny" to "generators",
        "gennies" to "generators",
        "gennie" to "generators",
        "generators allowed" to "generators",
        "shade" to "shade",
        "shady" to "shade",
        "shaded" to "shade",
        "trees" to "shade",
        "playground" to "playground",
        "playgrounds" to "playground",
        "play area" to "playground",
        "kids play" to "playground",
        "bbq" to "bbq",
        "bbqs" to "bbq",
        "barbecue" to "bbq",
        "barbecues" to "bbq",
        "barbeque" to "bbq",
        "barbeques" to "bbq",
        "barbie" to "bbq",
        "barbies" to "bbq",
        "boat_ramp" to "boat_ramp",
        "boat ramp" to "boat_ramp",
        "boat launch" to "boat_ramp",
        "bins" to "bins",
        "bin" to "bins",
        "rubbish" to "bins",
        "rubbish bin" to "bins",
        "rubbish bins" to "bins",
        "garbage" to "bins",
        "trash" to "bins",
        "laundry" to "laundry",
        "laundromat" to "laundry",
        "laundrette" to "laundry",
        "washing machine" to "laundry",
        "washing machines" to "laundry",
        "washer" to "laundry",
        "clothes washer" to "laundry",
        "dryer" to "laundry",
        "picnic_tables" to "picnic_tables",
        "picnic tables" to "picnic_tables",
        "picnic table" to "picnic_tables",
        "picnic area" to "picnic_tables",
        "tv_reception" to "tv_reception",
        "tv reception" to "tv_reception",
        "tv signal" to "tv_reception",
        "tv" to "tv_reception",
        "television" to "tv_reception",
        "free to air" to "tv_reception",
    )

    /**
     * Bare numbers such as "91", "95" and "98" are accepted as keys, so a transcript of just the
     * octane still resolves. For example, "95" becomes "p95". "e10" has no aliases besides itself.
     */
    private val FUEL_TYPE_ALIASES: Map<String, String> = mapOf(
        "u91" to "u91",
        "ulp" to "u91",
        "unleaded" to "u91",
        "unleaded 91" to "u91",
        "91" to "u91",
        "e10" to "e10",
        "p95" to "p95",
        "u95" to "p95",
        "95" to "p95",
        "premium 95" to "p95",
        "premium unleaded 95" to "p95",
        "p98" to "p98",
        "u98" to "p98",
        "98" to "p98",
        "premium 98" to "p98",
        "diesel" to "diesel",
        "dsl" to "diesel",
        "premium_diesel" to "premium_diesel",
        "premium diesel" to "premium_diesel",
        "prem diesel" to "premium_diesel",
        "premdsl" to "premium_diesel",
        "adblue" to "adblue",
        "ad blue" to "adblue",
        "lpg" to "lpg",
        "autogas" to "lpg",
    )

    /**
     * Matches any run of whitespace, including tabs and newlines, so every such run collapses to a
     * single space.
     */
    private val MULTI_SPACE_REGEX = Regex("\\s+")
    /**
     * Requires at least one whitespace character before the filler and is anchored at the end. As
     * a result, only a single trailing filler word is removed, and a value made up of the filler
     * alone is never stripped. For example, "Broome thanks" becomes "Broome".
     */
    private val POLITE_TRAILING_FILLER_REGEX = Regex(
        pattern = "\\s+(please|thanks|thank you|mate)$",
        option = RegexOption.IGNORE_CASE,
    )

    /** Strips currency signs, commas and price/distance unit suffixes. */
    private val CURRENCY_OR_UNIT_REGEX = Regex(
        pattern = "(\\$|,|\\s*(?:cents\\s*per\\s*litre|cents/l|c/l|cents|kms?|litres?|liters?|c)\\s*$)",
        option = RegexOption.IGNORE_CASE,
    )

    /**
     * These characters are trimmed from both ends only, so punctuation inside a name is kept. The
     * space is included so that trimming can continue through a trailing ". " sequence.
     */
    private val PLACE_EDGE_CHARS: CharArray = charArrayOf('.', ',', '?', '!', ';', ':', '"', '\'', ' ')

    /** Argument keys that hold a town or place name. */
    private val LOCATION_KEYS: Set<String> = setOf("town", "destination", "place", "station")

    /**
     * For each of these keys, normalizeResult replaces the value with a positive Double or removes
     * the key entirely.
     */
    private val POSITIVE_DOUBLE_KEYS: Set<String> = setOf(
        "cents_per_litre",
        "price_cap_cents",
        "price_cents",
        "litres",
        "price_per_litre",
        "total_cost",
    )

    /**
     * The VAST check runs before the table lookup, so a satellite-TV alias always yields null here
     * and never becomes a carrier.
     */
    fun normalizeCarrier(rawCarrier: String?): String? {
        val key = cleanLookupKey(rawCarrier) ?: return null
        if (key in VAST_ALIASES) return null
        return CARRIER_ALIASES[key]
    }

    /** True when the value names VAST satellite TV rather than a mobile carrier. */
    fun isVastAlias(rawValue: String?): Boolean {
        // Uses the same cleaning as the carrier lookup, so "  Optus   VAST " matches the key
        // "optus vast". Null, blank or "null" input returns false.
        val key = cleanLookupKey(rawValue) ?: return false
        return key in VAST_ALIASES
    }

    fun normalizeServiceType(rawServiceType: String?): String? {
        // Returns null for null or blank input, and also for any key missing from the table.
        val key = cleanLookupKey(rawServiceType) ?: return null
        return SERVICE_TYPE_ALIASES[key]
    }

    fun normalizeAmenity(raw: String?): String? {
        val key = cleanLookupKey(raw) ?: return null
        // If the cleaned key misses, it is retried with underscores turned into spaces. For
        // example, "fire_pit" becomes "fire pit", which maps to "campfires".
        val canonical = AMENITY_ALIASES[key] ?: AMENITY_ALIASES[key.replace('_', ' ')] ?: return null
        // A canonical token is kept only if FIND_CAMP_AMENITIES contains it, so an alias that
        // resolves can still end up as null.
        return canonical.takeIf { it in FIND_CAMP_AMENITIES }
    }

    /** Normalizes a list, array or comma-separated string of amenities into distinct canonical tokens. */
    fun normalizeAmenitiesList(raw: Any?): List<String> {
        // Any input that is not a List, Array or String, including null, yields an empty list.
        val items = when (raw) {
            null -> return emptyList()
            is List<*> -> raw
            is Array<*> -> raw.toList()
            is String -> raw.split(',')
            else -> return emptyList()
        }
        // Elements that are not Strings are dropped silently. distinct keeps the first occurrence
        // in its original order. For example, "Dunny, loo, water" becomes ["toilets", "water"].
        return items.mapNotNull { normalizeAmenity(it as? String) }.distinct()
    }

    fun normalizeTownOrPlace(raw: String?): String? {
        // Whitespace is trimmed first and then the edge characters. For example, "  Alice Springs,
        // please. " becomes "Alice Springs, please".
        val trimmed = raw?.trim()?.trim(*PLACE_EDGE_CHARS) ?: return null
        // The literal word "null", in any case, is treated as an absent value, because a model can
        // emit it as text.
        if (trimmed.isEmpty() || trimmed.equals("null", ignoreCase = true)) return null
        val collapsed = trimmed.replace(MULTI_SPACE_REGEX, " ")
        // Continuing the example above, the filler regex turns "Alice Springs, please" into "Alice
        // Springs,". The second edge trim then gives "Alice Springs".
        val withoutTrailingFiller = collapsed
            .replace(POLITE_TRAILING_FILLER_REGEX, "")
            .trim(*PLACE_EDGE_CHARS)
        // The check is repeated because removing the filler and trimming can leave an empty string
        // or a bare "null".
        return withoutTrailingFiller.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
    }

    fun normalizeFuelType(raw: String?): String? {
        // Unlike amenities, there is no retry with underscores replaced, so only keys that are
        // literally in the table match.
        val key = cleanLookupKey(raw) ?: return null
        return FUEL_TYPE_ALIASES[key]
    }

    /**
     * Parses voice-stated prices and distances into positive numerics.
     * Accepts numbers or strings like `"180 cents"`, `"$1.80"`, `"18"`, `"8kms"`, or `"8"`.
     * Rejects null, blank, NaN, infinite, zero, or negative values.
     */
    fun normalizePositiveDouble(raw: Any?): Double? {
        val value = when (raw) {
            is Number -> raw.toDouble()
            is String -> {
                // Only strings are trimmed and stripped; Number inputs go straight to the range
                // check below.
                val s = raw.trim()
                if (s.isEmpty() || s.equals("null", ignoreCase = true)) return null
                // The regex removes every "$" and comma anywhere in the string, and one unit
                // suffix at the end. For example, "$1,234.50" becomes "1234.50", "180 cents"
                // becomes "180", and "8kms" becomes "8".
                val stripped = CURRENCY_OR_UNIT_REGEX.replace(s, "").trim()
                // Text that still fails to parse after stripping, such as "about eight", returns
                // null rather than throwing.
                stripped.toDoubleOrNull() ?: return null
            }
            else -> return null
        }
        // isFinite rejects NaN and both infinities, including a NaN that arrives as a Number.
        if (!value.isFinite() || value <= 0.0) return null
        return value
    }

    fun normalizePositiveInt(raw: Any?): Int? {
        // Fractions are truncated, not rounded. For example, 12.9 becomes 12.
        val value = when (raw) {
            is Int -> raw
            is Long -> raw.toInt()
            is Number -> raw.toInt()
            is String -> normalizePositiveDouble(raw)?.toInt() ?: return null
            else -> return null
        }
        return value.takeIf { it > 0 }
    }

    fun normalizeResult(
        result: ParsedIntentResult,
        context: VoiceRoutingContext = VoiceRoutingContext(),
        rawUtterance: String? = null,
        townResolver: AuTownResolver = AuTownResolver.cachedOrEmpty,
    ): ParsedIntentResult {
        // Results that did not match, and are therefore not MATCHED, pass through untouched, with
        // no normalization or guardrails.
        if (result.status != IntentParseStatus.MATCHED) return result

        val toolName = result.toolName.trim()
        // An unknown tool is downgraded to UNKNOWN with empty arguments. Latency, raw response and
        // timings are kept for diagnostics.
        if (toolName !in V3_TOOL_NAMES) {
            val message = "Unrecognized V3 tool '$toolName'."
            return ParsedIntentResult(
                status = IntentParseStatus.UNKNOWN,
                toolName = "UNKNOWN",
                argsJson = "{}",
                latencyMs = result.latencyMs,
                rawResponse = result.rawResponse,
                stageTimings = result.stageTimings,
                errorMessage = message,
                intent = HitchVoiceIntent.Unknown(message, result.rawResponse),
            )
        }

        val rawToolCall = result.intent as? HitchVoiceIntent.ToolCall
        // If the intent is not a ToolCall, the map starts empty. Null values are filtered out
        // first so that every containsKey check below means the argument is present and non-null.
        val arguments = rawToolCall?.arguments.orEmpty().filterValues { it != null }.toMutableMap()

        // This step must run before the service_type step. A VAST value moved into service_type
        // here is then validated by that step and kept as "vast".
        if (arguments.containsKey("carrier")) {
            val rawCarrier = arguments["carrier"] as? String
            // For check_coverage only, a VAST carrier is turned into service_type "vast",
            // overwriting any existing service_type. For any other tool, a VAST value fails
            // normalizeCarrier and the carrier key is dropped.
            if (toolName == "check_coverage" && isVastAlias(rawCarrier)) {
                arguments["service_type"] = "vast"
                arguments.remove("carrier")
            } else {
                val normalized = normalizeCarrier(rawCarrier)
                // A value that is not a String, or that has no alias, removes the key rather than
                // leaving the raw text in place.
                if (normalized != null) arguments["carrier"] = normalized else arguments.remove("carrier")
            }
        }
        if (arguments.containsKey("service_type")) {
            val normalized = normalizeServiceType(arguments["service_type"] as? String)
            if (normalized != null) arguments["service_type"] = normalized else arguments.remove("service_type")
        }
        if (arguments.containsKey("amenities")) {
            val normalized = normalizeAmenitiesList(arguments["amenities"])
            // If every amenity was rejected, the key is removed rather than kept as an empty list.
            if (normalized.isNotEmpty()) arguments["amenities"] = normalized else arguments.remove("amenities")
        }
        if (arguments.containsKey("fuel_type")) {
            val normalized = normalizeFuelType(arguments["fuel_type"] as? String)
            if (normalized != null) arguments["fuel_type"] = normalized else arguments.remove("fuel_type")
        }
        // Clean location slots, then resolve towns/places/destinations with the utterance as context.
        LOCATION_KEYS.forEach { locKey ->
            if (!arguments.containsKey(locKey)) return@forEach
            // A location value that is not a String, or that cleans down to nothing, removes its
            // key. return@forEach then skips only the current key.
            val raw = arguments[locKey] as? String ?: run {
                arguments.remove(locKey); return@forEach
            }
            val cleaned = normalizeTownOrPlace(raw) ?: run {
                arguments.remove(locKey); return@forEach
            }
            // Only "destination", "town" and "place" are passed to the resolver. "station" is only
            // cleaned. When the resolver returns null, the cleaned text is kept.
            arguments[locKey] = when (locKey) {
                "destination" -> townResolver.resolveLocation(
                    modelValue = cleaned,
                    rawUtterance = rawUtterance,
                    isDestination = true,
                    userLat = context.userLat,
                    userLon = context.userLon,
                ) ?: cleaned
                "town", "place" -> townResolver.resolveLocation(
                    modelValue = cleaned,
                    rawUtterance = rawUtterance,
                    isDestination = false,
                    userLat = context.userLat,
                    userLon = context.userLon,
                ) ?: cleaned
                else -> cleaned
            }
        }
        // Valid values are stored as Doubles, so a spoken string such as "$1.80" reaches the JSON
        // as the number 1.8.
        POSITIVE_DOUBLE_KEYS.forEach { key ->
            if (!arguments.containsKey(key)) return@forEach
            val normalized = normalizePositiveDouble(arguments[key])
            if (normalized != null) arguments[key] = normalized else arguments.remove(key)
        }
        if (arguments.containsKey("odometer")) {
            // The odometer is stored as an Int. A value that is zero, negative or cannot be parsed
            // removes the key.
            val normalizedOdometer = normalizePositiveInt(arguments["odometer"])
            if (normalizedOdometer != null) arguments["odometer"] = normalizedOdometer else arguments.remove("odometer")
        }

        // Collects tags for the guardrails that changed the call. They are appended to
        // stageTimings only if the call survives.
        val guardrailTags = mutableListOf<String>()

        // Voice may not auto-complete the walkaround checklist.
        val action = arguments["action"] as? String
        // The action is compared here ignoring case. On a match, the stage timings are replaced
        // with the guardrail tag rather than appended to.
        if (toolName == "walkaround_check" && action.equals("complete_all", ignoreCase = true)) {
            val warning = "Voice cannot complete the walkaround checklist; tick items off manually."
            return ParsedIntentResult(
                status = IntentParseStatus.UNKNOWN,
                toolName = "UNKNOWN",
                argsJson = "{}",
                latencyMs = result.latencyMs,
                rawResponse = result.rawResponse,
                stageTimings = "guardrail=walkaround_no_auto_complete",
                errorMessage = warning,
                intent = HitchVoiceIntent.Unknown(warning, result.rawResponse),
            )
        }

        // State guardrails: route "repeat" by walkaround state, and fall back to solo towing without a matching vehicle.
        var effectiveTool = toolName
        // A "repeat" request is routed by walkaround state. While a walkaround is active,
        // voice_control is redirected to walkaround_check, and when none is active,
        // walkaround_check is redirected to voice_control. The action must equal "repeat" exactly.
        if (context.isWalkaroundActive &&
            toolName == "voice_control" &&
            action == "repeat"
        ) {
            effectiveTool = "walkaround_check"
            guardrailTags.add("walkaround_active")
        } else if (!context.isWalkaroundActive &&
            toolName == "walkaround_check" &&
            action == "repeat"
        ) {
            effectiveTool = "voice_control"
            guardrailTags.add("walkaround_inactive")
        }

        val towingMode = arguments["mode"] as? String
        // This check uses effectiveTool, so it sees the tool name after any redirect. A solo mode
        // that needs a vehicle not present in the garage is downgraded to plain "solo". Both tags
        // are mutually exclusive with the repeat tags, because the tools differ.
        if (effectiveTool == "set_towing_mode" &&
            towingMode == "solo_runabout" &&
            !context.hasRunaboutInGarage
        ) {
            arguments["mode"] = "solo"
            guardrailTags.add("no_runabout_in_garage")
        } else if (effectiveTool == "set_towing_mode" &&
            towingMode == "solo_motorhome" &&
            !context.hasMotorhomeInGarage
        ) {
            arguments["mode"] = "solo"
            guardrailTags.add("no_motorhome_in_garage")
        }

        // Skipped when no utterance is given. The check is made against effectiveTool, so a
        // rerouted "repeat" must pass the keyword list of the tool it was sent to. For example,
        // during an active walkaround, "repeat" does appear in the walkaround_check list.
        if (rawUtterance != null && !utteranceMatchesIntentDomain(effectiveTool, rawUtterance, context)) {
            // The utterance is cut to 40 characters to keep the warning short.
            val warning = "Utterance '${rawUtterance.take(40)}' did not clearly ask for $effectiveTool."
            return ParsedIntentResult(
                status = IntentParseStatus.UNKNOWN,
                toolName = "UNKNOWN",
                argsJson = "{}",
                latencyMs = result.latencyMs,
                rawResponse = result.rawResponse,
                stageTimings = buildString {
                    // Existing timings are kept and the rejection tag is appended, unlike the
                    // walkaround guardrail, which replaces them.
                    if (result.stageTimings.isNotBlank()) append(result.stageTimings).append(", ")
                    append("guardrail=domain_reject:$effectiveTool")
                },
                errorMessage = warning,
                intent = HitchVoiceIntent.Unknown(warning, result.rawResponse),
            )
        }

        // For example, blank timings with the tag "walkaround_active" give
        // "guardrail=walkaround_active". Non-blank timings get ", guardrail=..." appended. Several
        // tags would be joined with '+'.
        val finalTimings = if (guardrailTags.isEmpty()) {
            result.stageTimings
        } else {
            val suffix = "guardrail=" + guardrailTags.joinToString("+")
            if (result.stageTimings.isBlank()) suffix else "${result.stageTimings}, $suffix"
        }

        // The JSON and the typed intent are both built from the same normalized map, so they
        // agree. copy keeps status, latency and raw response from the original result.
        val normalizedArgumentsJson = toCanonicalJsonObject(arguments)
        return result.copy(
            toolName = effectiveTool,
            argsJson = normalizedArgumentsJson,
            stageTimings = finalTimings,
            intent = buildTypedToolCall(effectiveTool, arguments),
        )
    }

    /** Cheap keyword guard: rejects a tool that the utterance does not plausibly ask for. */
    private fun utteranceMatchesIntentDomain(
        toolName: String,
        rawUtterance: String,
        context: VoiceRoutingContext,
    ): Boolean {
        // Locale.ROOT lowercasing keeps matching independent of the device locale. hasAny depends
        // on this, because its needles are all lowercase.
        val u = rawUtterance.lowercase(Locale.ROOT)
        // Matching is by substring, not whole words. For example, "pin" also matches "spinning",
        // and "40" matches "1400". A tool not listed here always passes.
        return when (toolName) {
            "mark_spot", "save_favorite", "backtrack" -> u.hasAny(
                "mark",
                "pin",
                "drop",
                "spot",
                "save",
                "fav",
                "favourite",
                "favorite",
                "regular",
                "backtrack",
                "back track",
                "bread",
                "track",
                "compass",
                "return",
                "camp",
                "rig",
                "car",
            )
            "add_vehicle" -> u.hasAny(
                "add",
                "new",
                "bought",
                "got",
                "own",
                "vehicle",
                "car",
                "ute",
                "truck",
                "4wd",
                "van",
                "caravan",
                "camper",
                "trailer",
                "motorhome",
            )
            "remove_vehicle" -> u.hasAny(
                "remove",
                "delete",
                "drop",
                "forget",
                "sell",
                "sold",
                "clear",
            )
            "set_towing_mode" -> u.hasAny(
                "tow",
                "towing",
                "hitch",
                "unhitch",
                "solo",
                "camp mode",
                "runabout",
                "motorhome",
                "caravan",
                "rig",
                "switch",
                "mode",
            )
            "log_fuel" -> u.hasAny(
                "fuel",
                "diesel",
                "petrol",
                "unleaded",
                "u91",
                "e10",
                "p95",
                "p98",
                "adblue",
                "lpg",
                "litre",
                "liter",
                "odo",
                "odometer",
                "fill",
                "tank",
                "cent",
                "price",
                "log",
                "spent",
                "paid",
                "servo",
                "$",
            )
            "update_fuel_price" -> u.hasAny(
                "fuel",
                "diesel",
                "petrol",
                "unleaded",
                "u91",
                "e10",
                "p95",
                "p98",
                "adblue",
                "lpg",
                "litre",
                "liter",
                "odo",
                "odometer",
                "fill",
                "tank",
                "cent",
                "price",
                "log",
                "spent",
                "paid",
                "servo",
                "$",
            )
            "medical_emergency" -> u.hasAny(
                "hospital",
                "medical",
                "doctor",
                "ambulance",
                "clinic",
                "emergency",
                "injured",
                "hurt",
                "sick",
                "sos",
                "paramedic",
                "pain",
                "help",
            )
            "guardian_action" -> u.hasAny(
                "guardian",
                "check in",
                "checkin",
                "check me",
                "safe",
                "okay",
                "camped",
                "off grid",
                "offgrid",
                "bush",
                "overnight",
                "48",
                "72",
                "alert",
                "timer",
                "overdue",
                "pause",
                "resume",
            )
            "uhf_action" -> u.hasAny(
                "uhf",
                "cb",
                "channel",
                "radio",
                "on air",
                "off air",
                "yarn",
                "40",
                "18",
            )
            "voice_control" -> u.hasAny(
                "repeat",
                "again",
                "mute",
                "quiet",
                "silent",
                "shut up",
                "unmute",
                "speak",
                "volume",
                "louder",
            )
            "cancel_route" -> u.hasAny(
                "cancel",
                "stop",
                "end",
                "abort",
                "quit",
                "clear",
                "finish",
                "exit",
                "turn off",
            )
            "confirm_detour" -> context.hasPendingDetour || u.hasAny(
                "detour",
                "reroute",
                "re-route",
                "yes",
                "yeah",
                "yep",
                "no",
                "nah",
                "nope",
            )
            "walkaround_check" -> {
                // The accepted keywords depend on state. During a walkaround, short replies such
                // as "next" or "ok" count. Otherwise the utterance has to name the checklist
                // itself.
                if (context.isWalkaroundActive) {
                    u.hasAny(
                        "next",
                        "done",
                        "check",
                        "ok",
                        "okay",
                        "tick",
                        "yes",
                        "skip",
                        "repeat",
                        "again",
                        "all",
                        "finish",
                        "complete",
                        "start",
                        "walkaround",
                        "walk around",
                        "checklist",
                        "step",
                        "item",
                    )
                } else {
                    u.hasAny("walkaround", "walk around", "walk-around", "checklist", "check list", "pre departure", "pre-departure", "predeparture", "rig check", "safety check", "inspect", "inspection", "hitch check", "towing check")
                }
            }
            "antenna_director" -> u.hasAny(
                "antenna",
                "aerial",
                "tv",
                "tower",
                "vast",
                "dish",
                "satellite",
                "point",
                "aim",
                "bearing",
            )
            "add_poi", "edit_poi", "update_hazard", "update_amenities", "update_map_data" -> u.hasAny(
                "report",
                "add",
                "edit",
                "update",
                "mark",
                "closed",
                "close",
                "open",
                "full",
                "flood",
                "roadwork",
                "tree",
                "hazard",
                "crash",
                "fire",
                "rough",
                "new road",
                "speed",
                "unsealed",
                "sealed",
                "toilet",
                "water",
                "dump",
                "shower",
                "camp",
                "rest area",
                "power",
                "pet",
                "dog",
                "signal",
                "telstra",
                "optus",
                "vodafone",
            )
            else -> true
        }
    }

    /**
     * This is a plain, case-sensitive contains check on each needle, and it returns true on the
     * first hit.
     */
    private fun String.hasAny(vararg needles: String): Boolean = needles.any { contains(it) }

    /**
     * Input of "  Telstra   Retail " becomes "telstra retail", the form every alias table uses as
     * keys.
     */
    private fun cleanLookupKey(raw: String?): String? {
        if (raw == null) return null
        val trimmed = raw.trim()
        val key = trimmed.lowercase(Locale.ROOT).replace(MULTI_SPACE_REGEX, " ")
        // A blank value or the literal "null" returns null, so callers treat both as an absent
        // argument.
        return key.takeIf { it.isNotEmpty() && it != "null" }
    }
}

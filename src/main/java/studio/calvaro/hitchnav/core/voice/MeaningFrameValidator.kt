/*
 * Turns raw language-model text into a MeaningFrame only when every field fits a closed
 * vocabulary, otherwise returning a rejected result. Raw output is stripped of think blocks and
 * markdown fences, cut to the first balanced JSON object, parsed, then checked in a fixed order:
 * intent, concepts, timeframe, polarity. The first failing check returns at once with its reason,
 * so later fields are never examined. Place is only cleaned, never matched against a vocabulary,
 * and confidence is set by the outcome rather than read from the model.
 */
package studio.calvaro.hitchnav.core.voice

import org.json.JSONArray
import org.json.JSONObject

/**
 * Strict, closed-vocabulary validator for MeaningFrame model output.
 *
 * Whatever the model produces is either a frame that maps cleanly onto the closed vocabulary
 * or a reject result.
 */
object MeaningFrameValidator {
    const val MIN_CONFIDENCE = 0.55f

    /** Concepts accepted in addition to the caller's known concepts. */
    private val EXTRA_COMPAT_CONCEPTS = setOf("FATIGUE", "SUPPLIES")

    /**
     * Lazy match removes each closed think block separately, so text between two blocks survives.
     */
    private val THINK_BLOCK_REGEX =
        Regex("<think>.*?</think>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
    /**
     * Runs after the closed-block pass, so it only drops a think block cut off by truncated
     * output, together with everything after it.
     */
    private val UNCLOSED_THINK_REGEX =
        Regex("<think>.*$", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
    /**
     * Removes only the fence markers, leaving the fenced JSON body in place.
     */
    private val MARKDOWN_FENCE_REGEX = Regex("```(?:json)?", RegexOption.IGNORE_CASE)

    /**
     * Parse raw model output into a validated [MeaningFrameValidation].
     *
     * @param rawOutput raw model response, possibly with `<think>` blocks, markdown fences, or noise.
     * @param knownConcepts the closed set of accepted concept names.
     * @param fallbackLocale locale tag used for the resulting frame.
     */
    fun parseAndValidate(
        rawOutput: String,
        knownConcepts: Set<String>,
        fallbackLocale: String = "en-AU",
    ): MeaningFrameValidation {
        // A null here means no opening brace survived cleaning.
        val cleaned = extractJsonObject(rawOutput)
            ?: return MeaningFrameValidation.rejected("Empty or non-JSON translator output.", fallbackLocale)

        // JSONObject throws on bad syntax; runCatching turns that into a rejection instead of an
        // exception.
        val json = runCatching { JSONObject(cleaned) }.getOrNull()
            ?: return MeaningFrameValidation.rejected("Malformed JSON translator output.", fallbackLocale)

        // --- intent: must be in the closed vocabulary, else reject (no free-form tool names).
        val intent = json.optString("intent", "NONE").trim().uppercase()
        // A missing intent defaults to NONE, which must itself be in MeaningFrameIntents.ALL to
        // pass.
        if (intent !in MeaningFrameIntents.ALL) {
            return MeaningFrameValidation.rejected("Unknown intent '$intent'.", fallbackLocale)
        }

        // --- concepts: each must be a known concept OR a recognized compat token; reject otherwise.
        val concepts = readStringList(json.optJSONArray("concepts"))
        // Concepts are already uppercased, so for example "fatigue" passes as FATIGUE even if the
        // caller's set lacks it.
        val allowedConcepts = knownConcepts + EXTRA_COMPAT_CONCEPTS
        val offending = concepts.firstOrNull { it !in allowedConcepts }
        if (offending != null) {
            return MeaningFrameValidation.rejected("Unknown concept '$offending'.", fallbackLocale)
        }

        // NONE and UNKNOWN come back as null, so they skip the vocabulary check and leave the slot
        // empty.
        val timeframe = optSentinelOrNull(json, "timeframe")
        if (timeframe != null && timeframe !in MeaningFrameTimeframes.ALL) {
            return MeaningFrameValidation.rejected("Unknown timeframe '$timeframe'.", fallbackLocale)
        }
        val polarity = optSentinelOrNull(json, "polarity")
        if (polarity != null && polarity !in MeaningFramePolarities.ALL) {
            return MeaningFrameValidation.rejected("Unknown polarity '$polarity'.", fallbackLocale)
        }

        // A valid NONE intent still yields an isValid frame, but one that asks for clarification
        // with confidence 0; any other intent gets 0.9.
        val clarify = intent == "NONE"
        // Confidence is derived from the validation outcome, not read from the model output.
        val confidence = if (clarify) 0f else 0.9f
        // The place value is always taken from JSON as text, then trimmed of noise; too few
        // letters leaves it null.
        val place = sanitizePlaceSlot(optStringOrNull(json, "place"))
        val localeTag = fallbackLocale.ifBlank { "en-AU" }

        val frame = MeaningFrame(
            isChatter = clarify,
            intent = intent,
            concepts = concepts,
            place = place,
            timeframe = timeframe,
            polarity = polarity,
            languageDetected = localeTag,
            confidence = confidence,
        )
        return MeaningFrameValidation(frame = frame, isValid = true)
    }

    /**
     * Strip the LLM `<think>` block (and any unclosed trailing one), markdown fences, and
     * surrounding noise, returning the first balanced JSON object.
     */
    private fun extractJsonObject(raw: String): String? {
        // Think blocks go before fences, so a fence inside a think block is removed along with it.
        var cleaned = THINK_BLOCK_REGEX.replace(raw, " ")
        cleaned = UNCLOSED_THINK_REGEX.replace(cleaned, " ")
        cleaned = MARKDOWN_FENCE_REGEX.replace(cleaned, " ")
        return findFirstBalancedJsonObject(cleaned.trim())
    }

    /** Returns the first balanced `{...}` object in [text], honouring JSON string escaping. */
    private fun findFirstBalancedJsonObject(text: String): String? {
        // Scanning begins at the first brace; braces before it are never counted.
        val start = text.indexOf('{')
        if (start < 0) return null
        var depth = 0
        var inString = false
        var escaped = false
        for (i in start until text.length) {
            val c = text[i]
            if (escaped) {
                escaped = false
                continue
            }
            when {
                // Escapes matter only inside strings; the next character is skipped, so an escaped
                // quote does not end the string.
                c == '\\' && inString -> escaped = true
                // Quotes toggle string mode, so in Sure {"a":"}"} done the inner } is ignored and
                // {"a":"}"} is returned.
                c == '"' -> inString = !inString
                !inString -> {
                    if (c == '{') depth++ else if (c == '}') {
                        depth--
                        if (depth == 0) return text.substring(start, i + 1)
                    }
                }
            }
        }
        // When depth never returns to zero, the span from the first brace to the last one is
        // returned instead, for JSON parsing to accept or reject.
        val lastBrace = text.lastIndexOf('}')
        return if (lastBrace > start) text.substring(start, lastBrace + 1) else null
    }

    private fun readStringList(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        val out = ArrayList<String>(array.length())
        for (i in 0 until array.length()) {
            // Entries are trimmed and uppercased, and blanks and repeats dropped: ["fatigue",
            // "Fatigue", ""] becomes ["FATIGUE"].
            val value = array.optString(i, "").trim().uppercase()
            if (value.isNotEmpty() && value !in out) out += value
        }
        return out
    }

    private fun optStringOrNull(json: JSONObject, key: String): String? {
        // JSON null, a missing key, an empty string and the literal text "null" all map to null.
        if (!json.has(key) || json.isNull(key)) return null
        val value = json.optString(key, "").trim()
        return value.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
    }

    private fun optSentinelOrNull(json: JSONObject, key: String): String? {
        // Uppercasing first makes "none" and "Unknown" count as empty too.
        val value = optStringOrNull(json, key)?.uppercase() ?: return null
        return when (value) {
            "NONE", "UNKNOWN" -> null
            else -> value
        }
    }

    /**
     * Sanitize the `place` slot before it becomes a destination.
     *
     * Strips surrounding whitespace and punctuation and rejects values with fewer than two letters.
     */
    fun sanitizePlaceSlot(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        var value = raw.trim()
        // Only these characters and whitespace are peeled from either end; inner ones such as the
        // hyphen in a compound name stay.
        val noise = charArrayOf('"', '\'', '.', ',', '!', '?', ';', ':', '-', '/', '(', ')', '[', ']')
        var start = 0
        var end = value.length
        while (start < end && (value[start].isWhitespace() || value[start] in noise)) start++
        while (end > start && (value[end - 1].isWhitespace() || value[end - 1] in noise)) end--
        value = value.substring(start, end).trim()
        // "Byron Bay." becomes Byron Bay, while "X" has one letter and yields null.
        return if (value.count { it.isLetter() } >= 2) value else null
    }
}

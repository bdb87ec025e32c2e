/*
 * Builds the system prompt, the user message and the JSON Schema for the meaning-frame model.
 * buildUserMessage folds speech hypotheses into a single command line. jsonSchemaString draws its
 * enums from MeaningFrameIntents and MeaningFrameTimeframes, so the allowed values change with
 * those sets. The concept line inside SYSTEM_PROMPT repeats CORE_QWEN_CONCEPTS in the same order,
 * and its examples use exactly the four fields the schema requires, so these must be kept in step.
 */
package studio.calvaro.hitchnav.core.voice

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Prompt, user-message builder and JSON schema for the meaning-frame model.
 */
object MeaningFrameSchema {

    const val MAX_HYPOTHESES = 5
    const val DEFAULT_LOCALE = "en-AU"

    /** Concept keys known to the model. */
    val CORE_QWEN_CONCEPTS: Set<String> = setOf(
        "DUMP_POINT", "WATER", "CAMP", "REST_AREA", "FUEL", "SUPPLIES", "WEATHER",
        "DUSK", "SIGNAL", "CLEARANCE", "ROADSIDE", "DRIVER", "FATIGUE", "VEHICLE",
        "BREAKDOWN", "LOCATION", "NAVIGATION", "TOILET",
    )

    /** Slang map, concept list and few-shot examples. */
    const val SYSTEM_PROMPT: String =
        "Slang:cassette/tump=DUMP_POINT,sleepy/heavy eyes=FATIGUE,grub/food/groceries=SUPPLIES,servo=FUEL\n" +
        "RV:DUMP_POINT,WATER,CAMP,REST_AREA,FUEL,SUPPLIES,WEATHER,DUSK,SIGNAL,CLEARANCE,ROADSIDE,DRIVER,FATIGUE,VEHICLE,BREAKDOWN,LOCATION,NAVIGATION,TOILET\n" +
        "gate to myles tump point->{\"intent\":\"NAVIGATE\",\"concepts\":[\"NAVIGATION\",\"DUMP_POINT\"],\"place\":\"Miles\",\"timeframe\":\"NONE\"}\n" +
        "grab grub near chinchilla->{\"intent\":\"FIND_STOP\",\"concepts\":[\"SUPPLIES\"],\"place\":\"Chinchilla\",\"timeframe\":\"NONE\"}\n" +
        "I'm rooted->{\"intent\":\"DRIVER_STATE\",\"concepts\":[\"DRIVER\",\"FATIGUE\"],\"place\":\"\",\"timeframe\":\"NONE\"}"

    /**
     * User-message builder. Uses the first of up to [MAX_HYPOTHESES] non-empty hypotheses and, as
     * `(or: <T>)`, the first later one that differs from it after folding case, punctuation and
     * whitespace.
     */
    fun buildUserMessage(hypotheses: List<String>, localeTag: String = DEFAULT_LOCALE): String {
        // Trailing slashes and blanks are stripped before the empty check, so a hypothesis of just
        // "/" is dropped, and the five-item cap counts only non-empty hypotheses.
        val cleaned = hypotheses.asSequence()
            .map { it.trim().trimEnd('/', ' ', '\t').trim() }
            .filter { it.isNotEmpty() }
            .take(MAX_HYPOTHESES)
            .toList()
        val hyps = cleaned
        // With no usable hypothesis the command text is empty but still carries the marker.
        if (hyps.isEmpty()) return "Command: /no_think"
        val primary = hyps.first()
        val primaryKey = canonicalHypKey(primary)
        // For ["Go to Miles/", "go to miles!", "go to mile"] the keys are "go to miles", "go to
        // miles" and "go to mile", so the second is skipped and the result is "Command: Go to
        // Miles (or: go to mile) /no_think".
        val alternate = hyps.drop(1).firstOrNull { canonicalHypKey(it) != primaryKey }
        val marker = if (alternate == null) {
            "Command: $primary /no_think"
        } else {
            "Command: $primary (or: $alternate) /no_think"
        }
        return marker
    }

    // Dedupe key: lowercase, punctuation to spaces, whitespace collapsed.
    private fun canonicalHypKey(text: String): String =
        text.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9\\s']+"), " ").replace(Regex("\\s+"), " ").trim()

    /** JSON Schema string for the frame; `concepts` are limited to [knownConcepts] when that is not empty. */
    fun jsonSchemaString(knownConcepts: Set<String>): String {
        fun enumField(values: Collection<String>, allowNone: Boolean = false): JSONObject {
            val arr = JSONArray()
            if (allowNone) arr.put(MeaningFrameIntents.NONE)
            values.forEach { arr.put(it) }
            return JSONObject().put("type", "string").put("enum", arr)
        }
        // With no known concepts, each concept may be any string; otherwise it is an enum in the
        // caller's set order.
        val conceptField: JSONObject = if (knownConcepts.isEmpty()) JSONObject().put("type", "string") else enumField(knownConcepts.toList())
        // Each property is stored as finished JSON text in an insertion-ordered map and joined by
        // hand below, so the schema lists intent, concepts, place and timeframe in this order.
        val properties = linkedMapOf(
            "intent" to enumField(MeaningFrameIntents.ALL).toString(),
            "concepts" to JSONObject().put("type", "array").put("items", conceptField).toString(),
            "place" to JSONObject().put("type", "string").toString(),
            "timeframe" to enumField(MeaningFrameTimeframes.ALL, allowNone = true).toString(),
        )
        val propertiesText = properties.entries.joinToString(",", "{", "}") { (key, value) ->
            JSONObject.quote(key) + ":" + value
        }
        // Every property is required and additionalProperties is false, so a reply must carry
        // exactly these four keys.
        val requiredNames = JSONArray()
        properties.keys.forEach { requiredNames.put(it) }
        return "{\"type\":\"object\",\"properties\":" + propertiesText + ",\"required\":" + requiredNames.toString() +
            ",\"additionalProperties\":false}"
    }
}

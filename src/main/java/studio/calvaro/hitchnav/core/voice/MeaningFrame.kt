/*
 * Holds one structured reading of spoken input and converts it to and from JSON. fromJson fills
 * only intent, concepts, place, timeframe, polarity, language and confidence, leaving every other
 * field at its null default. toJson writes only intent, concepts, place and timeframe, so a round
 * trip keeps just those four.
 */
package studio.calvaro.hitchnav.core.voice

data class MeaningFrame(
    val isChatter: Boolean = false,
    val intent: String,
    val concepts: List<String>,
    val place: String?,
    val timeframe: String? = null,
    val polarity: String? = null,
    val languageDetected: String,
    val confidence: Float,
    val supplyCategory: String? = null,
    val supplyBrand: String? = null,
    val hardWallGroup: String? = null,
    val fallbackConceptId: String? = null,
    val poiCategoriesCsv: String? = null,
    val resolvedLat: Double? = null,
    val resolvedLon: Double? = null,
    val resolvedState: String? = null,
    val brainPassName: String? = null,
    val brainActionMode: String? = null,
    val brainScore: Double? = null,
    val confirmationPromptOverride: String? = null,
    val adaptationRawNorm: String? = null,
    val adaptationUniverse: String? = null,
    val adaptationType: String? = null,
    val adaptationValue: String? = null,
    val carrier: String? = null,
    val controlType: String? = null,
    val fuelLogArgs: Map<String, Any?>? = null
) {
    /**
     * A frame counts as empty if it is flagged chatter or its intent is exactly NONE. fromJson
     * always sets the flag for NONE, but a frame built directly may not.
     */
    val isNone: Boolean get() = isChatter || intent == "NONE"

    /** Serialise intent, concepts, place and timeframe to a JSON string. */
    fun toJson(): String {
        // JSONArray escapes each concept and quote() escapes the strings, so a missing place or
        // timeframe becomes a bare JSON null.
        org.json.JSONArray().apply { concepts.forEach { put(it) } }.toString().let { conceptsArr ->
            val placeJson = place?.let { org.json.JSONObject.quote(it) } ?: "null"
            val timeJson = timeframe?.let { org.json.JSONObject.quote(it) } ?: "null"
            return "{\"intent\":${org.json.JSONObject.quote(intent)},\"concepts\":$conceptsArr," +
                "\"place\":$placeJson,\"timeframe\":$timeJson}"
        }
    }

    companion object {
        /**
         * Parse a JSON frame. Returns null for blank or malformed input and
         * for an intent that is not a known one.
         */
        fun fromJson(rawJson: String?): MeaningFrame? {
            if (rawJson.isNullOrBlank()) return null
            // A parse failure is caught here and returns null instead of throwing.
            val obj = runCatching { org.json.JSONObject(rawJson) }.getOrNull() ?: return null

            // A missing intent defaults to NONE, and trimming plus uppercasing turns " none " into
            // NONE.
            val intent = obj.optString("intent", "NONE").trim().uppercase()
            if (!MeaningFrameIntents.ALL.contains(intent)) return null

            val conceptsArr = obj.optJSONArray("concepts")
            val concepts = mutableListOf<String>()
            if (conceptsArr != null) {
                for (i in 0 until conceptsArr.length()) {
                    // Blank entries are dropped, while order and duplicates are kept.
                    val v = conceptsArr.optString(i, "").trim()
                    if (v.isNotEmpty()) concepts += v
                }
            }

            val isChatter = intent == "NONE" || obj.optBoolean("is_chatter", false)
            // Chatter always gets confidence 0. Otherwise a missing value becomes 0.9 and the
            // result is clamped, so 1.4 becomes 1.0.
            val confidence = if (isChatter) 0f else obj.optDouble("confidence", 0.9).toFloat().coerceIn(0f, 1f)
            val place = nullableString(obj, "place").let { MeaningFrameValidator.sanitizePlaceSlot(it) }
            val timeframe = nullableString(obj, "timeframe")
            val polarity = nullableString(obj, "polarity")
            // Unlike the other strings, this one is not trimmed and an empty value stays empty.
            val lang = obj.optString("languageDetected", "en-AU")

            return MeaningFrame(
                isChatter = isChatter,
                intent = intent,
                concepts = concepts,
                place = place,
                timeframe = timeframe,
                polarity = polarity,
                languageDetected = lang,
                confidence = confidence
            )
        }

        private fun nullableString(obj: org.json.JSONObject, key: String): String? {
            // An absent key, a JSON null or a whitespace-only value all yield null.
            if (!obj.has(key) || obj.isNull(key)) return null
            val s = obj.optString(key, "").trim()
            return s.ifEmpty { null }
        }
    }
}

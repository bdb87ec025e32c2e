/*
 * Turns spoken recognition hypotheses into learned meaning frames by looking up their normalized
 * keys in a repository of personal slang and ASR corrections. It also records new teachings in the
 * same repository. Each hypothesis is tried in list order, and the first usable match is returned.
 * For each key, slang is checked before an ASR fix. Every teaching method and unlearn stops early
 * when the normalized key is empty, so blank input never reaches the repository.
 */
package studio.calvaro.hitchnav.core.voice.memory

import org.json.JSONArray
import studio.calvaro.hitchnav.core.voice.MeaningFrame

class VoiceMemoryResolver(
    private val repository: VoiceMemoryRepository
) {
    /**
     * A slang entry needs at least one confirmation and an ASR fix needs at least two, and both
     * need zero rejections. For example, an ASR fix confirmed once is skipped. Slang whose stored
     * JSON fails to parse does not return, so the ASR lookup for the same key still runs.
     */
    suspend fun resolveExact(hypotheses: List<String>): LearnedResolution? {
        hypotheses.forEach { raw ->
            val key = HitchVoiceMemoryDb.normalizeKey(raw)
            if (key.isEmpty()) return@forEach
            repository.findExactSlang(key)
                ?.takeIf { it.rejectCount == 0 && it.confirmCount >= 1 }
                ?.let { slang ->
                    MeaningFrame.fromJson(slang.meaningFrameJson)?.let { frame ->
                        return LearnedResolution(frame, "personal_slang", slang.phrase)
                    }
                }
            // The frame is rebuilt from the stored fields. The intent is uppercased, and the
            // locale and the 0.95 confidence are fixed values rather than stored ones.
            repository.findExactAsr(key)
                ?.takeIf { it.rejectCount == 0 && it.confirmCount >= 2 }
                ?.let { fix ->
                    val frame = MeaningFrame(
                        false,
                        fix.confirmedIntent.uppercase(),
                        parseConcepts(fix.confirmedConceptsJson),
                        fix.confirmedPlace,
                        null,
                        null,
                        "en-AU",
                        0.95f
                    )
                    return LearnedResolution(frame, "personal_asr_fix", fix.rawAsrText)
                }
        }
        return null
    }

    suspend fun learnedExamples(hypotheses: List<String>, limit: Int = 5): List<Pair<String, String>> {
        // Only the first hypothesis picks the examples. The rest of the list is ignored.
        val key = HitchVoiceMemoryDb.normalizeKey(hypotheses.firstOrNull().orEmpty())
        return repository.topExamples(key, limit)
    }

    suspend fun biasingPhrases(limit: Int = 200): List<String> = repository.biasingPhrases(limit)

    suspend fun teachPhrase(
        phrase: String,
        frame: MeaningFrame,
        source: String = "explicit_teach",
        nowMs: Long = System.currentTimeMillis()
    ) {
        val key = HitchVoiceMemoryDb.normalizeKey(phrase)
        if (key.isEmpty()) return
        repository.recordSlang(
            phrase = phrase,
            normalizedKey = key,
            frameJson = frame.toJson(),
            source = source,
            nowMs = nowMs
        )
    }

    suspend fun confirmAsrFix(
        rawAsrText: String,
        frame: MeaningFrame,
        nowMs: Long = System.currentTimeMillis()
    ) {
        val key = HitchVoiceMemoryDb.normalizeKey(rawAsrText)
        if (key.isEmpty()) return
        // Concepts are written as a JSON string array, the same form that parseConcepts reads back
        // in resolveExact.
        repository.recordAsrFix(
            rawAsrText = rawAsrText,
            normalizedKey = key,
            confirmedIntent = frame.intent,
            confirmedConceptsJson = JSONArray().apply { frame.concepts.forEach { put(it) } }.toString(),
            confirmedPlace = frame.place,
            nowMs = nowMs
        )
    }

    suspend fun unlearn(rawAsrText: String, nowMs: Long = System.currentTimeMillis()) {
        val key = HitchVoiceMemoryDb.normalizeKey(rawAsrText)
        if (key.isEmpty()) return
        // Records an unsuccessful asr_fix use for the key rather than calling a delete.
        repository.bumpHabit("asr_fix", key, accepted = false, nowMs = nowMs)
    }

    suspend fun teachPersonalPlace(
        alias: String,
        displayName: String,
        lat: Double,
        lon: Double,
        notes: String = "",
        nowMs: Long = System.currentTimeMillis()
    ) {
        val key = HitchVoiceMemoryDb.normalizeKey(alias)
        if (key.isEmpty()) return
        repository.upsertPersonalPlace(alias, key, displayName, lat, lon, notes, nowMs)
        // The alias is also stored as slang mapping to a NAVIGATE frame that targets displayName
        // with "NOW". This lets resolveExact answer it through the slang path once that path's
        // confirmation and rejection checks pass.
        repository.recordSlang(
            phrase = alias,
            normalizedKey = key,
            frameJson = MeaningFrame(
                false,
                "NAVIGATE",
                listOf("NAVIGATION", "LOCATION"),
                displayName,
                "NOW",
                null,
                "en-AU",
                0.95f
            ).toJson(),
            source = "personal_place",
            nowMs = nowMs
        )
    }

    /**
     * Null, blank or malformed JSON yields an empty list. Entries are trimmed and empty ones are
     * dropped, so [" food ", ""] becomes ["food"].
     */
    private fun parseConcepts(raw: String?): List<String> =
        raw.orEmpty().takeIf { it.isNotBlank() }?.let {
            runCatching {
                val arr = JSONArray(it)
                (0 until arr.length()).map { i -> arr.optString(i, "").trim() }.filter(String::isNotEmpty)
            }.getOrDefault(emptyList())
        } ?: emptyList()
}

/*
 * Declares suspend storage operations for a per-user voice memory that holds confirmed slang,
 * exact ASR transcript fixes, habit accept and reject counters, and remembered places. Every write
 * takes its timestamp from the caller as nowMs, and the exact lookups return null when no entry
 * matches the normalized key.
 */
package studio.calvaro.hitchnav.core.voice.memory

interface VoiceMemoryRepository {
    // slang：按归一化键精确匹配一条用户确认过的专属说法
    suspend fun findExactSlang(normalizedKey: String): PersonalSlang?
    suspend fun recordSlang(
        phrase: String,
        normalizedKey: String,
        frameJson: String,
        source: String,
        nowMs: Long,
    )

    // 语音习惯先验
    suspend fun bumpHabit(contextKey: String, preferenceKey: String, accepted: Boolean, nowMs: Long)
    /**
     * A habit row is identified by its contextKey and preferenceKey together, so deleteHabit needs
     * both.
     */
    suspend fun listHabits(): List<VoiceHabitPrior>
    suspend fun deleteHabit(contextKey: String, preferenceKey: String)

    // personal places
    suspend fun upsertPersonalPlace(
        alias: String,
        normalizedAlias: String,
        displayName: String,
        lat: Double,
        lon: Double,
        notes: String,
        nowMs: Long,
    )
    suspend fun listPersonalPlaces(): List<PersonalPlace>
    /**
     * A place is removed by its alias rather than by its normalizedAlias.
     */
    suspend fun deletePersonalPlace(alias: String)

    // 语音识别偏置短语，最多 limit 条
    suspend fun biasingPhrases(limit: Int = 200): List<String>

    // 与查询相近的参考案例，最多 limit 条
    suspend fun topExamples(normalizedQuery: String, limit: Int = 5): List<Pair<String, String>>

    suspend fun recordAsrFix(
        rawAsrText: String,
        normalizedKey: String,
        confirmedIntent: String,
        confirmedConceptsJson: String,
        confirmedPlace: String?,
        nowMs: Long,
    )

    /**
     * The lookup matches the normalized key, not the raw transcript.
     */
    suspend fun findExactAsr(normalizedKey: String): PersonalAsrFix?

    suspend fun listAsrFixes(): List<PersonalAsrFix>

    suspend fun listSlang(): List<PersonalSlang>
    /**
     * ASR fixes and slang are deleted by numeric id, which the list calls expose on each entry.
     */
    suspend fun deleteAsrFix(id: Long)
    suspend fun deleteSlang(id: Long)
    suspend fun clearAll()
}

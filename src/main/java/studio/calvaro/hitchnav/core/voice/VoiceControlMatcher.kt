/*
 * Classifies an utterance as affirmative, negative or neither by using per-locale phrase lists
 * read from JSON. Text becomes lowercase ASCII word tokens, and adjacent repeats are collapsed.
 * Polite fillers are then removed, and what remains must be fully tiled by phrases from exactly
 * one of the two lists. The companion parses JSON into LocalePack values and keeps one shared
 * instance in a volatile cache. Once that cache is set, load and cachedOrDefault both return
 * it, so the first source that is built wins for the rest of the process.
 */
package studio.calvaro.hitchnav.core.voice

import android.content.Context
import java.io.File
import java.io.InputStream
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Matches voice-control phrases from `voice_controls.json`.
 * Supports multi-token phrases, ordered longest-first matching, and a local polite-filler strip
 * pass before classifying.
 */
class VoiceControlMatcher private constructor(
    private val packsByLocale: Map<String, LocalePack>
) {

    /**
     * Each list holds tokenized phrases that are already de-duplicated and sorted longest first by
     * parsePhraseList, so the matchers can take the first hit as the longest one.
     */
    private data class LocalePack(
        val affirmativePhrases: List<List<String>>,
        val negativePhrases: List<List<String>>,
        val fillerPhrases: List<List<String>>
    )

    /**
     * This counts phrases after duplicates were dropped at parse time, summed over every locale.
     */
    val entryCount: Int = packsByLocale.values.sumOf { pack ->
        pack.affirmativePhrases.size + pack.negativePhrases.size + pack.fillerPhrases.size
    }

    /**
     * Example: "Yes yes please" becomes [yes, please], then stripping the filler leaves [yes],
     * which the affirmative list tiles, so the result is AFFIRMATIVE.
     */
    fun classify(text: String?, localeTag: String = ActiveVoiceLocaleProvider.current()): VoiceControlDecision {
        val tokens = VoiceControlMatcher.normalizeAndDeduplicate(text)
        if (tokens.isEmpty()) return VoiceControlDecision.NONE
        val pack = selectPack(localeTag) ?: return VoiceControlDecision.NONE
        val (stripped, politeStripped) = stripFillers(tokens, pack.fillerPhrases)
        // An utterance of only "please" is kept as that word rather than treated as empty.
        val semantic = if (stripped.isEmpty() && politeStripped) {
            listOf("please")
        } else {
            stripped
        }
        // This case is reached when the input held only non-please fillers, such as "thanks mate",
        // which returns NONE; "thanks please" instead becomes [please].
        if (semantic.isEmpty()) return VoiceControlDecision.NONE

        // Both lists are checked, so an utterance that tiles into both yields NONE rather than
        // favouring either side.
        val isAffirmative = matchesAllTokens(semantic, pack.affirmativePhrases)
        val isNegative = matchesAllTokens(semantic, pack.negativePhrases)
        return when {
            isAffirmative && !isNegative -> VoiceControlDecision.AFFIRMATIVE
            isNegative && !isAffirmative -> VoiceControlDecision.NEGATIVE
            else -> VoiceControlDecision.NONE
        }
    }

    /**
     * This is true for either a yes or a no, and uses the same full classification.
     */
    fun isYesNoWord(text: String?, localeTag: String = ActiveVoiceLocaleProvider.current()): Boolean =
        classify(text, localeTag) != VoiceControlDecision.NONE

    fun isYesWord(text: String?, localeTag: String = ActiveVoiceLocaleProvider.current()): Boolean =
        classify(text, localeTag) == VoiceControlDecision.AFFIRMATIVE

    fun isNoWord(text: String?, localeTag: String = ActiveVoiceLocaleProvider.current()): Boolean =
        classify(text, localeTag) == VoiceControlDecision.NEGATIVE

    /**
     * Keys were lowercased in fromJson, so matching ignores case. Example: "en-GB" tries "en-gb",
     * then "en", then "en", then the first locale in file order. The result is null only when no
     * packs exist.
     */
    private fun selectPack(localeTag: String): LocalePack? {
        val normalized = localeTag.trim().lowercase(Locale.ROOT)
        val baseLanguage = normalized.substringBefore('-').substringBefore('_')
        return packsByLocale[normalized]
            ?: packsByLocale[baseLanguage]
            ?: packsByLocale["en"]
            ?: packsByLocale.values.firstOrNull()
    }

    /**
     * Filler removal is greedy from left to right. Because fillers are sorted longest first, the
     * first phrase that matches at a position is the longest one. The flag is set only when a
     * single-token filler equal to "please" was removed.
     */
    private fun stripFillers(
        tokens: List<String>,
        fillerPhrases: List<List<String>>
    ): Pair<List<String>, Boolean> {
        val out = ArrayList<String>(tokens.size)
        var i = 0
        var pleaseStripped = false
        while (i < tokens.size) {
            var matchLen = 0
            for (filler in fillerPhrases) {
                // Fillers longer than the remaining tokens are skipped, so subList never runs past
                // the end.
                if (filler.size > tokens.size - i) continue
                if (tokens.subList(i, i + filler.size) == filler) {
                    matchLen = filler.size
                    break
                }
            }
            if (matchLen > 0) {
                if (matchLen == 1 && tokens[i] == "please") {
                    pleaseStripped = true
                }
                i += matchLen
            } else {
                out += tokens[i]
                i += 1
            }
        }
        return out to pleaseStripped
    }

    /**
     * A fresh memo is needed on each call, because its entries are valid only for one token list
     * and one phrase list.
     */
    private fun matchesAllTokens(tokens: List<String>, phrases: List<List<String>>): Boolean =
        canCover(tokens, HashMap(), phrases, 0)

    // Memoized check whether the tokens from index to the end can be split entirely into phrases.
    private fun canCover(
        tokens: List<String>,
        memo: MutableMap<Int, Boolean>,
        phrases: List<List<String>>,
        index: Int
    ): Boolean {
        if (index == tokens.size) return true
        // With memoization, each start index is settled once, which bounds the work to tokens
        // times phrases. Example: [go, ahead, yes] matches "go ahead" at 0, then "yes" at 2, and
        // reaches index 3, which returns true.
        memo[index]?.let { return it }
        for (phrase in phrases) {
            if (phrase.size > tokens.size - index) continue
            if (tokens.subList(index, index + phrase.size) == phrase &&
                canCover(tokens, memo, phrases, index + phrase.size)
            ) {
                memo[index] = true
                return true
            }
        }
        memo[index] = false
        return false
    }

    companion object {
        /**
         * This is the asset name that load opens through the Context.
         */
        const val ASSET_NAME: String = "voice_controls.json"

        /**
         * This built-in English pack is used when no file or asset can be parsed. It also shows
         * the schema: locales map to objects holding affirmative, negative and polite_fillers
         * string arrays.
         */
        private const val FALLBACK_EN_JSON: String =
            "{\"version\":1,\"locales\":{" +
                "\"en\":{" +
                "\"affirmative\":[\"yes\",\"yeah\",\"yep\",\"yup\",\"ok\",\"okay\",\"sure\",\"confirm\",\"go ahead\",\"do it\"]," +
                "\"negative\":[\"no\",\"nah\",\"nope\",\"cancel\",\"stop\",\"never mind\"]," +
                "\"polite_fillers\":[\"please\",\"thanks\",\"mate\"]" +
                "}}}"

        /**
         * Volatile makes a stored instance visible to other threads. With no locking, concurrent
         * first calls can each build a matcher, and the last write stays.
         */
        @Volatile
        private var cachedInstance: VoiceControlMatcher? = null

        /**
         * Returns the cached matcher, else one parsed from a `voice_controls.json` found under the
         * working directory's source asset folders, else one parsed from [FALLBACK_EN_JSON].
         */
        val cachedOrDefault: VoiceControlMatcher get() {
            // Both candidate paths are relative to the process working directory.
            cachedInstance?.let { return it }
            val candidates = listOf(
                File("src/main/assets/voice_controls.json"),
                File("app/src/main/assets/voice_controls.json")
            )
            for (f in candidates) {
                if (f.exists() && f.isFile) {
                    // When a found file fails to read or parse, the fallback is cached and
                    // returned at once, and later candidates are not tried.
                    return try {
                        val matcher = f.readText().let(::fromJson)
                        cachedInstance = matcher
                        matcher
                    } catch (_: Throwable) {
                        fromJson(FALLBACK_EN_JSON).also { cachedInstance = it }
                    }
                }
            }
            return fromJson(FALLBACK_EN_JSON).also { cachedInstance = it }
        }

        /**
         * After any instance is cached, the context is ignored. Any failure to open or parse the
         * asset is handed to cachedOrDefault.
         */
        fun load(context: Context): VoiceControlMatcher {
            cachedInstance?.let { return it }
            return try {
                context.assets.open(ASSET_NAME).use { stream ->
                    val matcher = fromStream(stream)
                    cachedInstance = matcher
                    matcher
                }
            } catch (_: Throwable) {
                cachedOrDefault
            }
        }

        fun fromStream(stream: InputStream): VoiceControlMatcher {
            val json = stream.bufferedReader().use { it.readText() }
            return fromJson(json)
        }

        fun fromJson(jsonText: String): VoiceControlMatcher {
            // Malformed text throws here, and callers catch it. A missing "locales" object gives a
            // matcher with no packs, whose classify always returns NONE; "version" is never read.
            val root = JSONObject(jsonText)
            val localesObj = root.optJSONObject("locales") ?: JSONObject()
            val packs = linkedMapOf<String, LocalePack>()
            val it = localesObj.keys()
            while (it.hasNext()) {
                val rawTag = it.next()
                val localeTag = rawTag.trim().lowercase(Locale.ROOT)
                // Entries that are not objects are skipped. Two raw keys that normalize to the
                // same tag leave only the later one.
                val obj = localesObj.optJSONObject(rawTag) ?: continue
                packs[localeTag] = LocalePack(
                    affirmativePhrases = parsePhraseList(obj.optJSONArray("affirmative")),
                    negativePhrases = parsePhraseList(obj.optJSONArray("negative")),
                    fillerPhrases = parsePhraseList(obj.optJSONArray("polite_fillers"))
                )
            }
            return VoiceControlMatcher(packs)
        }

        /**
         * Phrases go through the same tokenizer as utterances so that the two compare token for
         * token. Empty phrases and duplicates are dropped, and the stable sort keeps file order
         * among phrases of equal length.
         */
        private fun parsePhraseList(array: JSONArray?): List<List<String>> {
            if (array == null) return emptyList()
            val list = ArrayList<List<String>>(array.length())
            for (i in 0 until array.length()) {
                val phrase = tokenizeWords(array.optString(i, ""))
                if (phrase.isEmpty() || list.contains(phrase)) continue
                list += phrase
            }
            return list.sortedByDescending { it.size }
        }

        /**
         * Only adjacent repeats collapse: "no no no" becomes [no], while "yes no yes" stays as
         * three tokens.
         */
        internal fun normalizeAndDeduplicate(raw: String?): List<String> {
            val tokens = tokenizeWords(raw)
            if (tokens.isEmpty()) return emptyList()
            val deduped = ArrayList<String>(tokens.size)
            var previous: String? = null
            for (token in tokens) {
                if (token == previous) continue
                deduped += token
                previous = token
            }
            return deduped
        }

        /**
         * After lowercasing, curly apostrophes become straight ones, and any run of characters
         * other than a-z, digits, apostrophe or whitespace becomes a space. So "Yes!" yields
         * [yes], and non-ASCII letters act as word breaks.
         */
        private fun tokenizeWords(raw: String?): List<String> {
            if (raw.isNullOrBlank()) return emptyList()
            val cleaned = raw.lowercase(Locale.ROOT)
                .replace('\u2018', '\'')
                .replace('\u2019', '\'')
                .replace(Regex("[^a-z0-9'\\s]+"), " ")
                .trim()
            if (cleaned.isEmpty()) return emptyList()
            return cleaned.split(Regex("\\s+"))
                .filter { it.isNotEmpty() }
        }
    }
}

/*
 * Rewrites text before speech by swapping dictionary phrases for respellings, and records each
 * swap it makes. The companion's load merges an optional extended asset with the main asset on the
 * IO dispatcher and builds an engine through fromEntries. It caches that engine only for the
 * default path, and synchronous callers then read cachedOrEmpty. An engine's map holds only
 * normalized keys, and maxKeyTokens limits how many words applyWithMatches tries per lookup. Text
 * between words is copied unchanged, so only matched word runs differ in the output.
 */
package studio.calvaro.hitchnav.core.voice

import android.content.Context
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Single-pass pronunciation replacer backed by a flat JSON object that maps a phrase to the
 * spelling handed to the TTS engine (by default `ai/pronunciations.json`).
 *
 * # Matching
 *
 * 1. Scan the input once for runs of letters/digits with optional internal
 *    apostrophes (straight or curly).
 * 2. Group adjacent runs that are separated by exactly one space or hyphen, up to
 *    [maxKeyTokens] wide (computed from the JSON at load time).
 * 3. Look the phrase up case-insensitively, longest phrase first; the replacement
 *    value is emitted exactly as written in the JSON.
 * 4. Possessive fallback: if the phrase has no entry but ends in `'s` / `’s`, the
 *    entry for the phrase without that ending is used and the original ending is
 *    appended.
 *
 * Use [cachedOrEmpty] (after [load]) from synchronous code paths.
 */
class AuPronunciationEngine private constructor(
    private val replacements: Map<String, String>,
    /** Maximum number of words any JSON key contributes. */
    private val maxKeyTokens: Int,
) {

    /**
     * Counts normalized keys, so JSON keys that differ only in case or apostrophe style are
     * counted once.
     */
    val entryCount: Int get() = replacements.size
    /**
     * False only for an engine with no entries, such as EMPTY; load relies on this to decide
     * whether to cache.
     */
    val isLoaded: Boolean get() = replacements.isNotEmpty()

    /** Alias for [apply]. */
    fun normalize(text: String): String = apply(text)

    /** Convenience projection of [applyWithMatches] that returns just the spoken string. */
    fun apply(text: String): String = applyWithMatches(text).spokenText

    /** Apply the map and record which JSON entries matched. */
    fun applyWithMatches(text: String): PronunciationResult {
        if (replacements.isEmpty() || text.isBlank()) {
            return PronunciationResult(
                originalText = text,
                spokenText = text,
                matches = emptyList(),
            )
        }

        // Each match is one word with its range in text; spaces and punctuation lie outside these
        // ranges and are copied verbatim.
        val words = WORD_REGEX.findAll(text).toList()
        if (words.isEmpty()) {
            return PronunciationResult(text, text, emptyList())
        }

        val out = StringBuilder(text.length + 32)
        val matches = mutableListOf<PronunciationMatch>()
        // cursor is the index just past the last character already copied to out; i is the index
        // of the next unconsumed word.
        var cursor = 0
        var i = 0

        while (i < words.size) {
            val first = words[i]
            // Copies the gap before this word, such as ", " between two words.
            if (first.range.first > cursor) {
                out.append(text, cursor, first.range.first)
            }

            // Try the longest phrase first (capped at maxKeyTokens), then shorten.
            var matched: String? = null
            var matchedKey: String? = null
            var consumed = 0
            // span never exceeds the words left, so words[i + span - 1] stays in range; with
            // maxKeyTokens 3 and 2 words left, spans 2 then 1 are tried.
            var span = minOf(maxKeyTokens, words.size - i)
            while (span > 0) {
                // A bad gap rejects only this span; shorter spans are still tried, down to the
                // single word, which always passes.
                if (!separatorsAreJoinable(text, words, i, span)) {
                    span--
                    continue
                }
                // The phrase keeps the original separators, so a key written "port augusta"
                // matches "Port Augusta" but not "Port-Augusta".
                val phrase = text.substring(
                    words[i].range.first,
                    words[i + span - 1].range.last + 1,
                )
                val key = normalizeKey(phrase)
                val direct = replacements[key]
                if (direct != null) {
                    matched = direct
                    matchedKey = phrase
                    consumed = span
                    break
                }
                // Possessive fallback: strip a trailing 's from the key, look up the base
                // phrase and recombine its replacement with the original ending.
                if (key.endsWith("'s") && key.length > 2) {
                    val base = replacements[key.dropLast(2)]
                    if (base != null) {
                        // Taken from the phrase rather than the key, so the apostrophe style and
                        // case are kept as typed.
                        val ending = phrase.takeLast(2)
                        matched = base + ending
                        matchedKey = phrase.dropLast(2)
                        consumed = span
                        break
                    }
                }
                span--
            }

            // consumed stays 0 only when no span from 1 to the cap found an entry.
            if (consumed > 0) {
                out.append(matched)
                val spoken = matched!!
                val original = matchedKey!!
                if (!spoken.endsWith("'s") && !spoken.endsWith("’s")) {
                    matches += PronunciationMatch(
                        original = original,
                        spoken = spoken,
                    )
                } else {
                    // A possessive replacement is recorded without its ending only when
                    // the recorded phrase's own entry is not the spoken text itself.
                    val withoutPossessive = spoken.dropLast(2)
                    if (replacements[normalizeKey(original)] != spoken) {
                        matches += PronunciationMatch(
                            original = original,
                            spoken = withoutPossessive,
                        )
                    } else {
                        matches += PronunciationMatch(
                            original = original,
                            spoken = spoken,
                        )
                    }
                }
                // Skips every word in the matched phrase and moves cursor past its last word, so
                // the next gap copy starts right after it.
                i += consumed
                cursor = words[i - 1].range.last + 1
            } else {
                // An unmatched word is copied as written, and only one word is consumed, so the
                // next word can begin its own phrase.
                out.append(text.substring(first.range))
                cursor = first.range.last + 1
                i++
            }
        }

        // Copies whatever follows the last word, such as a closing full stop.
        if (cursor < text.length) {
            out.append(text, cursor, text.length)
        }

        return PronunciationResult(
            originalText = text,
            spokenText = out.toString(),
            matches = matches,
        )
    }

    /**
     * Returns true if the words in `[startIdx, startIdx + span)` are separated by
     * exactly one character, which must be a space or a hyphen — the only joinable
     * gap we treat as part of a phrase key.
     */
    private fun separatorsAreJoinable(
        text: String,
        words: List<MatchResult>,
        startIdx: Int,
        span: Int,
    ): Boolean {
        // A single word has no gap to check.
        if (span <= 1) return true
        for (j in startIdx until startIdx + span - 1) {
            // The index after a word is always valid here, because a later word in the span still
            // follows it.
            val between = text[words[j].range.last + 1]
            if (between != ' ' && between != '-') return false
            // The gap between the two words must be exactly that one character.
            if (words[j + 1].range.first - (words[j].range.last + 1) != 1) return false
        }
        return true
    }

    // ===================================================================
    // Companion: JSON loading + caching
    // ===================================================================

    companion object {
        const val DEFAULT_ASSET_PATH = "ai/pronunciations.json"

        /**
         * Optional extra dictionary loaded before [DEFAULT_ASSET_PATH]. Entries in the
         * main `ai/pronunciations.json` still override matching keys.
         */
        const val EXTENDED_AU_ASSET_PATH = "au_pronunciations.json"

        /** Singleton for the default `ai/pronunciations.json` asset. */
        @Volatile private var cachedInstance: AuPronunciationEngine? = null

        private val loadMutex = Mutex()

        /** Empty engine. [apply] returns its input untouched. */
        val EMPTY: AuPronunciationEngine = AuPronunciationEngine(emptyMap(), 0)

        /**
         * Read the asset off the main thread and return a parsed engine, or [EMPTY] if
         * reading or parsing fails. Calls for the default asset return the cached
         * instance once one has been loaded.
         */
        suspend fun load(context: Context, assetPath: String = DEFAULT_ASSET_PATH): AuPronunciationEngine {
            // Fast path without the lock for the default asset. It is checked again inside the
            // lock, because another caller may have finished loading while this one waited.
            if (assetPath == DEFAULT_ASSET_PATH) {
                cachedInstance?.let { return it }
            }
            // The mutex serializes every load, including non-default paths, so concurrent first
            // calls read the default asset only once.
            return loadMutex.withLock {
                if (assetPath == DEFAULT_ASSET_PATH) {
                    cachedInstance?.let { return@withLock it }
                }
                withContext(Dispatchers.IO) {
                    val appCtx = context.applicationContext
                    val engine = try {
                        val merged = LinkedHashMap<String, String>(4200)
                        if (assetPath == DEFAULT_ASSET_PATH) {
                            // runCatching skips a missing or unparseable extended asset without
                            // error, so the main asset alone decides success.
                            runCatching {
                                val au = appCtx.assets.open(EXTENDED_AU_ASSET_PATH).bufferedReader().use { it.readText() }
                                merged.putAll(parseFlatJsonObject(au))
                            }
                        }
                        val text = appCtx.assets.open(assetPath).bufferedReader().use { it.readText() }
                        // Inserted after the extended entries, so identical raw keys take the main
                        // asset's value; keys equal only after normalization are resolved by
                        // insertion order in fromEntries.
                        merged.putAll(parseFlatJsonObject(text))
                        fromEntries(merged)
                    } catch (e: Exception) {
                        EMPTY
                    }
                    // An empty result is never cached, so a later call reads the asset again.
                    if (assetPath == DEFAULT_ASSET_PATH && engine.isLoaded) {
                        cachedInstance = engine
                    }
                    engine
                }
            }
        }

        /** The loaded default engine, or [EMPTY] if none is cached yet. */
        val cachedOrEmpty: AuPronunciationEngine
            get() = cachedInstance ?: EMPTY

        fun fromJson(json: String): AuPronunciationEngine =
            fromEntries(parseFlatJsonObject(json))

        /**
         * Keys and values are trimmed, and a pair with either side blank is dropped. Keys that are
         * equal after normalization keep the last value. maxTokens counts words in each normalized
         * key; "mount isa" gives 2, which sets how wide applyWithMatches searches.
         */
        fun fromEntries(entries: Map<String, String>): AuPronunciationEngine {
            if (entries.isEmpty()) return EMPTY
            val compiled = LinkedHashMap<String, String>(entries.size)
            var maxTokens = 1
            for ((key, value) in entries) {
                val stripped = key.trim()
                val cleaned = value.trim()
                if (stripped.isEmpty() || cleaned.isEmpty()) continue
                val norm = normalizeKey(stripped)
                if (norm.isEmpty()) continue
                compiled[norm] = cleaned
                val tok = WORD_REGEX.findAll(norm).count()
                if (tok > maxTokens) maxTokens = tok
            }
            // If every entry was dropped, EMPTY is returned rather than an engine with an empty
            // map.
            if (compiled.isEmpty()) return EMPTY
            return AuPronunciationEngine(compiled.toMap(), maxTokens.coerceAtLeast(1))
        }

        /**
         * Locale.ROOT makes lowercasing independent of the device's default locale. Map building
         * and lookups both pass through this function, so keys are always compared in the same
         * form.
         */
        private fun normalizeKey(raw: String): String =
            raw.trim()
                .lowercase(Locale.ROOT)
                .replace('’', '\'')
                .replace('‘', '\'')

        /** `[\p{L}\p{N}]+(?:['’‘][\p{L}\p{N}]+)*` — accepts curly + straight apostrophes. */
        private val WORD_REGEX = Regex("""[\p{L}\p{N}]+(?:['’‘][\p{L}\p{N}]+)*""")
    }
}

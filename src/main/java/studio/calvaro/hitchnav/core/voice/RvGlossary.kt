/*
 * Turns a JSON glossary of RV terms into entries, indexes each term's normalized word tokens in a
 * trie, and uses that trie to find longest, non-overlapping term matches in transcribed text. The
 * companion keeps one parsed instance in a volatile field. load reads the bundled asset, and
 * cachedOrDefault reads a relative source path instead; both keep the previous instance when
 * parsing fails. buildBiasingStrings builds a capped, case-insensitively deduplicated list: the
 * wake phrase, then nearby towns, then priority-sorted labels, the last only for English locales.
 * Terms and input share one tokenizer, so both normalize the same way.
 */
package studio.calvaro.hitchnav.core.voice

import android.content.Context
import java.io.File
import java.io.InputStream
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * RV concept glossary used for:
 * - ASR biasing (`Hey Hitch` + nearby towns + high-priority RV terms).
 * - Matching glossary terms in transcribed text.
 *
 * Loaded once from `assets/rv_glossary.json` and cached in-process.
 */
class RvGlossary private constructor(
    val entries: List<RvGlossaryEntry>,
) {
    private val trieRoot = TrieNode()
    /**
     * Keeps entries flagged biasing or with positive priority, ordered by priority descending then
     * term, using biasLabel when present; duplicates ignoring case keep the first. For example,
     * "Dump station" at 80 and "dump station" at 50 leave only "Dump station".
     */
    private val biasingLabels: List<String> = entries
        .asSequence()
        .filter { it.biasing || it.biasPriority > 0 }
        .sortedWith(
            compareByDescending<RvGlossaryEntry> { it.biasPriority }
                .thenBy { it.term },
        )
        .map { entry -> (entry.biasLabel ?: entry.term).trim() }
        .filter { it.isNotEmpty() }
        .distinctBy { it.lowercase(Locale.ROOT) }
        .toList()

    init {
        entries.forEach { entry ->
            val tokens = tokenizeTerm(entry.term)
            // A term with no ASCII letters, digits or apostrophes yields no tokens and gets no
            // trie path.
            if (tokens.isEmpty()) return@forEach
            var node = trieRoot
            tokens.forEach { token ->
                node = node.children.getOrPut(token) { TrieNode() }
            }
            // When two entries share a token path, the first one keeps the node.
            if (node.entry == null) {
                node.entry = entry
            }
        }
    }

    val termCount: Int
        get() = entries.size

    /**
     * Greedy leftmost-longest scan. With entries "dump" and "dump station", "Find a Dump Station."
     * tokenizes to find, a, dump, station. At dump the walk records "dump", then "station"
     * replaces it, so one match covers "Dump Station" and scanning resumes after it.
     */
    fun matchTerms(text: String): List<RvGlossaryMatch> {
        if (text.isBlank() || entries.isEmpty()) return emptyList()
        val tokens = tokenizeInputWithSpans(text)
        if (tokens.isEmpty()) return emptyList()

        val matches = ArrayList<RvGlossaryMatch>(4)
        var i = 0
        while (i < tokens.size) {
            var node = trieRoot
            var bestEntry: RvGlossaryEntry? = null
            var bestEnd = -1
            var j = i
            while (j < tokens.size) {
                // The walk goes on through nodes without an entry, so a longer term can still
                // match; it stops at the first token with no child.
                val next = node.children[tokens[j].token] ?: break
                node = next
                val candidate = node.entry
                if (candidate != null) {
                    bestEntry = candidate
                    bestEnd = j
                }
                j++
            }
            if (bestEntry != null && bestEnd >= i) {
                // The range is an inclusive character range in the original, un-normalized text,
                // taken from the token spans.
                val range = tokens[i].startChar..tokens[bestEnd].endCharInclusive
                matches += RvGlossaryMatch(
                    entry = bestEntry,
                    matchedRange = range,
                )
                i = bestEnd + 1
            } else {
                i += 1
            }
        }
        return matches
    }

    fun buildBiasingStrings(
        nearbyTowns: List<String>,
        localeTag: String,
        maxEntries: Int = DEFAULT_MAX_BIAS_ENTRIES,
    ): ArrayList<String> {
        // Clamped to 1..100, so a maxEntries of 0 still returns just "Hey Hitch".
        val max = maxEntries.coerceIn(1, ANDROID_ASR_MAX_BIAS_CAP)
        val out = ArrayList<String>(max)
        val seen = HashSet<String>(max)

        fun add(value: String) {
            if (out.size >= max) return
            val clean = value.trim()
            if (clean.isEmpty()) return
            val key = clean.lowercase(Locale.ROOT)
            // HashSet.add returns false for a key already seen, which drops case-insensitive
            // repeats across all three sources.
            if (seen.add(key)) {
                out += clean
            }
        }

        add("Hey Hitch")

        nearbyTowns
            .asSequence()
            .map { town -> town.trim() }
            .filter { it.isNotEmpty() }
            .take(MAX_NEARBY_TOWNS_BIAS)
            .forEach { add(it) }

        val locale = localeTag.trim().lowercase(Locale.ROOT)
        // Any tag whose lowercase form starts with "en", such as "en-US", adds glossary labels.
        // Other locales get only the wake phrase and towns.
        val englishLocale = locale.startsWith("en")
        if (englishLocale) {
            biasingLabels.forEach { add(it) }
        }
        return out
    }

    companion object {
        val EMPTY = RvGlossary(emptyList())

        @Volatile
        private var cachedInstance: RvGlossary = EMPTY

        const val DEFAULT_MAX_BIAS_ENTRIES: Int = 80
        const val ANDROID_ASR_MAX_BIAS_CAP: Int = 100
        const val MAX_NEARBY_TOWNS_BIAS: Int = 35
        const val ASSET_NAME = "rv_glossary.json"

        /**
         * An instance with no entries counts as not loaded, so a glossary that parses to zero
         * entries is read again on the next call. A missing asset or a JSONException returns the
         * previous instance.
         */
        fun load(context: Context): RvGlossary {
            val existing = cachedInstance
            if (existing.entries.isNotEmpty()) return existing
            return runCatching {
                context.assets.open(ASSET_NAME).use { stream ->
                    val parsed = fromStream(stream)
                    cachedInstance = parsed
                    parsed
                }
            }.getOrDefault(existing)
        }

        fun getCachedOrEmpty(): RvGlossary = cachedInstance

        val cachedOrDefault: RvGlossary get() {
            val cached = cachedInstance
            if (cached.entries.isNotEmpty()) return cached
            // The paths are relative to the process working directory. If neither file exists, the
            // cached instance is returned unchanged.
            val fileCandidate = listOf("src/main/assets/rv_glossary.json", "app/src/main/assets/rv_glossary.json")
                .map(::File)
                .firstOrNull { it.exists() && it.isFile }
                ?: return cached
            return runCatching {
                val parsed = fromJson(fileCandidate.readText(Charsets.UTF_8))
                cachedInstance = parsed
                parsed
            }.getOrDefault(cached)
        }

        @Throws(JSONException::class)
        fun fromStream(stream: InputStream): RvGlossary {
            return fromJson(stream.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() })
        }

        @Throws(JSONException::class)
        fun fromJson(jsonText: String): RvGlossary {
            val root = JSONObject(jsonText)
            // A document without an "entries" array yields the shared EMPTY instance.
            val entriesJson = root.optJSONArray("entries") ?: return EMPTY
            val parsed = ArrayList<RvGlossaryEntry>(entriesJson.length())
            val seenCanonical = HashSet<String>(entriesJson.length())
            for (i in 0 until entriesJson.length()) {
                val obj = entriesJson.optJSONObject(i) ?: continue
                val term = obj.optString("term", "").trim()
                if (term.isEmpty()) continue
                val canonical = tokenizeTerm(term).joinToString(" ")
                // Deduplicates by token form, so "Dump-Station" and "dump station" both become
                // "dump station" and only the first is kept.
                if (canonical.isEmpty() || !seenCanonical.add(canonical)) continue

                val conceptsJson = obj.optJSONArray("concepts")
                val concepts = ArrayList<String>(conceptsJson?.length() ?: 0)
                if (conceptsJson != null) {
                    for (ci in 0 until conceptsJson.length()) {
                        val raw = conceptsJson.optString(ci, "").trim()
                        // Concepts are uppercased with Locale.ROOT and deduplicated in first-seen
                        // order.
                        val token = raw.uppercase(Locale.ROOT)
                        if (token.isEmpty()) continue
                        if (!concepts.contains(token)) {
                            concepts += token
                        }
                    }
                }

                val biasing = obj.optBoolean("biasing", false)
                // Priority defaults to 50 for biasing entries and 0 otherwise. An explicit
                // positive priority puts an entry into biasing labels even when biasing is false.
                val biasPriority = obj.optInt("biasPriority", if (biasing) 50 else 0)
                parsed += RvGlossaryEntry(
                    term = term,
                    concepts = concepts,
                    poiKind = obj.optNullable("poiKind"),
                    subCategory = obj.optNullable("subCategory"),
                    brand = obj.optNullable("brand"),
                    intent = obj.optNullable("intent"),
                    biasing = biasing,
                    biasPriority = biasPriority,
                    biasLabel = obj.optNullable("biasLabel"),
                )
            }
            return RvGlossary(parsed)
        }

        private fun JSONObject.optNullable(key: String): String? {
            if (!has(key) || isNull(key)) return null
            // A literal "null" string or a blank value is treated as absent.
            return optString(key, "").trim().takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
        }

        /**
         * Tokenizes a term into matching tokens:
         * - lowercases ASCII
         * - keeps apostrophes
         * - splits on whitespace/punctuation
         */
        private fun tokenizeTerm(term: String): List<String> = tokenizeInputWithSpans(term).map { it.token }

        /**
         * Only ASCII letters, digits and three apostrophe forms count as word characters.
         * Everything else separates tokens, so "café" yields "caf".
         */
        private fun tokenizeInputWithSpans(text: String): List<WordSpan> {
            val out = ArrayList<WordSpan>(8)
            var i = 0
            while (i < text.length) {
                if (!isWordChar(text[i])) {
                    i += 1
                    continue
                }

                val start = i
                val token = StringBuilder()
                while (i < text.length && isWordChar(text[i])) {
                    token.append(normalizeWordChar(text[i]))
                    i += 1
                }
                var end = i - 1
                // Leading and trailing apostrophes are trimmed from the token. A token made only
                // of apostrophes is dropped.
                val normalized = token.toString().trim('\'')
                if (normalized.isNotEmpty()) {
                    // Keep the span from covering trailing apostrophes.
                    while (start < end && (text[end] == '\'' || text[end] == '‘' || text[end] == '’')) {
                        end -= 1
                    }
                    out += WordSpan(
                        token = normalized,
                        startChar = start,
                        endCharInclusive = end,
                    )
                }
            }
            return out
        }

        private fun isWordChar(ch: Char): Boolean {
            return (ch in 'a'..'z') ||
                (ch in 'A'..'Z') ||
                (ch in '0'..'9') ||
                ch == '\'' ||
                ch == '’' ||
                ch == '‘'
        }

        private fun normalizeWordChar(ch: Char): Char {
            return when (ch) {
                in 'A'..'Z' -> (ch.code + ('a' - 'A')).toChar()
                '’', '‘' -> '\''
                else -> ch
            }
        }
    }

    private class TrieNode {
        /**
         * A non-null entry marks the end of a complete glossary term. Nodes between tokens of
         * longer terms leave it null.
         */
        var entry: RvGlossaryEntry? = null
        val children: HashMap<String, TrieNode> = HashMap(4)
    }

    private data class WordSpan(
        val token: String,
        val startChar: Int,
        val endCharInclusive: Int,
    )
}

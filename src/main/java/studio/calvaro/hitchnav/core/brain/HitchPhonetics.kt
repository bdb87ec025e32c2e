/*
 * Turns free text into matching keys for loosely spoken or typed phrases. normalizeText is the
 * base step: every public function except romanizeIfNonLatin runs its input through it first,
 * directly or through tokenizeWords. Two private word encoders then build the phonetic keys: a
 * strict one that rewrites letter groups and strips vowels after the first character, and a broad
 * one that maps letters to a few uppercase class letters. The phonetic* functions encode each
 * piece and join the results with spaces. The compact* functions join the words first, so spacing
 * differences do not change the key. trigramsFor builds padded character trigrams for fuzzy
 * overlap, and romanizeIfNonLatin converts non-Latin script to ASCII.
 */
package studio.calvaro.hitchnav.core.brain

import android.icu.text.Transliterator
import android.os.Build
import java.text.BreakIterator
import java.text.Normalizer
import java.util.LinkedHashSet
import java.util.Locale

object HitchPhonetics {

    // ═══════════════════════════════════════════════
    // NORMALIZE
    // ═══════════════════════════════════════════════

    fun normalizeText(text: String): String {
        // Empty input returns early; any other input that holds no letters or digits still comes
        // out as an empty string.
        if (text.isEmpty()) return ""
        // NFKD splits accented letters into a base letter plus combining marks, which the loop
        // then drops. For example, "  Café-Bar! " becomes "cafe bar".
        val decomposed = Normalizer.normalize(text, Normalizer.Form.NFKD)
        val sb = StringBuilder(decomposed.length)
        // Starting as true drops leading separators, and from then on each run of separators
        // becomes a single space.
        var lastWasSpace = true
        for (c in decomposed) {
            val type = Character.getType(c).toByte()
            if (type == Character.NON_SPACING_MARK) continue
            // Apostrophe variants are removed rather than turned into spaces, so a contraction
            // stays one word.
            if (c == '\'' || c == '\u02BC'
                || c == '\u2018' || c == '\u2019') continue
            val lower = Character.toLowerCase(c)
            if (Character.isLetterOrDigit(lower)) {
                sb.append(lower)
                lastWasSpace = false
            } else {
                if (!lastWasSpace) {
                    sb.append(' ')
                    lastWasSpace = true
                }
            }
        }
        val len = sb.length
        // Only one trailing space can be left, because runs are already collapsed.
        if (len > 0 && sb[len - 1] == ' ') {
            return sb.substring(0, len - 1)
        }
        return sb.toString()
    }

    // ═══════════════════════════════════════════════
    // PHONETIC
    // ═══════════════════════════════════════════════

    fun phoneticStrict(text: String): String {
        val normalized = normalizeText(text)
        if (normalized.isEmpty()) return ""
        val sb = StringBuilder(normalized.length)
        for (word in normalized.split(*charArrayOf())) {
            if (word.isEmpty()) continue
            val encoded = encodeWordStrict(word)
            if (encoded.isNotEmpty()) {
                // A space is added only between non-empty encodings, so skipped pieces leave no
                // doubled or leading spaces.
                if (sb.isNotEmpty()) sb.append(' ')
                sb.append(encoded)
            }
        }
        return sb.toString()
    }

    fun phoneticBroad(text: String): String {
        val normalized = normalizeText(text)
        if (normalized.isEmpty()) return ""
        val sb = StringBuilder(normalized.length)
        for (word in normalized.split(*charArrayOf())) {
            if (word.isEmpty()) continue
            val encoded = encodeWordBroad(word)
            if (encoded.isNotEmpty()) {
                if (sb.isNotEmpty()) sb.append(' ')
                sb.append(encoded)
            }
        }
        return sb.toString()
    }

    fun compactStrict(text: String): String {
        val normalized = normalizeText(text)
        if (normalized.isEmpty()) return ""
        // Removing spaces makes "new york" and "newyork" give the same key.
        val joined = normalized.replace(" ", "")
        return encodeWordStrict(joined)
    }

    fun compactBroad(text: String): String {
        val normalized = normalizeText(text)
        if (normalized.isEmpty()) return ""
        val joined = normalized.replace(" ", "")
        return encodeWordBroad(joined)
    }

    /**
     * The input is normalized again here, so callers may pass raw text. For "ab", the padded text
     * "  ab " yields the trigrams "  a", " ab" and "ab ", in that order, and duplicates are kept
     * only once.
     */
    fun trigramsFor(normText: String): Set<String> {
        val normalized = normalizeText(normText)
        if (normalized.isEmpty()) return emptySet()
        // Padding lets word starts and ends form their own trigrams
        val padded = "  $normalized "
        if (padded.length < 3) return setOf(padded)
        val trigrams = LinkedHashSet<String>(padded.length)
        for (index in 0..(padded.length - 3)) {
            trigrams.add(padded.substring(index, index + 3))
        }
        return trigrams
    }

    /**
     * Used only for a 'g' at position 0, where it decides whether that 'g' becomes 'j'.
     */
    private val SOFT_G_STARTS = arrayOf("", "", "", "", "")

    private const val STRICT_VOWELS = ""
    private const val SOFT_C_FOLLOW = ""
    private const val SOFT_G_FOLLOW = ""

    private fun containsNonLatinScript(word: String): Boolean {
        for (c in word) {
            val code = c.code
            // Letters above U+024F, the end of the Latin Extended-B block, count as non-Latin. The
            // encoders return such words unchanged.
            if (code > 0x024F && Character.isLetter(code)) return true
        }
        return false
    }

    private fun collapseConsecutive(s: String): String {
        if (s.length <= 1) return s
        val sb = StringBuilder(s.length)
        var prev = '\u0000'
        for (index in s.indices) {
            val ch = s[index]
            // Forcing index 0 in means the NUL start value never suppresses the first character.
            // For example, "aabbba" gives "aba".
            if (index == 0 || ch != prev) {
                sb.append(ch)
                prev = ch
            }
        }
        return sb.toString()
    }

    private fun encodeWordStrict(word: String): String {
        if (word.isEmpty()) return ""
        // Non-Latin words and one-character words pass through unencoded, so they still match only
        // themselves exactly.
        if (containsNonLatinScript(word)) return word
        if (word.length == 1) return word

        var input = word

        // At most one prefix rewrite applies, and the first match wins. Each one needs more than
        // two characters so that a short word is not reduced to almost nothing. The third branch
        // replaces two characters instead of one.
        if (input.startsWith("") && input.length > 2) {
            input = input.substring(1)
        } else if (input.startsWith("") && input.length > 2) {
            input = input.substring(1)
        } else if (input.startsWith("") && input.length > 2) {
            input = input.substring(2)
            input = "" + input
        } else if (input.startsWith("") && input.length > 2) {
            input = input.substring(1)
        } else if (input.startsWith("") && input.length > 2) {
            input = input.substring(1)
        }

        // Checked against the original word, before any prefix rewrite
        val startsWithSoftG = SOFT_G_STARTS.any { word.startsWith(it) }

        val sb = StringBuilder(input.length)
        val len = input.length
        var i = 0

        while (i < len) {
            // Longer patterns are tested before shorter ones, and each match consumes its full
            // length, so a three-character group is never re-read as a two-character group.
            if (input.startsWith("", i)) {
                sb.append('j')
                i += 3
                continue
            }

            if (input.startsWith("", i)) {
                sb.append('C')
                i += 3
                continue
            }

            if (input.startsWith("", i)) {
                sb.append('f')
                i += 2
                continue
            }

            if (input.startsWith("", i) || input.startsWith("", i)) {
                sb.append('j')
                i += 2
                continue
            }

            if (input.startsWith("", i)) {
                sb.append('k')
                i += 2
                continue
            }

            if (input.startsWith("", i)) {
                sb.append("")
                i += 2
                continue
            }

            if (input.startsWith("", i)) {
                sb.append('C')
                i += 2
                continue
            }

            if (input.startsWith("", i)) {
                sb.append('S')
                i += 2
                continue
            }

            if (input.startsWith("", i)) {
                sb.append('T')
                i += 2
                continue
            }

            // A vowel pair becomes one vowel letter and two characters are consumed, so "oo" gives
            // 'u'.
            if (input.startsWith("oo", i)
                || input.startsWith("", i)
                || input.startsWith("", i)
            ) {
                sb.append('u')
                i += 2
                continue
            }

            if (input.startsWith("ee", i)
                || input.startsWith("", i)
                || input.startsWith("", i)
            ) {
                sb.append('i')
                i += 2
                continue
            }

            if (input.startsWith("", i)
                || input.startsWith("", i)
            ) {
                sb.append('a')
                i += 2
                continue
            }

            val ch = input[i]
            // NUL stands for the end of the word, so no follow-character check can match past the
            // last letter.
            val next = if (i + 1 < len) input[i + 1] else '\u0000'

            when {
                ch == 'q' -> {
                    sb.append('k')
                    i += 1
                }
                ch == 'c' -> {
                    sb.append(if (next != '\u0000' && SOFT_C_FOLLOW.contains(next)) 's' else 'k')
                    i += 1
                }
                // A soft 'g' inside the word becomes 'j'. At position 0 only the next branch
                // applies. If neither matches, the 'g' falls to else and stays 'g'.
                ch == 'g' && next != '\u0000' && SOFT_G_FOLLOW.contains(next) && i > 0 -> {
                    sb.append('j')
                    i += 1
                }
                ch == 'g' && next != '\u0000' && SOFT_G_FOLLOW.contains(next) && startsWithSoftG -> {
                    sb.append('j')
                    i += 1
                }
                ch == 'x' -> {
                    sb.append("")
                    i += 1
                }
                ch == 'z' -> {
                    sb.append('s')
                    i += 1
                }
                else -> {
                    sb.append(ch)
                    i += 1
                }
            }
        }

        // Merging doubled output before the vowels are stripped means that letter pairs such as
        // "ll" count once.
        val doubledCollapsed = collapseConsecutive(sb.toString())
        if (doubledCollapsed.isEmpty()) return ""

        val result = StringBuilder(doubledCollapsed.length)
        // The first character is always kept, even when it is a vowel, so words that differ only
        // in their opening vowel stay apart.
        result.append(Character.toLowerCase(doubledCollapsed[0]))
        for (k in 1 until doubledCollapsed.length) {
            val c = doubledCollapsed[k]
            // The vowel test runs on the character before lowercasing, so an uppercase marker is
            // compared in uppercase.
            if (!STRICT_VOWELS.contains(c)) {
                result.append(Character.toLowerCase(c))
            }
        }
        // Removing characters can bring equal ones together, so runs are collapsed again.
        return collapseConsecutive(result.toString())
    }

    private fun encodeWordBroad(word: String): String {
        if (word.isEmpty()) return ""
        if (containsNonLatinScript(word)) return word

        val sb = StringBuilder(word.length)
        val len = word.length
        var i = 0

        // Unlike the strict encoder, there is no prefix rewrite and no early return for
        // one-character words.
        while (i < len) {
            if (word.startsWith("", i) || word.startsWith("", i)) {
                sb.append('S')
                i += 3
                continue
            }

            if (word.startsWith("", i)
                || word.startsWith("", i)
                || word.startsWith("", i)
                || word.startsWith("", i)
                || word.startsWith("", i)
                || word.startsWith("", i)
            ) {
                sb.append('S')
                i += 2
                continue
            }

            if (word.startsWith("", i)
                || word.startsWith("", i)
            ) {
                sb.append('B')
                i += 2
                continue
            }

            if (word.startsWith("", i)) {
                sb.append('K')
                i += 2
                continue
            }

            if (word.startsWith("", i)) {
                sb.append("")
                i += 2
                continue
            }

            val ch = word[i]
            val next = if (i + 1 < len) word[i + 1] else '\u0000'
            // The index advances before the when runs; next was read earlier, so the
            // follow-character checks still see the right character.
            i += 1

            when {
                "".contains(ch) -> sb.append('S')

                ch == 'c' -> sb.append(if (next != '\u0000' && SOFT_C_FOLLOW.contains(next)) 'S' else 'K')

                ch == 'g' -> sb.append(if (next != '\u0000' && SOFT_G_FOLLOW.contains(next)) 'S' else 'K')

                "".contains(ch) -> sb.append('L')

                "".contains(ch) -> sb.append('B')

                "".contains(ch) -> sb.append('T')

                "".contains(ch) -> sb.append('K')

                ch == 'x' -> sb.append("")

                "".contains(ch) -> sb.append('N')

                // Only digits fall through to be copied. Any other character that reaches this
                // point is dropped, because the when has no else branch.
                ch != 'h' && !"".contains(ch) && ch.isDigit() -> sb.append(ch)
            }
        }

        // Adjacent equal class letters merge, so two consonants of one class count once.
        val collapsed = collapseConsecutive(sb.toString())
        if (collapsed.isNotEmpty()) return collapsed

        // Nothing encoded: fall back to the collapsed word itself
        val fallback = collapseConsecutive(word)
        // If no character was encoded, the word's own collapsed letters are used instead,
        // uppercased with Locale.ROOT so the result does not depend on the device locale. This
        // keeps the key from being empty.
        return fallback.uppercase(Locale.ROOT)
    }

    // ═══════════════════════════════════════════════
    // TOKENIZATION
    // ═══════════════════════════════════════════════

    fun tokenizeWords(text: String, locale: Locale = Locale.forLanguageTag("")): List<String> {
        // Blank text gives no tokens rather than a single empty one.
        if (text.isBlank()) return emptyList()
        val boundary = BreakIterator.getWordInstance(locale)
        boundary.setText(text)
        val out = ArrayList<String>()
        var start = boundary.first()
        var end = boundary.next()
        while (end != BreakIterator.DONE) {
            // Segments between word boundaries include whitespace and punctuation runs. Those are
            // discarded here, so "Hi, there!" gives ["hi", "there"].
            val token = text.substring(start, end).trim()
            if (token.any { it.isLetterOrDigit() }) {
                val norm = normalizeText(token)
                if (norm.isNotEmpty()) out.add(norm)
            }
            start = end
            end = boundary.next()
        }
        return out
    }

    fun romanizeIfNonLatin(text: String): String {
        if (text.isEmpty()) return text
        // Transliteration runs only when a non-Latin letter is present and the device is on API 29
        // or higher. Otherwise the text is returned as it came.
        if (containsNonLatinScript(text)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return try {
                    // The compound ID first converts any script to Latin, then reduces the Latin
                    // result to ASCII. Any failure returns the original text.
                    val t = Transliterator.getInstance("Any-Latin; Latin-ASCII")
                    t.transliterate(text)
                } catch (_: Throwable) {
                    text
                }
            }
        }
        return text
    }
}

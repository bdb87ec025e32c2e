/*
 * Finds a wake phrase in a speech transcript by normalizing the text two ways and testing each
 * form against every variant as a whole-word, case-insensitive regex. The first variant in length
 * order that appears wins. The words after it become the trailing command, minus one leading
 * filler word.
 */
package studio.calvaro.hitchnav.core.voice

/**
 * Stage-1 wake-word matcher over loosely normalized speech transcripts.
 */
object WakeWordMatcher {

    /**
     * Accepted wake phrases and near-miss transcriptions, longest first so
     * "hello hitch nav" wins over "hello hitch".
     */
    val VARIANTS: List<String> = listOf(
        "hello hitch nav",
        "hello hutch nav",
        "hello hitchnav",
        "okay hitch nav",
        "okay hitchnav",
        "hey hitch nav",
        "hey hutch nav",
        "hey hitch now",
        "hey hitch map",
        "ok hitch nav",
        "hi hitch nav",
        "hi hutch nav",
        "hey hitchnav",
        "ok hitchnav",
        "hi hitchnav",
        "hello hitch",
        "hello hutch",
        "okay hitch",
        "okay hutch",
        "hey hitch",
        "hay hitch",
        "hey hutch",
        "hey hatch",
        "hi hitch",
        "hi hutch",
        "ok hitch",
        "ok hutch",
        "hey hidge",
        "hey mitch",
        "hey pitch",
        "hey which",
        "hey hish",
        "hey hits",
        "hey itch",
        "hey rich",
        "hi hish",
        "hi hits",
        "hi itch",
    ).sortedByDescending { it.length }

    /**
     * Each pair keeps the variant to report and a word-bounded pattern, so "hey hitch" does not
     * match inside "hey hitches".
     */
    private val COLLAPSED_PATTERNS: List<Pair<String, Regex>> =
        VARIANTS.map { variant ->
            val collapsed = variant
            collapsed to Regex(
                "\\b${Regex.escape(collapsed)}\\b",
                RegexOption.IGNORE_CASE,
            )
        }

    /**
     * Lowercase, collapse whitespace, and be tolerant of the punctuation /
     * apostrophes speech recognisers produce.
     */
    internal fun normalizeForMatching(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        // Apostrophes are deleted rather than spaced, so "hitch's" becomes "hitchs"; other symbols
        // become spaces, and runs of spaces shrink to one.
        return raw
            .lowercase()
            .replace("'", "")
            .replace("\u2019", "")
            .replace(Regex("[^a-z0-9\\s]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    private fun extractTrailingCommand(normalizedText: String, matchEndExclusive: Int): String {
        // Nothing after the phrase yields an empty command.
        if (matchEndExclusive >= normalizedText.length) return ""
        val tail = normalizedText.substring(matchEndExclusive).trim()
        // Only one leading filler word is dropped, so "um please find fuel" leaves "please find
        // fuel".
        return tail
            .replace(Regex("^(?:uh|um|er|mate|please)\\b\\s*"), "")
            .trim()
    }

    fun match(rawTranscript: String?): WakeWordMatch {
        if (rawTranscript.isNullOrBlank()) return WakeWordMatch(matched = false)
        // The second form turns apostrophes into spaces, so "hey hitch's" gives "hey hitch s",
        // which matches "hey hitch". The first form gives "hey hitchs", which does not.
        val normalizedTexts = listOf(
            normalizeForMatching(rawTranscript),
            rawTranscript.lowercase()
                .replace(Regex("[^a-z0-9\\s]"), " ")
                .replace(Regex("\\s+"), " ")
                .trim(),
        )
        for (normalized in normalizedTexts) {
            if (normalized.isEmpty()) continue
            // Variants are tried in length order, not by position in the text, so a longer variant
            // anywhere beats a shorter one that appears earlier.
            for ((variant, regex) in COLLAPSED_PATTERNS) {
                val match = regex.find(normalized)
                if (match != null) {
                    // match.range.last + 1 is the index just past the phrase; "hey hitch nav find
                    // fuel" ends at 13, which leaves "find fuel".
                    val trailing = extractTrailingCommand(
                        normalizedText = normalized,
                        matchEndExclusive = match.range.last + 1,
                    )
                    return WakeWordMatch(
                        matched = true,
                        matchedVariant = variant,
                        trailingCommand = trailing,
                    )
                }
            }
        }
        return WakeWordMatch(matched = false)
    }
}

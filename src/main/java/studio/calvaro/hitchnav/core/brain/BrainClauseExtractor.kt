/*
 * Breaks one spoken request into plain search text, an optional place clause, avoidance
 * constraints and recognised multi-word nouns. extract runs fixed passes in order over normalized
 * text. Compound nouns are detected on the full text but left in place. Negation phrases are
 * turned into constraints and cut out before a trailing "between X and Y" or the first spatial
 * connector is tried, so they never end up inside a place target.
 */
package studio.calvaro.hitchnav.core.brain

/**
 * A deterministic scanner for isolating spatial clauses, negated constraints and
 * protected compound nouns (e.g., "caravan park near alice springs") from normalized voice text.
 */
object BrainClauseExtractor {

    /**
     * Compound nouns that are reported when they appear as whole phrases in the text.
     */
    val PROTECTED_COMPOUND_NOUNS: List<String> = listOf(
        "heavy vehicle rest area",
        "high flow diesel",
        "hi flow diesel",
        "general access truck",
        "caravan park",
        "potable water",
        "drinking water",
        "dump point",
        "free camp",
        "rest area",
        "truck stop",
        "horse float",
        "rigid truck",
        "prime mover",
        "semi trailer",
        "work trailer",
        "boat trailer",
        "boat ramp",
        "weigh station",
        "pet friendly",
        "dog friendly"
    )

    /** Map of negation regex → constraint. */
    private val NEGATION_RULES: List<Pair<Regex, NegatedConstraint>> = listOf(
        Pair(
            Regex("\\b(?:no|not|without|avoid|avoiding|skip|stay\\s+off)\\s+(?:any\\s+)?(?:dirt|gravel|unsealed)(?:\\s+roads?)?\\b"),
            NegatedConstraint.AVOID_UNSEALED
        ),
        Pair(
            Regex("\\b(?:no|not|without|avoid|avoiding|skip)\\s+(?:any\\s+)?tolls?(?:\\s+roads?)?\\b"),
            NegatedConstraint.AVOID_TOLLS
        ),
        Pair(
            Regex("\\b(?:no|not|without|avoid|avoiding|skip)\\s+(?:any\\s+)?ferr(?:y|ies)\\b"),
            NegatedConstraint.AVOID_FERRIES
        ),
        Pair(
            Regex("\\b(?:no|not|without|avoid)\\s+(?:any\\s+)?(?:paid|fee|fees|cost)\\b"),
            NegatedConstraint.AVOID_PAID
        ),
        Pair(
            Regex("\\b(?:no|without)\\s+(?:pets?|dogs?)\\b"),
            NegatedConstraint.NO_PETS
        ),
        Pair(
            Regex("\\b(?:no|not|without|avoid|avoiding|skip|stay\\s+off)\\s+(?:any\\s+)?(?:highways?|freeways?|motorways?)\\b"),
            NegatedConstraint.AVOID_HIGHWAYS
        )
    )

    /** Regex for "between X and Y" — anchored to end of string. */
    private val BETWEEN_REGEX =
        Regex("\\bbetween\\s+([a-z0-9\\s]+?)\\s+and\\s+([a-z0-9\\s]+?)$", RegexOption.IGNORE_CASE)

    /**
     * Connector phrases. Longer phrases come first in the alternation so they
     * win over their shorter parts (e.g. "near to" over "near").
     */
    private val SPATIAL_CONNECTOR_REGEX = Regex(
        "\\b(on\\s+the\\s+way\\s+to|near\\s+to|close\\s+to|around\\s+about|before|after|past|along|towards|near|now|around|in|at|by)\\b",
        RegexOption.IGNORE_CASE
    )

    /** General, ambiguous anchors that cause the connector to be discarded. */
    private val NON_PLACE_ANCHORS: Set<String> = setOf(
        "me",
        "us",
        "here",
        "there",
        "nearby",
        "near me",
        "around here",
        "close by",
        "ahead",
        "town",
        "this town",
        "the town",
        "my location",
        "my area",
        "the area",
        "this area",
        "the way",
        "my way",
        "now",
        "please",
        "thanks",
        "mate"
    )

    /**
     * Splits normalized text into the remaining text, an optional spatial clause,
     * the negated constraints and the protected compound nouns found.
     */
    fun extract(rawNorm: String): ExtractedClauses {
        // The negation and noun patterns have no IGNORE_CASE option and match lowercase letters
        // only, so every later pass works on this normalized string.
        val trimmed = HitchPhonetics.normalizeText(rawNorm)

        // Empty or whitespace-only input short-circuits to an all-empty result.
        if (trimmed.isBlank()) {
            return ExtractedClauses(
                strippedText = "",
                spatial = null,
                negations = emptySet(),
                protectedNouns = emptyList()
            )
        }

        // --- Pass 0: compound noun protection ---
        val protectedFound = mutableListOf<String>()
        // Each noun is checked independently, so overlaps are all reported: "heavy vehicle rest
        // area" yields both that noun and "rest area". Results follow list order, not text order.
        for (noun in PROTECTED_COMPOUND_NOUNS) {
            // The lookarounds act as word boundaries around the whole phrase, so "free camp"
            // matches in "a free camp" but not in "free camping".
            val pattern = Regex("(?<![a-z0-9])${Regex.escape(noun)}(?![a-z0-9])")
            if (pattern.containsMatchIn(trimmed)) {
                protectedFound.add(noun)
            }
        }

        // --- Pass 1: negation stripping ---
        var cleaned = trimmed
        val negations = mutableSetOf<NegatedConstraint>()

        // Rules run in list order, each on the text the previous one left, and replace removes
        // every occurrence. For example, "fuel no tolls no ferries" gives AVOID_TOLLS and
        // AVOID_FERRIES and leaves "fuel" once whitespace is collapsed.
        for ((pattern, constraint) in NEGATION_RULES) {
            if (pattern.containsMatchIn(cleaned)) {
                negations.add(constraint)
                cleaned = pattern.replace(cleaned, " ")
            }
        }

        // Collapse excess whitespace after negation stripping.
        cleaned = cleaned.replace(Regex("\\s+"), " ").trim()

        // --- Pass 2: "between X and Y" ---
        // Matched before connector scanning.
        BETWEEN_REGEX.find(cleaned)?.let { m ->
            val textBefore = cleaned.substring(0, m.range.first).trim()
            // Both groups are lazy and the match is anchored at the end, so the first "and" splits
            // the targets. For example, "water between port augusta and coober pedy" gives prefix
            // "water", A "port augusta" and B "coober pedy".
            val targetA = m.groupValues[1].trim()
            val targetB = m.groupValues[2].trim()
            // A whitespace-only group is rejected, and the text falls through to connector
            // scanning.
            if (targetA.isNotEmpty() && targetB.isNotEmpty()) {
                return ExtractedClauses(
                    strippedText = textBefore,
                    spatial = SpatialClause(
                        connector = SpatialConnector.BETWEEN,
                        primaryAnchor = targetA,
                        secondaryAnchor = targetB
                    ),
                    negations = negations,
                    protectedNouns = protectedFound
                )
            }
        }

        // --- Pass 3: connector scanning (first connector only) ---
        val match = SPATIAL_CONNECTOR_REGEX.findAll(cleaned).firstOrNull()

        // Only the leftmost connector counts, and everything after it becomes the target. For
        // example, "caravan park in alice springs" gives prefix "caravan park" and target "alice
        // springs".
        if (match != null) {
            val textBefore = cleaned.substring(0, match.range.first).trim()
            val textAfter = cleaned.substring(match.range.last + 1).trim()

            val afterLower = textAfter.lowercase()
            // The tail must equal an anchor exactly to be discarded, so a tail such as "me please"
            // is kept as a target.
            if (textAfter.isNotBlank() && afterLower !in NON_PLACE_ANCHORS) {
                val rawConnector = match.groupValues[1].lowercase()
                val normalizedConnector = rawConnector.replace(Regex("\\s+"), " ")
                // Because matching ignores case, the connector is lowercased and its spaces
                // collapsed first. near, near to, close to, around, around about, by and now all
                // fall to NEAR.
                val connector = when (normalizedConnector) {
                    "on the way to" -> SpatialConnector.ALONG
                    "before" -> SpatialConnector.BEFORE
                    "towards" -> SpatialConnector.ALONG
                    "at" -> SpatialConnector.IN_TOWN
                    "in" -> SpatialConnector.IN_TOWN
                    "past" -> SpatialConnector.AFTER
                    "after" -> SpatialConnector.AFTER
                    "along" -> SpatialConnector.ALONG
                    else -> SpatialConnector.NEAR
                }
                // The target keeps the tail as written, and the connector word appears in neither
                // part.
                return ExtractedClauses(
                    strippedText = textBefore,
                    spatial = SpatialClause(
                        connector = connector,
                        primaryAnchor = textAfter
                    ),
                    negations = negations,
                    protectedNouns = protectedFound
                )
            }

            // Trailing filler → keep the prefix, discard connector+filler.
            if (afterLower in NON_PLACE_ANCHORS && textBefore.isNotBlank()) {
                // For example, "diesel near me" drops "near me" and keeps "diesel". With an empty
                // prefix, as in "near me", the whole text is kept instead.
                return ExtractedClauses(
                    strippedText = textBefore,
                    spatial = null,
                    negations = negations,
                    protectedNouns = protectedFound
                )
            }
        }

        // This is also reached when a connector ends the text: "fuel now" has a blank tail and is
        // returned unchanged.
        return ExtractedClauses(
            strippedText = cleaned,
            spatial = null,
            negations = negations,
            protectedNouns = protectedFound
        )
    }
}

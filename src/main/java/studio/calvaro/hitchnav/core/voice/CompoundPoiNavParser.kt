/*
 * Turns spoken navigation requests into a CompoundPoiNavQuery that holds a POI kind, an optional
 * brand and an optional town. parseUtterance normalizes the text, requires a lead-in phrase and
 * passes the rest to parsePoiBody. parseFromFrame tries the raw utterance first, then the frame's
 * place phrase, then maps the frame's concepts to a kind. parsePoiBody takes the kind from the
 * first matching keyword rule or glossary term, strips that match and filler words, and resolves
 * whatever is left as a town through AuTownResolver. The object keeps no mutable state; every
 * regex is built once and reused.
 */
package studio.calvaro.hitchnav.core.voice

import java.util.Locale

/**
 * Detects "navigate to X" (and concept-flip shapes) where X names a POI type
 * (fuel / camp / dump / water) optionally combined with a brand or town.
 */
object CompoundPoiNavParser {

    /**
     * Anchored at both ends and run on normalized text, so the lead-in must open the utterance.
     * "hey navigate to fuel" returns null, while group 1 captures everything after the lead-in.
     */
    private val LEAD_IN_REGEX = Regex(
        """^(?:navigate\s+to|take\s+me\s+to|guide\s+me\s+to|route\s+(?:me\s+)?to|(?:get\s+|give\s+me\s+)?directions\s+to)\s+(.+)$""",
        RegexOption.IGNORE_CASE
    )

    private val PUNCT_REGEX = Regex("""[.,!?;:'"]+""")
    private val WHITESPACE_REGEX = Regex("""\s+""")
    /**
     * Anchored at the end and repeated, so a whole run of trailing polite words is removed: "fuel
     * please mate" becomes "fuel".
     */
    private val TRAILING_POLITE_REGEX =
        Regex("""(?:\s+(?:please|thanks|thank\s+you|mate))+$""", RegexOption.IGNORE_CASE)

    /**
     * parsePoiBody uses this with containsMatchIn, so it finds the marker anywhere. parseFromFrame
     * uses it with matches, so there the whole place phrase must be a single marker word.
     */
    private val NEAREST_MARKER_REGEX =
        Regex("""\b(?:nearest|closest|nearby)\b""", RegexOption.IGNORE_CASE)

    /** Filler tokens stripped before town lookup. */
    private val FILLER_TOKENS_REGEX = Regex(
        """\b(?:the|a|an|nearest|closest|nearby|around\s+here|near\s+me|to\s+me|where|can|could|would|should|i|we|you|go|in|near|at|around|by|for|to|of)\b""",
        RegexOption.IGNORE_CASE
    )

    /**
     * brand is set only on rules for named chains, and it then becomes the query's noun in place
     * of the kind's default noun.
     */
    private data class KeywordRule(
        val regex: Regex,
        val kind: CompoundPoiKind,
        val brand: String? = null
    )

    /** Order matters — more specific first. */
    private val KEYWORD_RULES: List<KeywordRule> = listOf(
        KeywordRule(Regex("""\bdump\s+points?\b""", RegexOption.IGNORE_CASE), CompoundPoiKind.DUMP_POINT),
        KeywordRule(Regex("""\bdumb\s+points?\b""", RegexOption.IGNORE_CASE), CompoundPoiKind.DUMP_POINT),
        KeywordRule(Regex("""\bdump\s+stations?\b""", RegexOption.IGNORE_CASE), CompoundPoiKind.DUMP_POINT),
        KeywordRule(Regex("""\bsani\s*dumps?\b""", RegexOption.IGNORE_CASE), CompoundPoiKind.DUMP_POINT),
        KeywordRule(Regex("""\bdump\b""", RegexOption.IGNORE_CASE), CompoundPoiKind.DUMP_POINT),
        KeywordRule(Regex("""\bpotable\s+water\b""", RegexOption.IGNORE_CASE), CompoundPoiKind.WATER),
        KeywordRule(Regex("""\bdrinking\s+water\b""", RegexOption.IGNORE_CASE), CompoundPoiKind.WATER),
        KeywordRule(Regex("""\bfresh\s+water\b""", RegexOption.IGNORE_CASE), CompoundPoiKind.WATER),
        KeywordRule(Regex("""\bwater\s+(?:tap|taps|fill|point|points)\b""", RegexOption.IGNORE_CASE), CompoundPoiKind.WATER),
        KeywordRule(Regex("""\bwater\b""", RegexOption.IGNORE_CASE), CompoundPoiKind.WATER),
        KeywordRule(Regex("""\bfree\s+camp(?:ing|s|ground)?\b""", RegexOption.IGNORE_CASE), CompoundPoiKind.FREE_CAMP),
        KeywordRule(Regex("""\bfreedom\s+camp(?:ing|s)?\b""", RegexOption.IGNORE_CASE), CompoundPoiKind.FREE_CAMP),
        KeywordRule(Regex("""\brest\s+(?:area|areas|stop|stops)\b""", RegexOption.IGNORE_CASE), CompoundPoiKind.REST_AREA),
        KeywordRule(
            Regex("""\b(?:caravan\s+park|campground|campsite|camp\s+site|camp)\b""", RegexOption.IGNORE_CASE),
            CompoundPoiKind.CAMP
        ),
        KeywordRule(
            Regex("""\b(?:ev\s+chargers?|ev\s+charging|electric\s+chargers?|charging\s+stations?)\b""", RegexOption.IGNORE_CASE),
            CompoundPoiKind.EV_CHARGER
        ),
        KeywordRule(Regex("""\bdiesel\b""", RegexOption.IGNORE_CASE), CompoundPoiKind.DIESEL),
        KeywordRule(
            Regex("""\b(?:fuel\s+stations?|service\s+stations?|petrol\s+stations?|servo|fuel|petrol|unleaded|lpg)\b""", RegexOption.IGNORE_CASE),
            CompoundPoiKind.FUEL
        ),
        KeywordRule(Regex("""\b(?:woolworths|woolies)\b""", RegexOption.IGNORE_CASE), CompoundPoiKind.SUPERMARKET, "Woolworths"),
        KeywordRule(Regex("""\bcoles\b""", RegexOption.IGNORE_CASE), CompoundPoiKind.SUPERMARKET, "Coles"),
        KeywordRule(Regex("""\biga\b""", RegexOption.IGNORE_CASE), CompoundPoiKind.SUPERMARKET, "IGA"),
        KeywordRule(Regex("""\baldi\b""", RegexOption.IGNORE_CASE), CompoundPoiKind.SUPERMARKET, "Aldi"),
        KeywordRule(Regex("""\bsupermarket\b""", RegexOption.IGNORE_CASE), CompoundPoiKind.SUPERMARKET),
        KeywordRule(Regex("""\bbunnings\b""", RegexOption.IGNORE_CASE), CompoundPoiKind.HARDWARE, "Bunnings"),
        KeywordRule(Regex("""\bmitre\s*(?:10|ten)\b""", RegexOption.IGNORE_CASE), CompoundPoiKind.HARDWARE, "Mitre 10"),
        KeywordRule(Regex("""\bhardware(?:\s+store)?\b""", RegexOption.IGNORE_CASE), CompoundPoiKind.HARDWARE),
        KeywordRule(Regex("""\bhospitals?\b""", RegexOption.IGNORE_CASE), CompoundPoiKind.HOSPITAL)
    )

    /**
     * @param userLat optional GPS latitude passed to the town lookup.
     * @param userLon optional GPS longitude (pair with [userLat]).
     */
    fun parseUtterance(
        utterance: String,
        townResolver: AuTownResolver = AuTownResolver.cachedOrEmpty,
        userLat: Double? = null,
        userLon: Double? = null
    ): CompoundPoiNavQuery? {
        // For example, "Navigate to the nearest Coles, please!" becomes "navigate to the nearest
        // coles please".
        val normalized = normalizeText(utterance)
        val lead = LEAD_IN_REGEX.find(normalized) ?: return null
        val body = lead.groupValues.getOrNull(1)?.trim().orEmpty()
        return parsePoiBody(body, townResolver, userLat, userLon)
    }

    /**
     * Frame path: tries [rawUtterance] with [parseUtterance] first, then the
     * frame's place phrase, then falls back to the frame's concepts.
     *
     * @param userLat optional GPS latitude (pair with [userLon]) — see [parseUtterance].
     * @param userLon optional GPS longitude.
     */
    fun parseFromFrame(
        frame: MeaningFrame,
        rawUtterance: String?,
        townResolver: AuTownResolver = AuTownResolver.cachedOrEmpty,
        userLat: Double? = null,
        userLon: Double? = null
    ): CompoundPoiNavQuery? {
        // A raw utterance that parses on its own wins over anything in the frame.
        if (!rawUtterance.isNullOrBlank()) {
            parseUtterance(rawUtterance, townResolver, userLat, userLon)?.let { return it }
        }
        // A blank or whitespace-only place phrase is treated the same as no place at all.
        val placePhrase = frame.place?.trim()?.takeIf { it.isNotEmpty() }
        if (placePhrase != null) {
            // A place phrase has no lead-in, so it skips LEAD_IN_REGEX and goes straight to
            // parsePoiBody after normalization.
            parsePoiBody(normalizeText(placePhrase), townResolver, userLat, userLon)?.let { return it }
        }
        // The checks run in priority order. DUMP_POINT beats WATER, and FREE with CAMP is tested
        // before CAMP alone, so a frame with both yields FREE_CAMP. ROADSIDE or BREAKDOWN maps to
        // HOSPITAL, and any other set of concepts returns null.
        val kind = when {
            "DUMP_POINT" in frame.concepts.toSet() -> CompoundPoiKind.DUMP_POINT
            "WATER" in frame.concepts.toSet() -> CompoundPoiKind.WATER
            "FREE" in frame.concepts.toSet() && "CAMP" in frame.concepts.toSet() -> CompoundPoiKind.FREE_CAMP
            "REST_AREA" in frame.concepts.toSet() -> CompoundPoiKind.REST_AREA
            "CAMP" in frame.concepts.toSet() -> CompoundPoiKind.CAMP
            "FUEL" in frame.concepts.toSet() -> CompoundPoiKind.FUEL
            "ROADSIDE" in frame.concepts.toSet() || "BREAKDOWN" in frame.concepts.toSet() -> CompoundPoiKind.HOSPITAL
            else -> return null
        }
        // With no place phrase, or a phrase that is only "nearest", "closest" or "nearby", the
        // query is nearest-only. "nearest broome" is not a whole match, so the full phrase goes to
        // the town lookup, marker included.
        val nearestOnly = placePhrase == null || NEAREST_MARKER_REGEX.matches(placePhrase.trim())
        val townMatch = if (!nearestOnly && placePhrase != null) {
            townResolver.lookupBestCoord(placePhrase, userLat, userLon)
        } else null
        // The brand is always null on this path. townQuery prefers the resolver's name and
        // otherwise falls back to the title-cased place phrase with no coordinate.
        return CompoundPoiNavQuery(
            kind = kind,
            brand = null,
            noun = kind.defaultNoun,
            anchorTown = if (nearestOnly) null else townMatch?.first ?: placePhrase?.let { titleCaseWords(it) },
            anchorCoord = townMatch?.second,
            isNearest = nearestOnly
        )
    }

    private fun parsePoiBody(
        normalizedBody: String,
        townResolver: AuTownResolver,
        userLat: Double?,
        userLon: Double?
    ): CompoundPoiNavQuery? {
        var body = normalizedBody
            .replace(TRAILING_POLITE_REGEX, "")
            .trim()
        // If the body held only a polite word, there is nothing to parse.
        if (body.isEmpty()) return null

        // A body that is only a known town name is not a POI request.
        if (!NEAREST_MARKER_REGEX.containsMatchIn(body)) {
            // The marker check stops "nearest broome" from being rejected here; only a bare town
            // name returns null.
            if (townResolver.lookupCoord(body) != null) return null
        }

        // Keyword rules first, then glossary terms that name a POI kind.
        val keywordRule = KEYWORD_RULES.firstOrNull { it.regex.containsMatchIn(body) }
        // The glossary is consulted only when no keyword rule matched. Terms whose poiKind does
        // not map to a CompoundPoiKind are skipped.
        val glossaryPoi = if (keywordRule == null) {
            RvGlossary.cachedOrDefault.matchTerms(body).firstOrNull { poiKindFromString(it.entry.poiKind) != null }
        } else null
        // KEYWORD_RULES is searched in list order and the first hit wins, so "diesel fuel" yields
        // DIESEL and "dump point water" yields DUMP_POINT. If neither source gives a kind, the
        // body is not a POI request.
        val kind = keywordRule?.kind ?: poiKindFromString(glossaryPoi?.entry?.poiKind) ?: return null
        val brand = keywordRule?.brand ?: glossaryPoi?.entry?.brand

        // The marker is checked on the whole body before any words are stripped, because
        // FILLER_TOKENS_REGEX removes the markers later.
        val nearestOnly = NEAREST_MARKER_REGEX.containsMatchIn(body)

        // A keyword rule removes every occurrence of its pattern, while a glossary match removes
        // only its own inclusive range. For example, "nearest coles in broome" becomes "nearest
        // in broome", and filler removal then leaves "broome".
        var remainder = when {
            keywordRule != null -> body.replace(keywordRule.regex, " ")
            glossaryPoi != null ->
                body.substring(0, glossaryPoi.matchedRange.first) + " " +
                    body.substring(glossaryPoi.matchedRange.last + 1)
            else -> body
        }
        remainder = FILLER_TOKENS_REGEX.replace(remainder, " ")
        // Stripping leaves runs of spaces, and collapsing them gives the town lookup single-spaced
        // words.
        remainder = remainder.replace(WHITESPACE_REGEX, " ").trim()
        // A remainder that is only another POI word, as in "diesel fuel", names no town.
        if (KEYWORD_RULES.any { it.regex.matches(remainder) }) remainder = ""

        var townCoord: TownCoord? = null
        // Any words left over are taken as a town. lookupBestCoord returns the resolved name and
        // coordinate, using the optional GPS position. If there is no match, the title-cased
        // remainder is kept with a null coordinate.
        val townQuery: String? = if (remainder.isNotEmpty()) {
            val townMatch = townResolver.lookupBestCoord(remainder, userLat, userLon)
            townCoord = townMatch?.second
            townMatch?.first ?: titleCaseWords(remainder)
        } else null

        // The query is nearest-only either when a marker word was spoken or when no town words
        // remain. So "take me to fuel" searches near the user.
        return CompoundPoiNavQuery(
            kind = kind,
            brand = brand,
            anchorTown = townQuery,
            anchorCoord = townCoord,
            isNearest = nearestOnly || townQuery == null,
            noun = brand ?: kind.defaultNoun
        )
    }

    /**
     * Matching ignores case, so glossary values such as "free_camp" work. A null or unknown value
     * gives null, which makes the glossary term count as no POI.
     */
    private fun poiKindFromString(raw: String?): CompoundPoiKind? =
        when (raw?.uppercase()) {
            "FUEL" -> CompoundPoiKind.FUEL
            "CAMP" -> CompoundPoiKind.CAMP
            "FREE_CAMP" -> CompoundPoiKind.FREE_CAMP
            "DUMP_POINT" -> CompoundPoiKind.DUMP_POINT
            "WATER" -> CompoundPoiKind.WATER
            "SUPERMARKET" -> CompoundPoiKind.SUPERMARKET
            "HARDWARE" -> CompoundPoiKind.HARDWARE
            "HOSPITAL" -> CompoundPoiKind.HOSPITAL
            "REST_AREA" -> CompoundPoiKind.REST_AREA
            "DIESEL" -> CompoundPoiKind.DIESEL
            "EV_CHARGER" -> CompoundPoiKind.EV_CHARGER
            else -> null
        }

    /**
     * Curly apostrophes are straightened before "'s" is dropped, so "Coles’s" becomes "coles".
     * Hyphens become spaces before punctuation is removed, so "mitre-10" matches the "mitre\s*10"
     * rule.
     */
    private fun normalizeText(input: String): String =
        input.trim()
            .lowercase()
            .replace('\u2018', '\'')
            .replace('\u2019', '\'')
            .replace(Regex("""'s\b"""), "")
            .replace('-', ' ')
            .replace(PUNCT_REGEX, " ")
            .replace(WHITESPACE_REGEX, " ")
            .trim()

    /**
     * Only the first character of each word is upper-cased and the rest is left as is. "port
     * hedland" becomes "Port Hedland", and Locale.ROOT keeps the result the same on every device
     * locale.
     */
    private fun titleCaseWords(raw: String): String =
        raw.split(' ')
            .filter { it.isNotEmpty() }
            .joinToString(" ") { word ->
                if (word.isEmpty()) word else word[0].titlecase(Locale.ROOT) + word.substring(1)
            }
}

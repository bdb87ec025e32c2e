/*
 * Resolves spoken query text to terms, concepts and places from a BrainDataSource. Language
 * metadata is cached on the instance, and per-turn lookup results are cached in the BrainTurnCache
 * passed to each call. Call ensureMetadataLoaded before concept or guard checks, because
 * conceptsById and the guard set stay empty until the data source is ready. resolveTerm and
 * resolvePlace follow the same steps: a turn-cache hit, then an exact match scored 1.0 with source
 * 2, then a no-match for short strings, and finally phonetic and trigram candidates ranked by
 * HitchFuzzyScorer.compositeScore. Place ranking adds distance and population bonuses and can
 * widen the candidate set with a box around the user.
 */
package studio.calvaro.hitchnav.core.brain

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The instance holds only language-level metadata; results for a single turn live in the
 * BrainTurnCache, so one index can serve many turns.
 */
class BrainLookupIndex(
    private val dataSource: BrainDataSource,
) {
    // ─────────────────────────────────────────────────────────────────────
    // Cached metadata (refreshed on lang change)
    // ─────────────────────────────────────────────────────────────────────
    @Volatile private var lastLoadedLang: String? = null
    /**
     * The four lists are replaced together in ensureMetadataLoaded and always belong to the last
     * loaded language key, not necessarily to the lang of the current call.
     */
    var cachedUniverses: List<BrainUniverseTrigger> = emptyList()
        private set
    var cachedWrappers: List<BrainWrapper> = emptyList()
        private set
    var cachedRepairs: List<BrainAsrRepair> = emptyList()
        private set
    var cachedControls: List<BrainControl> = emptyList()
        private set
    /**
     * Loaded once, the first time the source is ready, and not reloaded when the language changes;
     * if getAllConcepts returns nothing the map stays empty and the load is retried on the next
     * call.
     */
    @Volatile var conceptsById: Map<String, BrainConcept> = emptyMap()
        private set
    /**
     * The loaded flag below, not emptiness, marks that the guards were fetched, so an empty stored
     * value is not fetched again.
     */
    @Volatile private var conceptPlaceGuards: Set<String> = emptySet()
    @Volatile private var conceptPlaceGuardsLoaded: Boolean = false

    fun isReady(): Boolean = dataSource.isReady()

    fun ensureMetadataLoaded(lang: String) {
        if (conceptsById.isEmpty() && dataSource.isReady()) {
            conceptsById = dataSource.getAllConcepts().associateBy { it.conceptId }
        }
        // Only the primary subtag is used, lowercased: "en-AU" becomes "en", while "" or "-AU"
        // gives a blank key and falls back to "en".
        val langKey = lang.substringBefore('-').lowercase().ifBlank { "en" }
        // While the source is not ready, lastLoadedLang stays unchanged, so the next call retries
        // the load.
        if (lastLoadedLang != langKey && dataSource.isReady()) {
            cachedUniverses = dataSource.getUniverses(langKey)
            cachedWrappers = dataSource.getWrappers(langKey)
            cachedRepairs = dataSource.getAsrRepairs(langKey)
            cachedControls = dataSource.getControls(langKey)
            lastLoadedLang = langKey
        }
        if (!conceptPlaceGuardsLoaded && dataSource.isReady()) {
            // A missing meta value becomes an empty string, which yields an empty guard set; the
            // flag is still set, so guards stay off until a new instance is created.
            val serialized = dataSource.getMetaValue(META_CONCEPT_PLACE_GUARD_TERMS).orEmpty()
            conceptPlaceGuards = serialized.split('\n')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .toSet()
            conceptPlaceGuardsLoaded = true
        }
    }

    /**
     * The term is normalized again before lookup, so callers may pass raw or already-normalized
     * text; this returns false until guards are loaded.
     */
    fun isConceptPlaceGuard(termNorm: String): Boolean {
        if (conceptPlaceGuards.isEmpty()) return false
        return conceptPlaceGuards.contains(HitchPhonetics.normalizeText(termNorm))
    }

    /**
     * Concept-vs-place for bare tokens: when the query is a concept place guard, prefer the
     * concept unless it resolves to a place ranked as a major town.
     */
    fun shouldPreferConceptWithoutPreposition(
        cleanQuery: String,
        userLat: Double?,
        userLon: Double?,
        cache: BrainTurnCache,
    ): Boolean {
        val norm = HitchPhonetics.normalizeText(cleanQuery)
        // The guard set holds whole normalized queries, so only a query that exactly equals a
        // guard term can prefer the concept.
        if (norm.isEmpty() || !conceptPlaceGuards.contains(norm)) return false
        val placeHit = resolvePlace(norm, userLat, userLon, cache)
        // When no place resolves, the concept is preferred.
        val place = placeHit.place ?: return true
        // A place whose popRank is 30 or more wins: popRank 12 returns true (concept), while
        // popRank 45 returns false (place).
        return place.popRank < MAJOR_TOWN_POP_RANK
    }

    fun getConcept(conceptId: String?): BrainConcept? {
        if (conceptId == null) return null
        return conceptsById[conceptId]
    }

    /**
     * Walks the fallback chain from the concept, keeping links in the same hardWallGroup and
     * stepping past the others; for A(g1) to B(g2) to C(g1) the result is [A, C]. The walk ends at
     * a null or unknown fallback id, and the visited set stops it on a cycle.
     */
    fun getHardWallSiblings(conceptId: String): List<BrainConcept> {
        val concept = conceptsById[conceptId] ?: return emptyList()
        val results = mutableListOf(concept)
        var fallbackId = concept.fallbackConceptId
        var fallback = fallbackId?.let { conceptsById[it] }
        val visited = hashSetOf(concept.conceptId)
        while (fallback != null && !visited.contains(fallback.conceptId)) {
            if (fallback.hardWallGroup == concept.hardWallGroup) {
                results.add(fallback)
            }
            visited.add(fallback.conceptId)
            fallbackId = fallback.fallbackConceptId
            fallback = fallbackId?.let { conceptsById[it] }
        }
        return results
    }

    // ─────────────────────────────────────────────────────────────────────
    // Term resolution
    // ─────────────────────────────────────────────────────────────────────

    fun findExactTermCached(lang: String, termNorm: String, cache: BrainTurnCache): BrainTerm? {
        // The key joins lang and term, so the same text cached for two languages stays separate.
        val key = "$lang|$termNorm"
        // containsKey is used so that a cached miss (null) is returned without querying the source
        // again.
        if (cache.exactTerms.containsKey(key)) return cache.exactTerms[key]
        val value = dataSource.findExactTerm(lang, termNorm)
        cache.exactTerms[key] = value
        return value
    }

    fun findExactPlacesCached(nameNorm: String, cache: BrainTurnCache): List<BrainPlace> {
        // An empty result list is stored as well, so repeated misses within a turn reach the
        // source only once.
        val matches = cache.exactPlaces.getOrPut(nameNorm) {
            dataSource.findExactPlaces(nameNorm)
        }
        return matches
    }

    fun resolveTerm(
        cleanQuery: String,
        lang: String,
        cache: BrainTurnCache,
    ): TermLookupHit {
        // A blank query returns an empty hit without caching it.
        if (cleanQuery.isBlank()) return TermLookupHit(null, 0.0, 0)
        // The key uses the query as given, not normalized, so variants that differ only in case or
        // spacing are cached separately.
        val cacheKey = "$lang|$cleanQuery"
        cache.resolvedTerms[cacheKey]?.let { return it }
        
        val exact = findExactTermCached(lang, cleanQuery, cache)
        if (exact != null) {
            val hit = TermLookupHit(exact, 1.0, 2)
            cache.resolvedTerms[cacheKey] = hit
            return hit
        }

        // Queries of three characters or fewer get exact matching only, because fuzzy keys on such
        // short strings would match too loosely.
        if (cleanQuery.length <= 3) {
            val noMatch = TermLookupHit(null, 0.0, 0)
            cache.resolvedTerms[cacheKey] = noMatch
            return noMatch
        }

        val phoneticStrict = HitchPhonetics.phoneticStrict(cleanQuery)
        val phoneticBroad = HitchPhonetics.phoneticBroad(cleanQuery)
        val compactStrict = HitchPhonetics.compactStrict(cleanQuery)
        val compactBroad = HitchPhonetics.compactBroad(cleanQuery)
        val trigrams = HitchPhonetics.trigramsFor(cleanQuery)

        // Keyed by id, so a term found by both searches appears once; the trigram copy overwrites
        // the phonetic one but keeps its original position.
        val candidates = linkedMapOf<Long, BrainTerm>()
        dataSource.findTermsByPhonetic(lang, phoneticStrict, phoneticBroad, compactStrict, compactBroad, 60)
            .forEach { candidates[it.id] = it }
        dataSource.findTermsByTrigrams(lang, trigrams.toList(), 40)
            .forEach { candidates[it.id] = it }

        var bestScore = 0.0
        var bestSource = 0
        var best: BrainTerm? = null

        for (term in candidates.values) {
            var termBonus = 0.0
            // Terms with biasPriority 85 or above get a flat 0.02 added to their context bonus.
            if (term.biasPriority >= 85) termBonus += 0.02
            val score = HitchFuzzyScorer.compositeScore(
                queryNorm = cleanQuery,
                candidateNorm = term.termNorm,
                exactOnly = term.exactOnly,
                queryStrict = phoneticStrict,
                queryBroad = phoneticBroad,
                queryCompactStrict = compactStrict,
                queryCompactBroad = compactBroad,
                queryTrigrams = trigrams,
                candStrict = term.phoneticStrict,
                candBroad = term.phoneticBroad,
                candCompactStrict = term.compactStrict,
                candCompactBroad = term.compactBroad,
                contextBonus = termBonus,
            )
            // The comparison is strict, so on a tie the earlier candidate wins, and a score of 0
            // never selects anything; with no positive score the hit stays (null, 0.0, 0).
            if (score > bestScore) {
                bestScore = score
                best = term
                // Source 3 marks a candidate whose strict phonetic or strict compact key equals
                // the query's key; 4 marks a match by fuzzy score alone.
                bestSource = if (
                    (phoneticStrict.isNotEmpty() && term.phoneticStrict == phoneticStrict) ||
                    (compactStrict.isNotEmpty() && term.compactStrict == compactStrict)
                ) 3 else 4
            }
        }
        val finalHit = TermLookupHit(best, bestScore, bestSource)
        cache.resolvedTerms[cacheKey] = finalHit
        return finalHit
    }

    // ─────────────────────────────────────────────────────────────────────
    // Place resolution (includes tier2 bounded lookups)
    // ─────────────────────────────────────────────────────────────────────

    fun resolvePlace(
        rawPlace: String,
        userLat: Double?,
        userLon: Double?,
        cache: BrainTurnCache,
    ): PlaceLookupHit {
        val norm = HitchPhonetics.normalizeText(rawPlace)
        val letterCount = norm.count { it.isLetter() }
        // Fewer than two letters, or a query that is entirely a stopword, returns a no-match that
        // is not cached.
        if (letterCount < 2 || norm in NON_PLACE_ANCHOR_STOPWORDS) {
            return PlaceLookupHit(null, 0.0, 0)
        }

        cache.resolvedPlaces[norm]?.let { return it }

        val exact = findExactPlacesCached(norm, cache)
        if (exact.isNotEmpty()) {
            // When several places share the exact name, one is chosen by user position and
            // popRank.
            val hit = pickBestPlaceByContext(exact, userLat, userLon)
            val finalHit = PlaceLookupHit(hit, 1.0, 2)
            cache.resolvedPlaces[norm] = finalHit
            return finalHit
        }

        // The length check uses the normalized text, unlike resolveTerm, which uses the raw query.
        if (norm.length <= 3) {
            val noMatch = PlaceLookupHit(null, 0.0, 0)
            cache.resolvedPlaces[norm] = noMatch
            return noMatch
        }

        val phoneticStrict = HitchPhonetics.phoneticStrict(norm)
        val phoneticBroad = HitchPhonetics.phoneticBroad(norm)
        val compactStrict = HitchPhonetics.compactStrict(norm)
        val compactBroad = HitchPhonetics.compactBroad(norm)
        val trigrams = HitchPhonetics.trigramsFor(norm)

        val candidates = linkedMapOf<Long, BrainPlace>()
        dataSource.findPlacesByPhonetic(phoneticStrict, phoneticBroad, compactStrict, compactBroad, 80)
            .forEach { candidates[it.id] = it }
        dataSource.findPlacesByTrigrams(trigrams.toList(), 40)
            .forEach { candidates[it.id] = it }

        // Tier 2 expansion — bounded by user pos
        val hasUserPos = userLat != null && userLon != null &&
            !userLat.isNaN() && !userLon.isNaN() &&
            !userLat.isInfinite() && !userLon.isInfinite()
        // The box is only searched when the fuzzy searches found fewer than 12 candidates.
        if (hasUserPos && candidates.size < 12) {
            // One degree of latitude is about 111 km; a degree of longitude shrinks with cos(lat),
            // clamped so the box stays bounded near the poles.
            val latKm = TIER2_BOX_RADIUS_KM
            // With a 250 km radius, latDeg is about 2.25 degrees; at latitude -34 the cosine is
            // about 0.83, giving lonDeg of about 2.71, and at 80 degrees the cosine of 0.17 is
            // clamped to 0.25, giving 9.0.
            val latDeg = latKm / 111.0
            val lonDeg = latKm / (111.0 * kotlin.math.cos(Math.toRadians(userLat!!)).coerceAtLeast(0.25))
            // The box result is stored once per turn and reused by every later resolvePlace call
            // in that turn, whatever the query or position.
            val bounded = cache.tier2BoxPlaces ?: dataSource.findTier2PlacesInBox(
                minLat = userLat!! - latDeg,
                maxLat = userLat!! + latDeg,
                minLon = userLon!! - lonDeg,
                maxLon = userLon!! + lonDeg,
                limit = 120,
            ).also { cache.tier2BoxPlaces = it }
            // Places from the box never replace a candidate already found by the name searches.
            bounded.forEach { if (!candidates.containsKey(it.id)) candidates[it.id] = it }
        }

        var best: BrainPlace? = null
        var bestScore = 0.0
        var bestSource = 0
        for (place in candidates.values) {
            var contextBonus = 0.0
            if (hasUserPos) {
                // Distance bands add 0.10 within 60 km, 0.06 within 150 km and 0.02 within 350 km;
                // for example, a place 100 km away gets 0.06.
                val dKm = haversineKm(userLat!!, userLon!!, place.lat, place.lon)
                contextBonus += when {
                    dKm <= 60.0 -> 0.10
                    dKm <= 150.0 -> 0.06
                    dKm <= 350.0 -> 0.02
                    else -> 0.0
                }
            }
            // Population adds up to 0.02 scaled by popRank; popRank 50 adds 0.01.
            contextBonus += (place.popRank / 100.0) * 0.02
            
            // Phonetic parity gate applied to contextBonus
            if (norm.isNotEmpty() && place.nameNorm.isNotEmpty()) {
                // When the query and the place name start with a swapped c and k and their strict
                // phonetic keys match, the place gets an extra 0.03.
                val isKToCPair = (norm[0] == 'c' && place.nameNorm[0] == 'k') || (norm[0] == 'k' && place.nameNorm[0] == 'c')
                if (isKToCPair && phoneticStrict.isNotEmpty() && place.phoneticStrict == phoneticStrict) {
                    contextBonus += 0.03 // Minor bonus applied within contextBonus
                }
            }

            val score = HitchFuzzyScorer.compositeScore(
                queryNorm = norm,
                candidateNorm = place.nameNorm,
                exactOnly = false,
                queryStrict = phoneticStrict,
                queryBroad = phoneticBroad,
                queryCompactStrict = compactStrict,
                queryCompactBroad = compactBroad,
                queryTrigrams = trigrams,
                candStrict = place.phoneticStrict,
                candBroad = place.phoneticBroad,
                candCompactStrict = place.compactStrict,
                candCompactBroad = place.compactBroad,
                contextBonus = contextBonus,
            )
            // Ties and zero scores behave as in resolveTerm: the first candidate with the top
            // positive score is kept.
            if (score > bestScore) {
                bestScore = score
                best = place
                bestSource = if (
                    (phoneticStrict.isNotEmpty() && place.phoneticStrict == phoneticStrict) ||
                    (compactStrict.isNotEmpty() && place.compactStrict == compactStrict)
                ) 3 else 4
            }
        }
        val finalHit = PlaceLookupHit(best, bestScore, bestSource)
        cache.resolvedPlaces[norm] = finalHit
        return finalHit
    }

    // With a valid user position, prefers near and larger places; otherwise the highest-ranked one.
    private fun pickBestPlaceByContext(
        matches: List<BrainPlace>,
        userLat: Double?,
        userLon: Double?,
    ): BrainPlace {
        // Callers pass a non-empty list, so the single-item case and maxBy/minBy always have an
        // element.
        if (matches.size == 1) return matches.first()
        if (userLat == null || userLon == null || userLat.isNaN() || userLon.isNaN() ||
            userLat.isInfinite() || userLon.isInfinite()) {
            return matches.maxBy { it.popRank }
        }
        // Lowest value wins: a place 40 km away with popRank 30 scores 25, which beats one 10 km
        // away with popRank 0 (score 10) only if it is lower, so here the nearer place wins.
        return matches.minBy { place ->
            val distance = haversineKm(userLat, userLon, place.lat, place.lon)
            distance - (place.popRank * 0.5)
        }
    }

    companion object {
        /**
         * Meta key whose value lists guard terms, one per line.
         */
        private const val META_CONCEPT_PLACE_GUARD_TERMS = "concept_place_guard_terms"
        /**
         * Threshold used by shouldPreferConceptWithoutPreposition: places at or above this rank
         * beat a guard concept.
         */
        const val MAJOR_TOWN_POP_RANK = 30
        /**
         * Matched against the whole normalized query, so a query of just "pub" is rejected while
         * "pub nearby" is still looked up.
         */
        private val NON_PLACE_ANCHOR_STOPWORDS = setOf(
            "me", "us", "here", "there",
            "nearby", "nearest", "closest", "close", "ahead", "town",
            "now", "please", "thanks", "mate",
            "bakery", "bakers", "bakeries", "bakehouse", "bread", "pie", "pies",
            "supermarket", "supermarkets", "grocery", "groceries", "convenience",
            "chemist", "pharmacy", "pharmacies",
            "doctor", "doctors", "clinic", "gp", "pathology", "radiology",
            "dentist", "dental", "optometrist", "optician", "specsavers", "opsm",
            "butcher", "butchers", "seafood", "fishmonger", "greengrocer", "deli", "delicatessen",
            "hospital", "mechanic", "mechanics", "tyre", "tyres", "tire", "tires",
            "auto parts", "autoparts", "panel beater", "smash repairs",
            "camp", "camps", "camping", "rest area", "caravan park",
            "fuel", "diesel", "petrol", "servo", "bowser",
            "water", "dump", "dump point", "cassette",
            "toilet", "dunny",
            "roadhouse", "pub", "pubs", "tavern", "cafe", "cafes", "coffee",
            "ice cream", "gelato",
            "bottle shop", "bottleshop", "liquor", "winery", "brewery",
            "museum", "lookout",
            "store", "shop",
            "hardware", "bunnings", "mitre 10", "electrical",
            "plumbing", "timber",
            "laundry", "laundromat", "laundrette", "dry cleaner", "dry cleaners",
            "vet", "vets", "veterinary", "police", "post", "post office",
            "bank", "atm", "visitor centre", "visitor center",
        )

        /** Half-width in km of the tier-2 candidate box around the user. */
        const val TIER2_BOX_RADIUS_KM = 250.0

        /**
         * Great-circle distance in km using the haversine formula.
         */
        fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2.0).pow(2.0) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2.0).pow(2.0)
            // The clamp keeps floating-point rounding from pushing a just above 1, which would
            // make asin return NaN.
            val c = 2.0 * asin(sqrt(a.coerceIn(0.0, 1.0)))
            // Mean Earth radius in kilometres.
            val r = 6371.0
            return r * c
        }
    }
}

/*
 * Resolves spoken or model-supplied destinations to Australian town names and coordinates, using
 * an index built from bundled JSON datasets. The companion builds the index once on the IO
 * dispatcher under a mutex. It walks each dataset's text character by character rather than with a
 * JSON parser. It publishes the result through a volatile field and a StateFlow, and can publish a
 * partial resolver after the first dataset. Each instance holds read-only maps: names by lowercase
 * key, coordinates, states, and two indexes for fuzzy lookup. Lookups try an exact name, then the
 * alias table, then phonetic and fuzzy matching, then substring search with a nearest-to-user
 * tie-break.
 */
package studio.calvaro.hitchnav.core.voice

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import studio.calvaro.hitchnav.core.data.MasterAssetLoader
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos

/**
 * Resolves spoken destinations against Australian town names from the bundled data sets.
 *
 * Uses normalized matching plus a local fuzzy pass for common ASR aliases
 * (e.g. "Dolby" → "Dalby").
 */
class AuTownResolver private constructor(
    private val canonicalByLower: Map<String, String>,
    private val coordsByLower: Map<String, TownCoord>,
    private val statesByLower: Map<String, String>,
    /** Phonetic skeleton → town names, for ASR-garbled spellings. */
    private val byPhoneticKey: Map<String, List<String>>,
    /** "first letter + word count" bucket → town names, for length-bounded fuzzy fallback scans. */
    private val byFirstCharAndWords: Map<Pair<Char, Int>, List<String>>,
) {
    /**
     * Counts every indexed name, including names that have no coordinates; coordCount counts only
     * coordinate-backed names, and loadDefault treats coordCount above zero as the sign of a real
     * load.
     */
    val townCount: Int get() = canonicalByLower.size
    val coordCount: Int get() = coordsByLower.size

    /** Every known town with coordinates, labelled with its state where known. */
    fun allTownsWithCoords(): List<Pair<String, TownCoord>> {
        if (coordsByLower.isEmpty()) return emptyList()
        // Each coordinate key also has a canonical entry, because fromTownsWithCoords stores a
        // coordinate only for a name it has just put into canonicalByLower.
        return coordsByLower.mapNotNull { (lower, coord) ->
            val canonical = canonicalByLower[lower] ?: return@mapNotNull null
            formatTownWithState(lower, canonical, coord) to coord
        }
    }

    /**
     * Nearest bundled towns to [lat]/[lon] within [maxRadiusKm], nearest-first,
     * one entry per case-insensitive name.
     */
    fun nearestTownNames(
        lat: Double,
        lon: Double,
        limit: Int = 35,
        maxRadiusKm: Double = 250.0,
    ): List<String> {
        // A NaN or infinite position would make every distance NaN and every comparison false, so
        // it returns nothing instead; a limit of zero or less also returns nothing.
        if (!lat.isFinite() || !lon.isFinite() || coordsByLower.isEmpty() || limit <= 0) {
            return emptyList()
        }
        // Compares squared kilometres so no square root is needed; the default 250 km radius gives
        // a threshold of 62500.
        val thresholdSq = maxRadiusKm * maxRadiusKm
        // Shrinks longitude degrees by the cosine of the query latitude; at latitude -27 the
        // factor is about 0.891, so one degree east is about 99.2 km.
        val lonScale = cos(Math.toRadians(lat))
        // 111.32 km per degree latitude (equirectangular approximation).
        return coordsByLower.entries.asSequence()
            .mapNotNull { (lower, coord) ->
                val canonical = canonicalByLower[lower] ?: return@mapNotNull null
                // Example: a town exactly one degree north of the query point is 111.32 km away,
                // squared 12392, which is inside the default radius.
                val north = (coord.lat - lat) * 111.32
                val east = (coord.lon - lon) * 111.32 * lonScale
                val distanceSq = north * north + east * east
                if (distanceSq <= thresholdSq) canonical to distanceSq else null
            }
            .sortedWith(compareBy({ it.second }, { it.first }))
            .map { it.first }
            .distinctBy { it.lowercase(Locale.ROOT) }
            .take(limit)
            .toList()
    }

    /** Curated coordinate for a town already known to this resolver. */
    fun lookupCoord(townName: String?): TownCoord? {
        // Exact match only, with no alias or fuzzy fallback; a trailing state or postcode is
        // stripped first, and fewer than two letters gives null.
        val cleaned = sanitizePlaceQuery(townName) ?: return null
        return coordsByLower[cleaned.lowercase(Locale.ROOT)]
    }

    /**
     * Best coordinate for a destination, trying exact, alias, fuzzy and text-search matches in turn.
     */
    fun lookupBestCoord(
        query: String?,
        userLat: Double? = null,
        userLon: Double? = null,
    ): Pair<String, TownCoord>? {
        val cleaned = sanitizePlaceQuery(query) ?: return null
        val lower = cleaned.lowercase(Locale.ROOT)
        // An exact key hit returns the index's own spelling of the name, not the caller's casing.
        coordsByLower[lower]?.let { coord ->
            return (canonicalByLower[lower] ?: cleaned) to coord
        }
        // The alias table is keyed by lowercase misheard spellings; for example "dolby" becomes
        // "Dalby", which is returned only if Dalby has coordinates.
        val alias = AU_ASR_TOWN_ALIASES[lower]
        if (alias != null) {
            val aliasLower = alias.lowercase(Locale.ROOT)
            coordsByLower[aliasLower]?.let { coord ->
                return (canonicalByLower[aliasLower] ?: alias) to coord
            }
        }

        // Ground ASR-garbled destinations in curated dataset coordinates where possible.
        if (lower.length >= 4 && canonicalByLower.isNotEmpty()) {
            findBestPhoneticOrFuzzyMatch(lower, userLat, userLon)?.let { canonical ->
                val canonicalLower = canonical.lowercase(Locale.ROOT)
                coordsByLower[canonicalLower]?.let { coord -> return canonical to coord }
            }
        }

        // Multiple towns can share a name: prefer an exact same-name match, a single
        // candidate, or the candidate nearest the user.
        if (lower.length >= 4) {
            // Search results are labels with a state suffix, so each one is stripped before it is
            // compared or returned.
            val matches = searchTownsWithCoords(cleaned, limit = 8)
            matches.firstOrNull { (name, _) ->
                stripStateAndPostcode(name).equals(cleaned, ignoreCase = true)
            }?.let { (name, coord) -> return stripStateAndPostcode(name) to coord }
            // A lone result is accepted even when it only contains the query, such as a prefix or
            // inner substring match.
            if (matches.size == 1) return stripStateAndPostcode(matches[0].first) to matches[0].second
            val sameName = matches.filter { (name, _) ->
                stripStateAndPostcode(name).startsWith(cleaned, ignoreCase = true)
            }
            if (sameName.size == 1) return stripStateAndPostcode(sameName[0].first) to sameName[0].second
            // Several prefix matches can only be settled by a finite user position; without one,
            // the method ends at the final null.
            if (sameName.size > 1 && userLat != null && userLon != null &&
                userLat.isFinite() && userLon.isFinite()
            ) {
                // Distances stay in squared degrees with longitude scaled at the user's latitude,
                // which is enough because only the order of the candidates matters.
                val cosLat = cos(Math.toRadians(userLat))
                val nearest = sameName.minByOrNull { (_, coord) ->
                    val dLat = coord.lat - userLat
                    val dLon = (coord.lon - userLon) * cosLat
                    dLat * dLat + dLon * dLon
                }
                if (nearest != null) return stripStateAndPostcode(nearest.first) to nearest.second
            }
        }
        return null
    }

    /**
     * Resolve a destination to a known town name, or null when no known town matches.
     *
     * [userLat]/[userLon] (when known) disambiguate duplicate town names by picking the
     * nearest candidate.
     */
    fun lookupKnownTownName(query: String?, userLat: Double? = null, userLon: Double? = null): String? {
        // Coordinate-backed matching always runs first, and its canonical name is returned when
        // found.
        lookupBestCoord(query, userLat, userLon)?.let { (name, _) -> return name }
        // With coordinates loaded, only coordinate-backed matches count.
        if (coordsByLower.isNotEmpty()) return null
        val cleaned = sanitizePlaceQuery(query) ?: return null
        val lower = cleaned.lowercase(Locale.ROOT)
        canonicalByLower[lower]?.let { return it }
        val alias = AU_ASR_TOWN_ALIASES[lower]
        if (alias != null) {
            val aliasLower = alias.lowercase(Locale.ROOT)
            canonicalByLower[aliasLower]?.let { return it }
        }
        if (lower.length >= 4 && canonicalByLower.isNotEmpty()) {
            // The fuzzy result is returned directly here, including null, so nothing after this
            // point is tried.
            return findBestPhoneticOrFuzzyMatch(lower, userLat, userLon)
        }
        return null
    }

    /**
     * Towns with coordinates whose name equals, starts with or contains [query], in that order.
     */
    fun searchTownsWithCoords(query: String, limit: Int = 8): List<Pair<String, TownCoord>> {
        // Sanitising happens before the empty-map check, so a blank or one-letter query returns
        // empty either way.
        val cleaned = sanitizePlaceQuery(query) ?: return emptyList()
        val q = cleaned.lowercase(Locale.ROOT)
        if (coordsByLower.isEmpty()) return emptyList()
        val exact = ArrayList<Pair<String, TownCoord>>()
        val prefix = ArrayList<Pair<String, TownCoord>>()
        val contains = ArrayList<Pair<String, TownCoord>>()
        // coordsByLower is a HashMap with no useful order, so each bucket is sorted by label below
        // to make results repeatable.
        coordsByLower.forEach { (lower, coord) ->
            val canonical = canonicalByLower[lower] ?: return@forEach
            val label = formatTownWithState(lower, canonical, coord)
            when {
                // The when stops at its first true branch, so each town lands in exactly one
                // bucket.
                lower == q -> exact.add(label to coord)
                lower.startsWith(q) -> prefix.add(label to coord)
                lower.contains(q) -> contains.add(label to coord)
            }
        }
        // Buckets are joined before the limit is applied. Exact hits come first, then prefixes,
        // then inner matches; for example, "dal" ranks "Dalby" ahead of a town that only contains
        // "dal" later in its name.
        return (exact.sortedBy { it.first } + prefix.sortedBy { it.first } + contains.sortedBy { it.first })
            .take(limit)
    }

    private fun formatTownWithState(lower: String, canonical: String, coord: TownCoord): String {
        // A state read from the datasets wins; a missing or blank one falls back to the coordinate
        // rules in stateForCoord.
        val state = statesByLower[lower]?.takeIf { it.isNotBlank() }
            ?: stateForCoord(coord.lat, coord.lon)
        return if (state.isNotBlank()) "$canonical, $state" else canonical
    }

    /**
     * Resolve a tool/model destination value to a location name.
     *
     * When the model returns a fragment that is not present in the utterance, resolve from the raw
     * user phrase instead.
     *
     * [userLat]/[userLon] (when known) break ties between fuzzy matches.
     *
     * [isDestination]: a value matching [NUMBERED_STREET_REGEX] is kept verbatim.
     */
    fun resolveLocation(
        modelValue: String?,
        rawUtterance: String?,
        isDestination: Boolean = false,
        userLat: Double? = null,
        userLon: Double? = null,
    ): String? {
        // Uses cleanEdge rather than sanitizePlaceQuery, so a state or postcode suffix on the
        // model value is kept here.
        val cleaned = cleanEdge(modelValue) ?: return null
        // A destination that looks like a numbered street address skips grounding and town
        // matching entirely.
        if (isDestination && NUMBERED_STREET_REGEX.containsMatchIn(cleaned)) return cleaned
        val candidate = selectGroundedCandidate(cleaned, rawUtterance) ?: return null
        val lower = candidate.lowercase(Locale.ROOT)
        canonicalByLower[lower]?.let { return it }
        val alias = AU_ASR_TOWN_ALIASES[lower]
        if (alias != null) {
            val aliasLower = alias.lowercase(Locale.ROOT)
            // Unlike lookupBestCoord, an alias is returned even when the aliased town is not in
            // the index.
            return canonicalByLower[aliasLower] ?: alias
        }
        if (lower.length >= 4 && canonicalByLower.isNotEmpty()) {
            findBestPhoneticOrFuzzyMatch(lower, userLat, userLon)?.let { return it }
        }
        // Falls back to the grounded candidate itself, so the result may not be a known town.
        return candidate
    }

    private fun selectGroundedCandidate(modelValue: String, rawUtterance: String?): String? {
        val raw = rawUtterance?.trim().orEmpty()
        // With no utterance to check against, the model value is trusted as it is.
        if (raw.isBlank()) return modelValue
        if (isGroundedInUtterance(modelValue, raw)) return modelValue
        // When the model value is not found in the utterance, the place phrase is taken from the
        // utterance; if none can be extracted, the model value is kept.
        return extractSpokenLocationFromUtterance(raw) ?: modelValue
    }

    private fun isGroundedInUtterance(modelValue: String, utterance: String): Boolean {
        val modelWords = tokenizeWords(modelValue)
        val utteranceWords = tokenizeWords(utterance)
        // An empty word list on either side counts as grounded, so punctuation-only input is not
        // replaced.
        if (modelWords.isEmpty() || utteranceWords.isEmpty()) return true
        val modelPhrase = modelWords.joinToString(" ")
        // This is a substring check on the joined words, so a model value of "dal" counts as
        // grounded in "near dalby".
        if (utteranceWords.joinToString(" ").contains(modelPhrase)) return true
        if (modelWords.size <= utteranceWords.size) {
            // Slides a window with the same word count as the model phrase across the utterance
            // and allows a small edit distance for transcription noise.
            for (i in 0..(utteranceWords.size - modelWords.size)) {
                val window = utteranceWords.subList(i, i + modelWords.size).joinToString(" ")
                // Example: "dalby" has five letters, so tolerance is 1 and "dolby" in the
                // utterance (distance 1) grounds it; "toowoomba" has nine, so tolerance is 2.
                val tolerance = if (modelPhrase.length >= 6) 2 else 1
                if (levenshtein(modelPhrase, window) <= tolerance) return true
            }
        }
        return false
    }

    private fun extractSpokenLocationFromUtterance(utterance: String): String? {
        // The span pattern is anchored to the end of the utterance, so the captured place runs
        // from the earliest matching preposition to the end.
        val match = PREPOSITION_SPAN_REGEX.findAll(utterance).firstOrNull() ?: return null
        var span = match.groupValues[1].trim()
        // Example: "drive to Roma with good signal" captures "Roma with good signal", and the
        // trailing clause removal leaves "Roma".
        span = TRAILING_CLAUSE_REGEX.replace(span, "").trim()
        // Only one trailing filler word can be removed, because the filler pattern is anchored to
        // the end; "fuel near Dalby please" gives "Dalby".
        span = TRAILING_FILLER_REGEX.replace(span, "").trim()
        val cleaned = cleanEdge(span) ?: return null
        val words = cleaned.split(MULTI_SPACE_REGEX)
        // Spans longer than four words are rejected rather than passed on as a place name.
        if (words.isEmpty() || words.size > 4) return null
        return cleaned
    }

    private fun findBestPhoneticOrFuzzyMatch(
        lower: String,
        userLat: Double?,
        userLon: Double?,
    ): String? {
        // Repeats the callers' length guard so that lower[0] below is always safe.
        if (lower.length < 4) return null
        // Uses the same split as the index buckets, so the word count here agrees with the
        // byFirstCharAndWords keys.
        val words = lower.split(*charArrayOf()).size
        val inputSkeleton = phoneticSkeleton(lower)
        // Names of six or more characters allow two edits, shorter ones allow one; the same bound
        // limits both length difference and edit distance in every pass.
        val syllableTolerance = if (lower.length >= 6) 2 else 1

        var best: String? = null
        var bestScore = Int.MAX_VALUE
        var bestDistanceSq = Double.POSITIVE_INFINITY
        // A lower score always wins. On an equal score the nearer town wins, and because the
        // comparison is strict, the first town seen keeps its place when neither distance is
        // known.
        fun consider(canonical: String, score: Int) {
            // Ties in name score go to the town nearest the user.
            val distanceSq = distanceSquaredToUser(canonical.lowercase(Locale.ROOT), userLat, userLon)
            if (score < bestScore || (score == bestScore && distanceSq < bestDistanceSq)) {
                bestScore = score
                bestDistanceSq = distanceSq
                best = canonical
            }
        }

        // Primary: towns sharing the input's phonetic skeleton.
        byPhoneticKey[inputSkeleton]
            ?.forEach { town ->
                val townLower = town.lowercase(Locale.ROOT)
                // Candidates must have the same word count as the query, so a one-word input
                // cannot match a two-word town in this pass.
                if (townLower.split(*charArrayOf()).size != words) return@forEach
                // The length check is cheap and runs before the quadratic edit distance.
                if (abs(townLower.length - lower.length) > syllableTolerance) return@forEach
                val lev = levenshtein(lower, townLower)
                if (lev > syllableTolerance) return@forEach
                val firstLetterBonus = if (townLower[0] == lower[0]) 0 else 1
                // The edit distance is weighted by 20, so the first-letter penalty of 1 only
                // breaks ties. Example: "dolby" and "dalby" share the skeleton "tlp" and differ by
                // one edit, so the score is 20.
                consider(town, lev * 20 + firstLetterBonus)
            }

        // Any phonetic hit ends the search; the slower passes run only when this one finds
        // nothing.
        best?.let { return it }

        // Secondary: narrowed fuzzy scan over towns with the same first letter (c and k
        // are tried both ways) and the same word count.
        val firsts = when (val first = lower[0]) {
            'c' -> listOf('c', 'k')
            'k' -> listOf('k', 'c')
            else -> listOf(first)
        }
        // The bucket joins every town for each first letter tried, all with the query's word
        // count.
        val bucket = firsts.flatMap { first ->
            byFirstCharAndWords[first to words].orEmpty()
        }
        if (bucket.isNotEmpty()) {
            bucket.forEach { town ->
                val townLower = town.lowercase(Locale.ROOT)
                if (abs(townLower.length - lower.length) > syllableTolerance) return@forEach
                val lev = levenshtein(lower, townLower)
                if (lev > syllableTolerance) return@forEach
                // The score adds the edit distance times 20, the skeleton distance times 4 and the
                // length difference; for example, 2 edits, a skeleton distance of 1 and a length
                // gap of 1 score 40 + 4 + 1 = 45.
                consider(town, lev * 20 + (levenshtein(inputSkeleton, phoneticSkeleton(townLower)) shl 2) + abs(townLower.length - lower.length))
            }

            // A bucket hit returns here; an empty bucket or a bucket with no close match falls
            // through to the full scan.
            best?.let { return it }
        }

        // Last resort: near-miss across the whole index with the same length tolerance,
        // scored by phonetic skeleton similarity too.
        canonicalByLower.forEach { (townLower, canonical) ->
            if (townLower.split(*charArrayOf()).size != words) return@forEach
            if (abs(townLower.length - lower.length) > syllableTolerance) return@forEach
            val lev = levenshtein(lower, townLower)
            if (lev > syllableTolerance) return@forEach
            val skeletonPenalty = levenshtein(inputSkeleton, phoneticSkeleton(townLower)) shl 2
            consider(canonical, lev * 20 + skeletonPenalty + abs(townLower.length - lower.length))
        }
        // Null when no name is within the edit tolerance in any pass.
        return best
    }

    /** Squared planar distance to the user, for duplicate-name tie-breaks. Infinity when unknown. */
    private fun distanceSquaredToUser(
        townLower: String,
        userLat: Double?,
        userLon: Double?,
    ): Double {
        // An unknown user position or a town without coordinates gives infinity, so such a town
        // never wins a tie against one with a known distance.
        if (userLat == null || userLon == null) return Double.POSITIVE_INFINITY
        val coord = coordsByLower[townLower] ?: return Double.POSITIVE_INFINITY
        val dLat = coord.lat - userLat
        // Scales longitude by the cosine of the mean latitude of the two points; the value stays
        // in squared degrees, which is enough for ordering.
        val dLon = (coord.lon - userLon) * cos(Math.toRadians((coord.lat + userLat) * 0.5))
        return dLat * dLat + dLon * dLon
    }

    companion object {
        /**
         * Holds no data, so both counts are zero and loadDefault treats it as not loaded.
         */
        val EMPTY = AuTownResolver(
            emptyMap(), emptyMap(), emptyMap(),
            emptyMap(), emptyMap(),
        )

        /** Latest loaded resolver. */
        @Volatile
        private var cachedInstance: AuTownResolver = EMPTY

        /**
         * Set only after a complete load that produced coordinates; publishing the partial
         * resolver leaves it false, so later callers still enter the lock and finish the load.
         */
        @Volatile private var isFullyLoaded = false

        /**
         * Becomes true once any resolver with coordinates is published, whether partial or full;
         * nothing shown sets it back to false.
         */
        private val _loadedState = MutableStateFlow(false)
        val loadedState = _loadedState.asStateFlow()

        /**
         * Serialises loads so that concurrent callers wait for one build and then take it through
         * the double-check inside the lock.
         */
        private val loadMutex = Mutex()

        /** Non-blocking read of the latest loaded resolver. */
        val cachedOrEmpty: AuTownResolver get() = cachedInstance

        /**
         * Loads town names, states and coordinates from the bundled seed datasets and the
         * pronunciation list on [Dispatchers.IO], and caches the result.
         */
        suspend fun loadDefault(context: Context? = null): AuTownResolver {
            // Lock-free fast path for the common case after a complete load.
            if (isFullyLoaded && cachedInstance.coordCount > 0) {
                if (!_loadedState.value) _loadedState.value = true
                return cachedInstance
            }

            return loadMutex.withLock {
                // Checked again inside the lock, because another caller may have finished loading
                // while this one waited.
                if (isFullyLoaded && cachedInstance.coordCount > 0) {
                    if (!_loadedState.value) _loadedState.value = true
                    return@withLock cachedInstance
                }

                val instance = withContext(Dispatchers.IO) {
                    // Use HashMaps for fast deduplication and town/coordinate storage
                    val townsMap = LinkedHashMap<String, TownCoord?>(6000)
                    val statesMap = HashMap<String, String>(6000)

                    // Load towns from the bundled seed datasets first; the first one is
                    // published early as a partial resolver.
                    for (resource in SEED_DATASETS.withIndex()) {
                        val (index, dataset) = resource
                        val (externalAssetName, bundledAssetName) = dataset
                        val raw = MasterAssetLoader.readJsonText(
                            context, externalAssetName, bundledAssetName, "AuTownResolver",
                        ) ?: continue
                        extractTownsAndCoordsFast(raw, townsMap, statesMap)
                        // Published early only after the first dataset, and only if no resolver
                        // with coordinates is cached yet, so a later partial build cannot replace
                        // a better one.
                        if (index == 0 && townsMap.isNotEmpty() && cachedInstance.coordCount == 0) {
                            fromTownsWithCoords(townsMap, statesMap).let { partialResolver ->
                                if (partialResolver.coordCount > 0) {
                                    cachedInstance = partialResolver
                                    _loadedState.value = true
                                }
                            }
                        }
                    }

                    // Pronunciation keys add names only, without coordinates.
                    val raw = MasterAssetLoader.readJsonText(
                        context,
                        "au_pronunciations.json",
                        "au_pronunciations.json",
                        "AuTownResolver",
                    ) ?: MasterAssetLoader.readJsonText(
                        context,
                        "ai/pronunciations.json",
                        "ai/pronunciations.json",
                        "AuTownResolver",
                    )
                    raw?.let { text ->
                        for (match in PRONUNCIATION_KEY_REGEX.findAll(text)) {
                            val name = cleanEdge(match.groupValues[1]) ?: continue
                            val lowerName = name.lowercase(Locale.ROOT)
                            // Names that are street suffixes or contain a hyphen are not added as
                            // towns.
                            if (lowerName in STREET_SUFFIXES || '-' in lowerName) continue
                            // Capitalise every word of the name.
                            val canonical = name.split(*charArrayOf())
                                .joinToString(" ") { word ->
                                    word.replaceFirstChar { c -> c.titlecase(Locale.ROOT) }
                                }
                            // putIfAbsent never overwrites an existing entry, so a name already
                            // read from a dataset keeps its coordinates.
                            townsMap.putIfAbsent(canonical, null)
                        }
                    }

                    fromTownsWithCoords(townsMap, statesMap)
                }

                // An empty build leaves the previous cache and state in place, but the empty
                // instance is still returned to this caller.
                if (instance.townCount > 0) {
                    cachedInstance = instance
                    // A names-only build is cached but not marked complete, so the next call tries
                    // the load again.
                    isFullyLoaded = instance.coordCount > 0
                    _loadedState.value = true
                }
                instance
            }
        }

        /**
         * Tracks whether the scan is inside a string so that braces inside strings are ignored,
         * and hands each outermost object's character range to the field parser. An opening square
         * bracket does not add to the depth, so objects directly inside a top-level array are
         * depth one.
         */
        private fun extractTownsAndCoordsFast(
            raw: String,
            out: MutableMap<String, TownCoord?>,
            statesByLower: MutableMap<String, String>,
        ) {
            var index = 0
            var inString = false
            var escape = false
            var depth = 0
            var objectStart = -1

            while (index < raw.length) {
                val c = raw[index]

                if (inString) {
                    if (escape) {
                        escape = false
                    } else if (c == '\\') {
                        // A backslash marks the next character as escaped, so an escaped quote
                        // does not end the string.
                        escape = true
                    } else if (c == '"') {
                        inString = false
                    }
                    index++
                    continue
                }

                when (c) {
                    '"' -> inString = true
                    '{' -> {
                        depth++
                        if (depth == 1) {
                            objectStart = index
                        }
                    }
                    '}' -> {
                        // Only an outermost object is parsed, over its full range, which includes
                        // any nested objects.
                        if (depth == 1 && objectStart >= 0) {
                            parseObjectFieldsFast(raw, objectStart, index, out, statesByLower)
                            objectStart = -1
                        }
                        // Stops the depth from going below zero on a stray closing brace.
                        if (depth > 0) depth--
                    }
                }
                index++
            }
        }

        private fun parseObjectFieldsFast(
            raw: String,
            start: Int,
            end: Int,
            out: MutableMap<String, TownCoord?>,
            statesByLower: MutableMap<String, String>,
        ) {
            // A town field is preferred over a suburb field; an object with neither is skipped.
            val town = extractJsonStringField(raw, start, end, "\"town\"")
                ?: extractJsonStringField(raw, start, end, "\"suburb\"")
                ?: return
            val canonical = cleanEdge(town) ?: return
            val lower = canonical.lowercase(Locale.ROOT)
            // The first state seen for a name wins; later records cannot change it.
            if (!statesByLower.containsKey(lower)) {
                val state = normalizeAuState(
                    extractJsonStringField(raw, start, end, "\"state\""),
                )
                if (state.isNotEmpty()) statesByLower[lower] = state
            }
            // Coordinates are parsed only when the name is absent or has none yet, so a name that
            // already has coordinates is not parsed again.
            if (out[canonical] == null) {
                var lat = extractJsonDoubleField(raw, start, end, "\"lat\"")
                    ?: extractJsonDoubleField(raw, start, end, "\"latitude\"")
                var lon = extractJsonDoubleField(raw, start, end, "\"lon\"")
                    ?: extractJsonDoubleField(raw, start, end, "\"longitude\"")
                // Zero latitude or longitude counts as missing and triggers the fallback below.
                if (lat == null || lon == null || lat == 0.0 || lon == 0.0) {
                    // Fallback: a "lat,lon" pair written right after a three-character marker.
                    var locationIndex = raw.indexOf("", start)
                    if (locationIndex in start until end) {
                        locationIndex += 3
                        val commaIndex = raw.indexOf(',', locationIndex)
                        if (commaIndex in (locationIndex + 1) until end) {
                            val secondStart = commaIndex + 1
                            val closingQuote = raw.indexOf('"', secondStart).takeIf {
                                it in (commaIndex + 2)..end
                            } ?: end
                            val parsedLat = raw.substring(locationIndex, commaIndex)
                                .toDoubleOrNull()
                            val parsedLon = raw.substring(secondStart, closingQuote)
                                .toDoubleOrNull()
                            // Both halves must parse and be nonzero; otherwise lat and lon keep
                            // the values found earlier.
                            if (parsedLat != null && parsedLon != null &&
                                parsedLat != 0.0 && parsedLon != 0.0
                            ) {
                                lat = parsedLat
                                lon = parsedLon
                            }
                        }
                    }
                }
                // The zero check is repeated because values from the named fields may still be
                // zero here.
                val coord = if (lat != null && lon != null && lat != 0.0 && lon != 0.0) {
                    TownCoord(lat, lon)
                } else {
                    null
                }
                // A coordinate-bearing duplicate may appear later in the same file. Keep the
                // name without coordinates, but upgrade it if coordinates appear.
                if (coord != null || !out.containsKey(canonical)) out[canonical] = coord
            }
        }

        private fun extractJsonStringField(
            raw: String,
            start: Int,
            end: Int,
            keyToken: String,
        ): String? {
            // Searches for the key only inside the object's range; a nested object's key can match
            // first, because the range includes nested objects.
            var keyIndex = raw.indexOf(keyToken, start)
            while (keyIndex in start until end) {
                var index = keyIndex + keyToken.length
                while (index < end && raw[index] <= ' ') index++
                if (index >= end || raw[index] != ':') {
                    keyIndex = raw.indexOf(keyToken, keyIndex + keyToken.length)
                    continue
                }
                index++
                while (index < end && raw[index] <= ' ') index++
                if (index >= end || raw[index] != '"') return null
                index++
                val valueStart = index
                while (index < end) {
                    when (raw[index]) {
                        '\\' -> index += 2
                        '"' -> return raw.substring(valueStart, index).takeIf { valueStart < index }
                        else -> index++
                    }
                }
                return null
            }
            return null
        }

        private fun extractJsonDoubleField(
            raw: String,
            start: Int,
            end: Int,
            keyToken: String,
        ): Double? {
            var keyIndex = raw.indexOf(keyToken, start)
            while (keyIndex in start until end) {
                var index = keyIndex + keyToken.length
                while (index < end && raw[index] <= ' ') index++
                if (index >= end || raw[index] != ':') {
                    keyIndex = raw.indexOf(keyToken, keyIndex + keyToken.length)
                    continue
                }
                index++
                while (index < end && raw[index] <= ' ') index++
                val valueStart = index
                while (index < end && (
                    raw[index] in '0'..'9' ||
                        raw[index] == '-' ||
                        raw[index] == '.' ||
                        raw[index] == '+' ||
                        raw[index] == 'e' ||
                        raw[index] == 'E'
                    )) {
                    index++
                }
                return raw.substring(valueStart, index).takeIf { valueStart < index }?.toDoubleOrNull()
            }
            return null
        }

        private const val SEED_FUEL_ASSET = "australian_fuel_stations.json"
        private const val SEED_FUEL_COMPRESSED_ASSET = "australian_fuel_stations.json.gz"
        private const val SEED_SLEEP_ASSET = "australian_sleep_spots.json"
        private const val SEED_SLEEP_COMPRESSED_ASSET = "australian_sleep_spots.json.gz"
        private const val SEED_DUMP_ASSET = "australian_dump_water_points.json"
        private const val SEED_DUMP_COMPRESSED_ASSET = "australian_dump_water_points.json.gz"

        /**
         * Each pair passes the plain name as the external asset and the compressed name as the
         * bundled asset; the first pair is the dataset published early.
         */
        private val SEED_DATASETS = listOf(
            SEED_FUEL_ASSET to SEED_FUEL_COMPRESSED_ASSET,
            SEED_SLEEP_ASSET to SEED_SLEEP_COMPRESSED_ASSET,
            SEED_DUMP_ASSET to SEED_DUMP_COMPRESSED_ASSET,
        )

        /**
         * Builds a names-only resolver, so coordinate lookups find nothing and lookupKnownTownName
         * uses its name-only path.
         */
        fun fromTownNames(names: Iterable<String>): AuTownResolver =
            fromTownsWithCoords(names.associateWith { null })

        fun fromTownsWithCoords(
            towns: Map<String, TownCoord?>,
            statesByTownLower: Map<String, String> = emptyMap(),
        ): AuTownResolver {
            val canonicalByLower = LinkedHashMap<String, String>()
            val coordsByLower = HashMap<String, TownCoord>()
            val statesByLower = HashMap<String, String>()

            // Spellings that differ only in case collapse to one lowercase key; the first
            // spelling, first coordinate and first state seen are kept.
            towns.forEach { (raw, coord) ->
                val name = cleanEdge(raw) ?: return@forEach
                val lower = name.lowercase(Locale.ROOT)
                if (lower in STREET_SUFFIXES) return@forEach
                // Names shorter than two characters are skipped.
                if (lower.length < 2) return@forEach
                canonicalByLower.putIfAbsent(lower, name)
                if (coord != null && !coordsByLower.containsKey(lower)) {
                    coordsByLower[lower] = coord
                }
                statesByTownLower[lower]?.takeIf { it.isNotBlank() }?.let { state ->
                    if (!statesByLower.containsKey(lower)) statesByLower[lower] = state
                }
            }

            // Index by phonetic skeleton and by (first letter, word count) so ASR corrections
            // avoid a scan over every town on each miss.
            val byPhoneticKey = HashMap<String, MutableList<String>>()
            val byFirstCharAndWords = HashMap<Pair<Char, Int>, MutableList<String>>()
            canonicalByLower.forEach { (lower, canonical) ->
                val skeleton = phoneticSkeleton(lower)
                // A name made only of vowels, y, h and w has an empty skeleton and is left out of
                // the phonetic index.
                if (skeleton.isNotEmpty()) {
                    byPhoneticKey.getOrPut(skeleton) { ArrayList(2) }.add(canonical)
                }
                // Keyed by the first character of the lowercase name and the same split count the
                // fuzzy matcher uses.
                val bucketKey = lower[0] to lower.split(*charArrayOf()).size
                byFirstCharAndWords.getOrPut(bucketKey) { ArrayList(4) }.add(canonical)
            }

            return AuTownResolver(
                canonicalByLower, coordsByLower, statesByLower,
                byPhoneticKey, byFirstCharAndWords,
            )
        }

        /**
         * Map a coordinate to an Australian state when the town index omits `state`.
         * Coarse bounding rules only.
         */
        internal fun stateForCoord(lat: Double, lon: Double): String =
            when {
                // Rules are checked in order and the first match wins, so the small ACT box is
                // tested before the broad longitude cuts.
                !lat.isFinite() || !lon.isFinite() -> ""
                lat < -39.0 -> ""
                // Canberra ACT box.
                lat in -35.95..-35.1 && lon in 148.75..149.4 -> "ACT"
                lon < 129.0 -> ""
                lat > -26.0 && lon < 138.0 -> ""
                lon < 141.0 && lat <= -26.0 -> ""
                lat >= -29.0 && lon >= 138.0 -> ""
                lat < -34.0 && lon >= 141.0 -> ""
                else -> ""
            }

        /**
         * Matching is case-insensitive after trimming, accepts an abbreviation or a full name, and
         * sends null to the else branch.
         */
        private fun normalizeAuState(raw: String?): String =
            when (raw?.trim()?.uppercase(Locale.ROOT).orEmpty()) {
                "SA", "SOUTH AUSTRALIA" -> ""
                "NT", "NORTHERN TERRITORY" -> ""
                "WA", "WESTERN AUSTRALIA" -> ""
                "ACT", "AUSTRALIAN CAPITAL TERRITORY" -> "ACT"
                "NSW", "NEW SOUTH WALES" -> ""
                "QLD", "QUEENSLAND" -> ""
                "TAS", "TASMANIA" -> ""
                "VIC", "VICTORIA" -> ""
                else -> ""
            }

        /** Drop vowels/y/h/w, merge similar consonants and collapse repeats so near-homophones collide. */
        internal fun phoneticSkeleton(input: String): String {
            val sb = StringBuilder(input.length)
            var last = '\u0000'
            // Example: "Mundubbera" keeps m, n, d→t, b→p (the second b merges into it) and r,
            // giving "mntpr"; the alias spelling "mundubera" gives the same key. Repeats merge
            // even across dropped vowels, and spaces and other non a–z characters are dropped.
            input.lowercase(Locale.ROOT).forEach { c ->
                if (c in "aeiouyhw") return@forEach
                val mapped = when (c) {
                    'b', 'p' -> 'p'
                    'd', 't' -> 't'
                    'g', 'k', 'q' -> 'k'
                    'c' -> 'k'
                    'f', 'v' -> 'f'
                    's', 'z' -> 's'
                    'j' -> 'g'
                    else -> if (c in 'a'..'z') c else return@forEach
                }
                if (mapped != last) {
                    sb.append(mapped)
                    last = mapped
                }
            }
            return sb.toString()
        }

        /** Two-row Levenshtein edit distance; town names are short so this is cheap. */
        internal fun levenshtein(a: String, b: String): Int {
            if (a == b) return 0
            if (a.isEmpty()) return b.length
            if (b.isEmpty()) return a.length
            // Keeps only two rows, so memory grows with the length of b. Example: "long reach" and
            // "longreach" differ by one deletion, a distance of 1.
            var prev = IntArray(b.length + 1) { it }
            var curr = IntArray(b.length + 1)
            for (i in a.indices) {
                curr[0] = i + 1
                for (j in b.indices) {
                    val cost = if (a[i] == b[j]) 0 else 1
                    curr[j + 1] = minOf(
                        curr[j] + 1,
                        prev[j + 1] + 1,
                        prev[j] + cost,
                    )
                }
                val swap = prev
                prev = curr
                curr = swap
            }
            return prev[b.length]
        }

        private fun stripStateAndPostcode(input: String): String =
            STATE_POSTCODE_SUFFIX_REGEX.replace(input.trim(), "").trim().trim(',')

        /** Lowercased words of [text], punctuation removed. */
        private fun tokenizeWords(text: String): List<String> =
            NON_WORD_REGEX.replace(text.lowercase(Locale.ROOT), " ").trim()
                .split(MULTI_SPACE_REGEX)
                .filter { it.isNotEmpty() }

        /** Trims edge characters and collapses whitespace; null unless at least two letters remain. */
        private fun cleanEdge(raw: String?): String? {
            val cleaned = raw?.trim()?.trim(*EDGE_CHARS)?.let { MULTI_SPACE_REGEX.replace(it, " ") }
                ?: return null
            // The literal text null, in any letter case, is treated as having no value.
            if (cleaned.equals("null", ignoreCase = true)) return null
            return cleaned.takeIf { it.count { c -> c.isLetter() } >= 2 }
        }

        internal fun sanitizePlaceQuery(raw: String?): String? {
            val cleaned = cleanEdge(raw) ?: return null
            // Letters are counted again after stripping, because removing a suffix can leave fewer
            // than two.
            val stripped = stripStateAndPostcode(cleaned).trim(*EDGE_CHARS).trim()
            return stripped.takeIf { it.count { c -> c.isLetter() } >= 2 }
        }

        private val STATE_POSTCODE_SUFFIX_REGEX =
            Regex("", RegexOption.IGNORE_CASE)

        private val NUMBERED_STREET_REGEX =
            Regex("")

        private val PREPOSITION_SPAN_REGEX = Regex(
            """\b(?:in|near|around|at|to|towards?|from|for|via|past)\s+([A-Za-z][A-Za-z'\-\s]{1,45})$""",
            RegexOption.IGNORE_CASE,
        )

        private val TRAILING_CLAUSE_REGEX = Regex(
            """\s+(?:with|that|where|which|for|on|and)\b.*$""",
            RegexOption.IGNORE_CASE,
        )

        private val TRAILING_FILLER_REGEX = Regex(
            """\s+(?:please|thanks|thank you|mate|coverage|reception|signal|fuel|diesel|unleaded|petrol|camp|camps|stations?)$""",
            RegexOption.IGNORE_CASE,
        )

        private val MULTI_SPACE_REGEX = Regex("")
        private val NON_WORD_REGEX = Regex("")

        private val EDGE_CHARS = charArrayOf()

        private val STREET_SUFFIXES = setOf(
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
        )

        // Common ASR mis-transcriptions of regional town names, mapped to the town index spelling.
        private val AU_ASR_TOWN_ALIASES =
            mapOf(
                "dolby" to "Dalby",
                "cogan" to "Kogan",
                "chinchila" to "Chinchilla",
                "gympy" to "Gympie",
                "toowomba" to "Toowoomba",
                "goondawindi" to "Goondiwindi",
                "charlville" to "Charleville",
                "mundubera" to "Mundubbera",
                "jandoway" to "Jandowae",
                "cecil planes" to "Cecil Plains",
                "long reach" to "Longreach",
            )

        private val PRONUNCIATION_KEY_REGEX =
            Regex("")
    }
}

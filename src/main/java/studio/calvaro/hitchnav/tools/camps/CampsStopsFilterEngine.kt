/*
 * Sorts camp and stop places into stop tiers, filters and ranks lists of them, and formats raw
 * type and amenity codes as display labels. Classification reads the parking type, a stay limit,
 * structured amenities and phrase matches in the name and description. Day-use evidence is checked
 * first and overrides every other signal. filterAndRank expects each item's stopTier to be set
 * already, since its category filters read that tier. All functions hold no state, so they can be
 * called in any order.
 */
package studio.calvaro.hitchnav.tools.camps

import studio.calvaro.hitchnav.core.data.CampFeePreferences
import studio.calvaro.hitchnav.core.data.FeeStatus
import studio.calvaro.hitchnav.core.guardian.GuardianDeadlineCalculator

/**
 * Pure filtering, ranking, and stop-tier classification for camps & stops.
 */
object CampsStopsFilterEngine {

    /**
     * Matched as plain substrings of the lowercased name and description, so "no camping" also
     * matches inside longer text.
     */
    private val EXPLICIT_NO_OVERNIGHT_PHRASES = listOf(
        "day use only",
        "day-use only",
        "day parking only",
        "no camping",
        "no overnight",
        "overnight not permitted",
        "overnight stays not permitted",
        "overnight stays prohibited",
        "camping not permitted",
        "camping prohibited",
    )

    /**
     * On a rest-area type, any of these phrases raises the tier to CAMP_SPOT.
     */
    private val CAMPING_ALLOWED_PHRASES = listOf(
        "camping allowed",
        "camping permitted",
        "camping ok",
        "campers welcome",
        "free camping",
        "free camp",
        "bush camping",
        "bush camp",
        "donation camp",
        "campground",
        "multi-day",
        "multiday",
    )

    /**
     * On a rest-area type, these phrases give OVERNIGHT_REST when no stronger signal applies.
     */
    private val OVERNIGHT_REST_PHRASES = listOf(
        "overnight rest",
        "overnight stay",
        "overnight stop",
        "overnight parking",
        "overnight permitted",
        "overnight allowed",
        "overnight ok",
        "fatigue rest",
        "self-contained overnight",
        "20 hour",
        "20-hour",
        "24 hour",
        "24-hour",
    )

    /**
     * Compared against the type after trimming and uppercasing.
     */
    private val EXPLICIT_DAY_TYPES = setOf("DAY_USE", "DAY_USE_ONLY", "DAY_REST_AREA")

    /**
     * The substring fallback means "TRUCK_REST_BAY" counts as a rest area, but "REST_CAMP" does
     * not.
     */
    private fun isRestAreaParkingType(normType: String): Boolean =
        normType == "REST_AREA" ||
            normType == "ROADSIDE_REST" ||
            normType == "TRUCK_STOP" ||
            normType == "WAYSIDE_STOP" ||
            normType == "OVERNIGHT_REST" ||
            (normType.contains("REST") && !normType.contains("CAMP"))

    /**
     * Returns true only when data explicitly blocks overnight sleep
     * (a no-overnight amenity, a day-use type, a stay limit under 18 hours, or a no-overnight phrase).
     */
    fun isExplicitDayUseOnly(
        parkingType: String,
        name: String = "",
        description: String = "",
        maxStayHours: Int? = null,
        structuredAmenities: Collection<RvAmenity> = emptyList(),
    ): Boolean {
        val type = parkingType.trim().uppercase()
        // A NO_OVERNIGHT amenity wins even when the type or the stay limit suggests overnight use.
        if (structuredAmenities.contains(RvAmenity.NO_OVERNIGHT)) return true
        if (type in EXPLICIT_DAY_TYPES) return true

        // A stay of zero or less is treated as missing, and the limit is then taken from the
        // description.
        val stayHours = (maxStayHours?.takeIf { it > 0 } ?: RvAmenityNormalizer.extractMaxStayHours(description))
        // A 12-hour limit makes the place day-only, while an 18-hour limit passes this check.
        if (stayHours != null && stayHours < 18) return true

        // The space join means a phrase can match across the end of the name and the start of the
        // description.
        val blob = "${name.lowercase()} ${description.lowercase()}"
        return EXPLICIT_NO_OVERNIGHT_PHRASES.any { phrase -> blob.contains(phrase) }
    }

    /**
     * Classify a parking/stop POI into a stop tier.
     * Rest-area stops without any overnight or camping signal fall back to ROADSIDE_DAY_STOP.
     */
    fun classifyStopTier(
        parkingType: String,
        name: String = "",
        description: String = "",
        maxStayHours: Int? = null,
        structuredAmenities: Collection<RvAmenity> = emptyList(),
    ): StopTier {
        // This runs first, so day-only evidence beats camping phrases or long stays.
        if (isExplicitDayUseOnly(parkingType, name, description, maxStayHours, structuredAmenities)) {
            return StopTier.ROADSIDE_DAY_STOP
        }

        val type = parkingType.trim().uppercase()
        // The stay limit is worked out the same way as in isExplicitDayUseOnly, so both checks see
        // the same value.
        val stayHours = maxStayHours?.takeIf { it > 0 }
            ?: RvAmenityNormalizer.extractMaxStayHours(description)
        val blob = "${name.lowercase()} ${description.lowercase()}"

        // Any type that is not a rest area skips the phrase checks and becomes CAMP_SPOT at the
        // end.
        if (isRestAreaParkingType(type)) {
            // The day-use check already removed limits under 18, so a limit here is 18 or more.
            // For example, 48 hours gives CAMP_SPOT and 20 hours gives OVERNIGHT_REST.
            if (stayHours != null && stayHours > 24) return StopTier.CAMP_SPOT
            if (CAMPING_ALLOWED_PHRASES.any { blob.contains(it) }) return StopTier.CAMP_SPOT
            if (stayHours != null && stayHours in 18..24) return StopTier.OVERNIGHT_REST
            if (type == "OVERNIGHT_REST") return StopTier.OVERNIGHT_REST
            if (OVERNIGHT_REST_PHRASES.any { blob.contains(it) }) return StopTier.OVERNIGHT_REST
            return StopTier.ROADSIDE_DAY_STOP
        }

        return StopTier.CAMP_SPOT
    }

    /**
     * Applies filters in this order: category, fee preferences, required amenities, text query,
     * then rig length. After filtering, it adds a haversine distance in km when both refLat and
     * refLon are given. It sorts by distance, then by name, and items without a distance go last.
     */
    fun filterAndRank(
        items: List<CampStopPlace>,
        category: CampStopCategory = CampStopCategory.SLEEP_SPOTS,
        requiredAmenities: Set<String> = emptySet(),
        searchQuery: String = "",
        maxRigLengthMeters: Double? = null,
        refLat: Double? = null,
        refLon: Double? = null,
        campFeePreferences: CampFeePreferences? = null,
    ): List<CampStopPlace> {
        val query = searchQuery.trim()
        // Fee preferences only filter the sleep and rest-area categories and are ignored for the
        // others.
        val feeFilterOn = campFeePreferences != null &&
            (category == CampStopCategory.SLEEP_SPOTS || category == CampStopCategory.REST_AREAS)

        return items
            .asSequence()
            .filter { item ->
                when (category) {
                    CampStopCategory.ALL -> true
                    // A day-stop tier is dropped here even when the item's own category is
                    // SLEEP_SPOTS.
                    CampStopCategory.SLEEP_SPOTS ->
                        item.stopTier != StopTier.ROADSIDE_DAY_STOP &&
                            (item.category == CampStopCategory.SLEEP_SPOTS ||
                                item.category == CampStopCategory.REST_AREAS)
                    // An OVERNIGHT_REST tier is kept whatever the item's category is.
                    CampStopCategory.REST_AREAS ->
                        item.stopTier == StopTier.OVERNIGHT_REST ||
                            (item.category == CampStopCategory.REST_AREAS &&
                                item.stopTier != StopTier.ROADSIDE_DAY_STOP)
                    // A day-stop tier from any category shows here, so one place can appear in
                    // more than one category view.
                    CampStopCategory.ROADSIDE_STOPS ->
                        item.stopTier == StopTier.ROADSIDE_DAY_STOP ||
                            item.category == CampStopCategory.ROADSIDE_STOPS
                    CampStopCategory.WATER ->
                        item.category == CampStopCategory.WATER || item.hasPotableWater
                    CampStopCategory.DUMP_POINTS ->
                        item.category == CampStopCategory.DUMP_POINTS || item.hasDumpPoint
                    CampStopCategory.SERVICES -> item.category == CampStopCategory.SERVICES
                }
            }
            .filter { item ->
                if (!feeFilterOn || campFeePreferences == null) true
                else campFeePreferences.matches(item.feeStatus)
            }
            .filter { item ->
                requiredAmenities.all { rawKey ->
                    val amenity = RvAmenity.fromKey(rawKey)
                    // Every required key must match, so an empty set keeps every item. The keys
                    // below are matched in lowercase, and for "free" an UNKNOWN fee counts only
                    // when no fee preferences were given.
                    when (rawKey.lowercase()) {
                        "free" -> item.feeStatus == FeeStatus.FREE ||
                            (campFeePreferences == null && item.feeStatus == FeeStatus.UNKNOWN &&
                                (item.isFreeOrLowCost || item.structuredAmenities.contains(RvAmenity.FREE)))
                        "water", "drinking_water" -> {
                            // Any free-text amenity that contains "water" also satisfies this key.
                            item.hasPotableWater ||
                                item.structuredAmenities.contains(RvAmenity.WATER) ||
                                item.amenities.any { it.contains("water", ignoreCase = true) }
                        }
                        "dump", "waste_dump", "dump_point" -> {
                            item.hasDumpPoint ||
                                item.structuredAmenities.contains(RvAmenity.WASTE_DUMP) ||
                                item.amenities.any { it.contains("dump", ignoreCase = true) }
                        }
                        else -> {
                            // Keys that RvAmenity.fromKey recognises check the structured
                            // amenities first, then fall back to a substring match in the free
                            // text.
                            if (amenity != null) {
                                item.structuredAmenities.contains(amenity) ||
                                    item.amenities.any { it.contains(rawKey, ignoreCase = true) }
                            } else {
                                item.amenities.any { it.contains(rawKey, ignoreCase = true) }
                            }
                        }
                    }
                }
            }
            .filter { item ->
                if (query.isEmpty()) true
                else item.name.contains(query, ignoreCase = true) ||
                    item.town.contains(query, ignoreCase = true) ||
                    item.subtypeLabel.contains(query, ignoreCase = true)
            }
            .filter { item ->
                val rigMeters = maxRigLengthMeters
                // A rig length that is null or not above zero turns this filter off.
                if (rigMeters == null || rigMeters <= 0.0) return@filter true
                val maxLen = item.maxLengthMeters
                // A site with no known length limit is kept.
                if (maxLen <= 0.0) return@filter true
                // For example, a 7.5 m rig drops a site whose limit is 7.0 m but keeps one whose
                // limit is 7.5 m.
                maxLen >= rigMeters
            }
            .map { item ->
                if (refLat == null || refLon == null) item
                else item.copy(
                    distanceKm = GuardianDeadlineCalculator.haversineMeters(
                        refLat, refLon, item.latitude, item.longitude
                    ) / 1000.0
                )
            }
            .sortedWith(
                compareBy(
                    { it.distanceKm ?: Double.MAX_VALUE },
                    { it.name },
                )
            )
            .toList()
    }

    /**
     * Blank input gets a default label chosen by isRest, and known codes get fixed labels. Any
     * other value is title-cased with underscores and hyphens treated as spaces, so
     * "bush-camp_site" becomes "Bush Camp Site".
     */
    fun formatParkingTypeLabel(raw: String, isRest: Boolean): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) {
            return if (isRest) "Rest Area" else "Camp / Sleep Spot"
        }
        return when (trimmed.uppercase()) {
            "NATIONAL_PARK" -> "National Park"
            "FREE_CAMP" -> "Free Camp"
            "SHOWGROUND" -> "Showground"
            "RV_PARK" -> "RV Park"
            "CAMPGROUND" -> "Campground"
            "CARAVAN_PARK" -> "Caravan Park"
            "REST_AREA" -> "Rest Area"
            "OVERNIGHT_REST" -> "Overnight Rest"
            "STATION_STAY" -> "Station Stay"
            "DAY_USE_ONLY", "DAY_REST_AREA", "DAY_USE" -> "Day Use Only (No Overnight)"
            else -> trimmed.replace('_', ' ').replace('-', ' ')
                .split(Regex("\\s+"))
                .filter { it.isNotEmpty() }
                .joinToString(" ") { word ->
                    word.lowercase().replaceFirstChar { c -> c.uppercase() }
                }
        }
    }

    /**
     * Only underscores become spaces and hyphens are kept, so "drinking_water" becomes "Drinking
     * Water" and "dump-point" becomes "Dump-point".
     */
    fun formatAmenityLabel(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return ""
        return trimmed
            .replace('_', ' ')
            .split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .joinToString(" ") { word ->
                word.lowercase().replaceFirstChar { c -> c.uppercase() }
            }
    }
}

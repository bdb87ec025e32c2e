/*
 * Reads camp, rest-stop, dump/water and shop places from the app's SQLite tables and the touring
 * POI database, and maps each row to a CampStopPlace; it also writes user edits to a camp row
 * back. Each public method runs on Dispatchers.IO and calls seedIfNeeded before it opens a
 * database handle. queryNearbyOrTown merges three sources, either inside a box around the user or
 * by a text match on town and name. queryOvernightCampsNearPoint hands boxed RV rows to
 * CampsStopsFilterEngine for sleep-spot ranking. The private row mappers read cursor columns by
 * position, so they rely on the column order of the SELECT strings that call them.
 */
package studio.calvaro.hitchnav.tools.camps

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import studio.calvaro.hitchnav.core.data.AppDatabase
import studio.calvaro.hitchnav.core.data.CampFeePreferences
import studio.calvaro.hitchnav.core.data.FeeStatus
import studio.calvaro.hitchnav.core.data.HitchnavApiSyncClient
import studio.calvaro.hitchnav.core.data.MapBounds
import studio.calvaro.hitchnav.core.data.MapPoiItem
import studio.calvaro.hitchnav.core.data.TouringPoiDatabase
import kotlin.math.cos

/**
 * Keeps no state besides the AppDatabase handle. Every call gets a fresh readable or writable
 * database from it.
 */
class CampsStopsRepository(
    private val appDatabase: AppDatabase,
) {
    /**
     * Each source adds at most limitPerTable rows. A blank townQuery uses the coordinate box, and
     * a non-blank one uses a LIKE match. The dedupe at the end keeps the first place seen for each
     * id, so RV rows win over dump/water rows, and both win over services.
     */
    suspend fun queryNearbyOrTown(
        townQuery: String = "",
        userLat: Double? = null,
        userLon: Double? = null,
        limitPerTable: Int = 180,
    ): List<CampStopPlace> = withContext(Dispatchers.IO) {
        appDatabase.seedIfNeeded()
        val db = appDatabase.openReadable()
        val q = townQuery.trim()
        val results = mutableListOf<CampStopPlace>()
        val touringDb = TouringPoiDatabase.getInstance(appDatabase.contextForAssets)
        val serviceCategories = setOf(
            "SUPERMARKET",
            "CONVENIENCE",
            "HARDWARE",
            "PHARMACY",
            "POST_OFFICE",
        )

        // The box search needs both coordinates. With a blank query and a missing latitude or
        // longitude, nothing is added here, and the fallback below fills the list.
        if (q.isEmpty()) {
            if (userLat != null && userLon != null) {
                // The half-height is 1.4 degrees of latitude, about 156 km. The longitude
                // half-width grows with latitude. At 60° cos is 0.5, so lonDelta is 2.8 degrees.
                val radiusDeg = 1.4
                // Clamping cos at 0.25 caps lonDelta at 5.6 degrees. Near 76° and beyond, and at
                // the poles, the division by cos would otherwise blow up toward infinity.
                val cosLat = cos(Math.toRadians(userLat)).coerceAtLeast(0.25)
                val lonDelta = radiusDeg / cosLat
                // The order must match the placeholders: min/max latitude, then min/max longitude,
                // then the LIMIT. Both SQL queries below share this array.
                val args = arrayOf(
                    (userLat - radiusDeg).toString(),
                    (userLat + radiusDeg).toString(),
                    (userLon - lonDelta).toString(),
                    (userLon + lonDelta).toString(),
                    limitPerTable.toString(),
                )
                // Rows with latitude exactly 0.0 are skipped in every query here, so places
                // without coordinates never reach the map.
                results.addAll(
                    queryRvSpots(
                        db,
                        "SELECT id,name,town,state,latitude,longitude,parking_type,max_length_meters,amenities_csv,description,max_stay_hours,fee_type,rig_length_verified,fee_status FROM rv_parking_spots WHERE latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ? AND latitude != 0.0 LIMIT ?",
                        args,
                    ),
                )
                results.addAll(
                    queryDumpWater(
                        db,
                        "SELECT id,name,town,state,latitude,longitude,has_dump_point,has_potable_water FROM dump_water_points WHERE latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ? AND latitude != 0.0 LIMIT ?",
                        args,
                    ),
                )
                // Uses the same box as the SQL queries, so all three sources cover one area.
                val bounds = MapBounds(
                    southLat = userLat - radiusDeg,
                    westLon = userLon - lonDelta,
                    northLat = userLat + radiusDeg,
                    eastLon = userLon + lonDelta,
                )
                results.addAll(
                    touringDb.queryCategoriesInBounds(
                        categories = serviceCategories,
                        bounds = bounds,
                        limit = limitPerTable,
                    ).map { it.toCampServicePlace() },
                )
            }
        } else {
            // The trimmed query is wrapped in % wildcards so it matches anywhere in the text. For
            // example, "port" matches both a town and a spot name that contain it.
            val like = "%$q%"
            // The same pattern fills both the town and name placeholders. The limit is passed as
            // the third argument.
            val args = arrayOf(like, like, limitPerTable.toString())
            results.addAll(
                queryRvSpots(
                    db,
                    "SELECT id,name,town,state,latitude,longitude,parking_type,max_length_meters,amenities_csv,description,max_stay_hours,fee_type,rig_length_verified,fee_status FROM rv_parking_spots WHERE latitude != 0.0 AND (town LIKE ? OR name LIKE ?) LIMIT ?",
                    args,
                ),
            )
            results.addAll(
                queryDumpWater(
                    db,
                    "SELECT id,name,town,state,latitude,longitude,has_dump_point,has_potable_water FROM dump_water_points WHERE latitude != 0.0 AND (town LIKE ? OR name LIKE ?) LIMIT ?",
                    args,
                ),
            )
            // The touring search takes the coordinates as given, including null, so distance
            // depends on that database's own handling.
            results.addAll(
                touringDb.searchByCategories(
                    categories = serviceCategories,
                    query = q,
                    userLat = userLat,
                    userLon = userLon,
                    limit = limitPerTable,
                ).map { it.toCampServicePlace() },
            )
        }

        // Runs only for a blank query that found nothing: no coordinates were given, or the box
        // was empty. It returns up to 60 RV rows and 40 dump/water rows, in whatever order the
        // table returns them.
        if (results.isEmpty() && q.isEmpty()) {
            results.addAll(
                queryRvSpots(
                    db,
                    "SELECT id,name,town,state,latitude,longitude,parking_type,max_length_meters,amenities_csv,description,max_stay_hours,fee_type,rig_length_verified,fee_status FROM rv_parking_spots WHERE latitude != 0.0 LIMIT 60",
                    emptyArray(),
                ),
            )
            results.addAll(
                queryDumpWater(
                    db,
                    "SELECT id,name,town,state,latitude,longitude,has_dump_point,has_potable_water FROM dump_water_points WHERE latitude != 0.0 LIMIT 40",
                    emptyArray(),
                ),
            )
        }

        // If an id appears twice, the copy added first is kept.
        results.distinctBy { it.id }
    }

    /** Sleep-oriented spots within [radiusKm] of a coordinate. */
    suspend fun queryOvernightCampsNearPoint(
        lat: Double,
        lon: Double,
        radiusKm: Double = 60.0,
        feePreferences: CampFeePreferences = CampFeePreferences(),
        maxRigLengthMeters: Double? = null,
        limit: Int = 12,
    ): List<CampStopPlace> = withContext(Dispatchers.IO) {
        // Returns up to limit sleep spots, ranked by the filter engine, inside radiusKm of the
        // point.
        appDatabase.seedIfNeeded()
        val db = appDatabase.openReadable()
        // Roughly 111.32 km per degree of latitude
        val radiusDeg = radiusKm / 111.32
        // For example, 60 km is 0.539 degrees of latitude. At latitude 45 that gives lonDelta
        // 0.539 / 0.707 ≈ 0.762 degrees. The clamp matches queryNearbyOrTown.
        val lonDelta = radiusDeg / cos(Math.toRadians(lat)).coerceAtLeast(0.25)
        // At most 200 candidates are read before ranking, whatever limit is.
        val args = arrayOf(
            (lat - radiusDeg).toString(),
            (lat + radiusDeg).toString(),
            (lon - lonDelta).toString(),
            (lon + lonDelta).toString(),
            "200",
        )
        val candidates = queryRvSpots(
            db,
            "SELECT id,name,town,state,latitude,longitude,parking_type,max_length_meters,amenities_csv,description,max_stay_hours,fee_type,rig_length_verified,fee_status FROM rv_parking_spots WHERE latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ? AND latitude != 0.0 LIMIT ?",
            args,
        )
        // The bounding box is square, so its corners lie outside the circle. The distance filter
        // afterwards trims them. A place with no distanceKm counts as Double.MAX_VALUE, so it is
        // always dropped.
        CampsStopsFilterEngine.filterAndRank(
            items = candidates,
            category = CampStopCategory.SLEEP_SPOTS,
            campFeePreferences = feePreferences,
            maxRigLengthMeters = maxRigLengthMeters,
            refLat = lat,
            refLon = lon,
        )
            .filter { (it.distanceKm ?: Double.MAX_VALUE) <= radiusKm }
            .take(limit)
    }

    /**
     * Returns true only when at least one rv_parking_spots row with this id changed. Sync happens
     * only in that case.
     */
    suspend fun updateCampSpotDetails(
        place: CampStopPlace,
        newName: String,
        newAmenities: Set<RvAmenity>,
        newNotes: String,
    ): Boolean = withContext(Dispatchers.IO) {
        appDatabase.seedIfNeeded()
        val db = appDatabase.openWritable()
        // A blank new name keeps the current name instead of clearing it.
        val safeName = newName.trim().ifBlank { place.name }
        val csv = RvAmenityNormalizer.toCsv(newAmenities)
        // When several fee amenities are chosen, FREE beats DONATION, which beats PAID. With none
        // of them, fee_type is left out of the update, so the stored value stays.
        val feeType = when {
            newAmenities.contains(RvAmenity.FREE) -> "free"
            newAmenities.contains(RvAmenity.DONATION) -> "donation"
            newAmenities.contains(RvAmenity.PAID) -> "paid"
            else -> null
        }
        val values = ContentValues().apply {
            put("name", safeName)
            put("amenities_csv", csv)
            put("description", newNotes.trim())
            if (feeType != null) {
                put("fee_type", feeType)
            }
            // NO_OVERNIGHT forces parking_type to a day rest area. Removing the amenity later does
            // not restore the earlier type, because nothing else writes parking_type.
            if (newAmenities.contains(RvAmenity.NO_OVERNIGHT)) {
                put("parking_type", "DAY_REST_AREA")
            }
        }
        // If the id is unknown, zero rows are updated, ok is false, and no override is pushed.
        val ok = db.update(
            "rv_parking_spots",
            values,
            "id = ?",
            arrayOf(place.id),
        ) > 0

        if (ok) {
            // REST_AREAS and ROADSIDE_STOPS places are reported as REST_AREA. Every other
            // category, including SERVICES or WATER, is reported as SLEEP_SPOT.
            HitchnavApiSyncClient.recordAndPushPoiOverride(
                appDatabase = appDatabase,
                poiId = place.id,
                poiType = when (place.category) {
                    CampStopCategory.REST_AREAS,
                    CampStopCategory.ROADSIDE_STOPS,
                    -> "REST_AREA"
                    else -> "SLEEP_SPOT"
                },
                name = safeName,
                lat = place.latitude,
                lon = place.longitude,
                amenitiesJson = RvAmenityNormalizer.toOverrideAmenitiesJson(newAmenities),
                notes = newNotes.trim().ifBlank { null },
            )
        }

        ok
    }

    /**
     * Columns 0–8 must always be selected in the fixed order. Columns 9–13 are optional. The
     * columnCount checks let a shorter SELECT fall back to an empty description, a parsed stay, an
     * empty fee, and an unverified length.
     */
    private fun queryRvSpots(
        db: SQLiteDatabase,
        sql: String,
        args: Array<String>,
    ): List<CampStopPlace> {
        val out = mutableListOf<CampStopPlace>()
        db.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) {
                val name = c.getString(1).orEmpty()
                val parkingType = c.getString(6).orEmpty()
                val amenitiesCsv = c.getString(8).orEmpty()
                val description = if (c.columnCount > 9) c.getString(9).orEmpty() else ""
                // A stored max stay of zero or less becomes null, without falling back to the
                // description. The description is parsed only when the column is missing or NULL.
                val maxStayHours =
                    if (c.columnCount > 10 && !c.isNull(10)) {
                        c.getInt(10).takeIf { it > 0 }
                    } else {
                        RvAmenityNormalizer.extractMaxStayHours(description)
                    }
                val feeType =
                    if (c.columnCount > 11 && !c.isNull(11)) {
                        // Fee type is trimmed and lowercased before FeeStatus.fromRaw compares it
                        // against the fee status.
                        c.getString(11).orEmpty().trim().lowercase()
                    } else {
                        ""
                    }
                val rigLengthVerified =
                    c.columnCount > 12 && !c.isNull(12) && c.getInt(12) == 1
                val feeStatusRaw =
                    if (c.columnCount > 13 && !c.isNull(13)) c.getString(13).orEmpty().trim() else ""
                val feeStatus = FeeStatus.fromRaw(feeStatusRaw, feeType)
                val amenities = RvAmenityNormalizer.parseCsv(amenitiesCsv)
                // Known amenities give their enum labels. If none parse, each raw CSV piece is
                // formatted on its own, and blank pieces are dropped.
                val amenityLabels = if (amenities.isNotEmpty()) {
                    amenities.map { it.displayLabel }
                } else {
                    amenitiesCsv.split(',')
                        .map { CampsStopsFilterEngine.formatAmenityLabel(it) }
                        .filter { it.isNotEmpty() }
                }
                val dayUseOnly = CampsStopsFilterEngine.isExplicitDayUseOnly(
                    parkingType = parkingType,
                    name = name,
                    description = description,
                    maxStayHours = maxStayHours,
                    structuredAmenities = amenities,
                )
                val stopTier = CampsStopsFilterEngine.classifyStopTier(
                    parkingType = parkingType,
                    name = name,
                    description = description,
                    maxStayHours = maxStayHours,
                    structuredAmenities = amenities,
                )
                // Any tier other than CAMP_SPOT counts as a rest area. So does a camp spot whose
                // parking type contains "rest". This flag only affects the parking label.
                val isRestArea = stopTier != StopTier.CAMP_SPOT ||
                    parkingType.contains("rest", ignoreCase = true)
                val category = when (stopTier) {
                    StopTier.CAMP_SPOT -> CampStopCategory.SLEEP_SPOTS
                    StopTier.OVERNIGHT_REST -> CampStopCategory.REST_AREAS
                    StopTier.ROADSIDE_DAY_STOP -> CampStopCategory.ROADSIDE_STOPS
                }
                // Donation spots count as free, so freeOnly is true for both FREE and DONATION.
                val isFree = feeStatus == FeeStatus.FREE || feeStatus == FeeStatus.DONATION
                out.add(
                    CampStopPlace(
                        id = c.getString(0),
                        name = name,
                        category = category,
                        subtypeLabel = CampsStopsFilterEngine.formatParkingTypeLabel(
                            parkingType,
                            isRestArea,
                        ),
                        town = c.getString(2).orEmpty(),
                        state = c.getString(3).orEmpty(),
                        latitude = c.getDouble(4),
                        longitude = c.getDouble(5),
                        maxLengthMeters = c.getDouble(7),
                        rigLengthVerified = rigLengthVerified,
                        amenities = amenityLabels,
                        structuredAmenities = amenities,
                        description = description,
                        maxStayHours = maxStayHours,
                        hasDumpPoint = amenities.contains(RvAmenity.WASTE_DUMP) ||
                            amenityLabels.any { it.contains("dump", ignoreCase = true) },
                        hasPotableWater = amenities.contains(RvAmenity.WATER) ||
                            amenityLabels.any { it.contains("water", ignoreCase = true) },
                        isFreeOrLowCost = isFree,
                        feeStatus = feeStatus,
                        stopTier = stopTier,
                        isExplicitDayUseOnly = dayUseOnly,
                    ),
                )
            }
        }
        return out
    }

    /**
     * Expects columns id, name, town, state, latitude, longitude, has_dump_point,
     * has_potable_water. Every row is marked freeOnly.
     */
    private fun queryDumpWater(
        db: SQLiteDatabase,
        sql: String,
        args: Array<String>,
    ): List<CampStopPlace> {
        val out = mutableListOf<CampStopPlace>()
        db.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) {
                // Only the value 1 counts as true for either flag.
                val hasDump = c.getInt(6) == 1
                val hasWater = c.getInt(7) == 1
                // A point with a dump, with or without water, is listed as DUMP_POINTS. Everything
                // else is listed as WATER, even a row with neither flag set.
                val category = if (hasDump && hasWater) {
                    CampStopCategory.DUMP_POINTS
                } else if (hasDump) {
                    CampStopCategory.DUMP_POINTS
                } else {
                    CampStopCategory.WATER
                }
                val amenityLabels = buildList {
                    if (hasDump) add("Dump Point")
                    if (hasWater) add("Drinking Water")
                }
                val amenities = buildList {
                    if (hasDump) add(RvAmenity.WASTE_DUMP)
                    if (hasWater) add(RvAmenity.WATER)
                }
                out.add(
                    CampStopPlace(
                        id = c.getString(0),
                        name = c.getString(1),
                        category = category,
                        subtypeLabel = when {
                            hasDump && hasWater -> "Dump Point & Water"
                            hasDump -> "Dump Point"
                            hasWater -> "Drinking Water"
                            else -> "Dump / Water"
                        },
                        town = c.getString(2).orEmpty(),
                        state = c.getString(3).orEmpty(),
                        latitude = c.getDouble(4),
                        longitude = c.getDouble(5),
                        amenities = amenityLabels,
                        structuredAmenities = amenities,
                        hasDumpPoint = hasDump,
                        hasPotableWater = hasWater,
                        isFreeOrLowCost = true,
                    ),
                )
            }
        }
        return out
    }

    /**
     * The label is the POI's subtitle. A blank subtitle falls back to the display label for the
     * upper-cased subtype. The place is always SERVICES, and an empty tag list becomes that single
     * label.
     */
    private fun MapPoiItem.toCampServicePlace(): CampStopPlace {
        val parkingLabel = subtitle.ifBlank {
            TouringPoiDatabase.displayLabelForCategory(subtype.uppercase())
        }
        return CampStopPlace(
            id = id,
            name = title,
            category = CampStopCategory.SERVICES,
            subtypeLabel = parkingLabel,
            town = town,
            state = state,
            latitude = latitude,
            longitude = longitude,
            amenities = tags.ifEmpty { listOf(parkingLabel) },
            distanceKm = distanceKm,
        )
    }
}

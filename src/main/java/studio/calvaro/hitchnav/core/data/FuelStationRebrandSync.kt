/*
 * Holds SQL text and pure helpers for merging live statutory fuel-station rows into the
 * fuel_stations table. pickSingleNearestBundled uses haversineKm to match a live station to a
 * bundled row within MAX_MERGE_KM. The migrate statement then rewrites that row's id and fields,
 * and the retarget statements move overrides from the old id to the new one. Directory statements
 * change listing and location without touching prices. The prune, delete and retire helpers remove
 * statutory rows that a feed no longer carries.
 */
package studio.calvaro.hitchnav.core.data

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

internal object FuelStationRebrandSync {
    const val BUNDLED_ID_PREFIX = "ga-fuel-"
    const val LIVE_STATUTORY_ID_PREFIX = "fuel-live-statutory-"
    /**
     * 0.08 km is 80 metres. A live station merges onto a bundled one only within this great-circle
     * distance.
     */
    const val MAX_MERGE_KM = 0.08

    // Live statutory rows whose updated_at is at least this old (3 days) are
    // treated as no longer listed and become retirable.
    const val RETIRED_MAX_AGE_MS = 3L * 24L * 60L * 60L * 1000L

    const val SELECT_LIVE_STATUTORY_IDS_SQL = "SELECT id FROM fuel_stations WHERE id LIKE 'fuel-live-statutory-%'"

    /**
     * True only for statutory-prefixed ids absent from keepIds whose age has reached the
     * threshold. Because the test is >=, an age of exactly 3 days already counts.
     */
    fun isRetirableStatutory(
        id: String,
        updatedAt: Long,
        nowMs: Long,
        keepIds: Set<String>
    ): Boolean =
        id.startsWith(LIVE_STATUTORY_ID_PREFIX) &&
            id !in keepIds &&
            nowMs - updatedAt >= RETIRED_MAX_AGE_MS

    fun buildPruneSql(
        keepCount: Int
    ): String {
        // A keepCount of 3 gives "?,?,?". Bind the latitude bounds, then the longitude bounds,
        // then the updated_at cutoff, then the kept ids in that order.
        val placeholders = List(keepCount) { "?" }.joinToString(",")
        return "DELETE FROM fuel_stations WHERE id LIKE 'fuel-live-statutory-%' AND " +
            "latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ? AND " +
            "updated_at < ? AND id NOT IN ($placeholders)"
    }

    fun buildDeleteByIdsSql(
        count: Int
    ): String {
        // Larger id lists must be split across several calls, because a count of 0 or 501 throws
        // IllegalArgumentException.
        require(count in 1..500) { "delete chunk size must be 1..500, got $count" }
        return "DELETE FROM fuel_stations WHERE id IN (${List(count) { "?" }.joinToString(",")})"
    }

    /**
     * Only statutory-prefixed ids missing from the incoming set are returned, so bundled ids never
     * appear whatever incomingIds holds.
     */
    fun retiredStatutoryIds(existingIds: Collection<String>, incomingIds: Set<String>): List<String> =
        existingIds.filter { id -> id.startsWith(LIVE_STATUTORY_ID_PREFIX) && id !in incomingIds }

    /**
     * Pruning goes ahead only when the snapshot reaches sanityFloor rows, so a short or empty feed
     * cannot clear the directory. A size equal to the floor passes.
     */
    fun shouldPruneNationwideDirectory(snapshotSize: Int, sanityFloor: Int): Boolean =
        snapshotSize >= sanityFloor

    const val CANDIDATE_QUERY_SQL = "SELECT id, latitude, longitude FROM fuel_stations " +
        "WHERE id LIKE 'ga-fuel-%' AND " +
        "latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ?"

    /**
     * The override id becomes 'fpo_', the new station id, '_' and its fuel_type, and station_id is
     * repointed. Bind the new id twice, then the old id.
     */
    const val RETARGET_FUEL_OVERRIDE_SQL = "UPDATE fuel_price_overrides SET id = 'fpo_' || ? || '_' || fuel_type, " +
        "station_id = ? WHERE station_id = ?"

    const val RETARGET_POI_OVERRIDE_SQL = "UPDATE poi_overrides SET poi_id = ? WHERE poi_id = ?"

    /**
     * Bind order is new id, five text fields, a 1/0 flag then a value for latitude and for
     * longitude, seven prices, updated_at, old id. Empty text, NULL prices and a 0 flag all keep
     * the stored value.
     */
    const val MIGRATE_UPDATE_SQL = "UPDATE fuel_stations SET " +
        "id = ?, " +
        "name = COALESCE(NULLIF(?, ''), name), " +
        "brand = COALESCE(NULLIF(?, ''), brand), " +
        "town = COALESCE(NULLIF(?, ''), town), " +
        "address = COALESCE(NULLIF(?, ''), address), " +
        "state = COALESCE(NULLIF(?, ''), state), " +
        "latitude = CASE WHEN ? = 1 THEN ? ELSE latitude END, " +
        "longitude = CASE WHEN ? = 1 THEN ? ELSE longitude END, " +
        "price_diesel = COALESCE(?, price_diesel), " +
        "price_premium_diesel = COALESCE(?, price_premium_diesel), " +
        "price_unleaded_91 = COALESCE(?, price_unleaded_91), " +
        "price_e10 = COALESCE(?, price_e10), " +
        "price_premium_95 = COALESCE(?, price_premium_95), " +
        "price_premium_98 = COALESCE(?, price_premium_98), " +
        "price_lpg = COALESCE(?, price_lpg), " +
        "updated_at = ? " +
        "WHERE id = ?"

    // Address/location only -- never advances updated_at or refreshes a price.
    const val DIRECTORY_UPDATE_SQL = "UPDATE fuel_stations SET " +
        "name = COALESCE(NULLIF(?, ''), name), " +
        "brand = COALESCE(NULLIF(?, ''), brand), " +
        "town = COALESCE(NULLIF(?, ''), town), " +
        "address = COALESCE(NULLIF(?, ''), address), " +
        "state = COALESCE(NULLIF(?, ''), state), " +
        "latitude = CASE WHEN ? = 1 THEN ? ELSE latitude END, " +
        "longitude = CASE WHEN ? = 1 THEN ? ELSE longitude END " +
        "WHERE id = ?"

    // Inserts a directory-only row. Every price column, the facility flags,
    // and updated_at are left 0/NULL on purpose.
    const val DIRECTORY_INSERT_SQL = "INSERT OR IGNORE INTO fuel_stations(" +
        "id,name,brand,town,address,state,latitude,longitude," +
        "has_caravan_access,caravan_access_verified,has_high_flow_diesel,hf_diesel_verified," +
        "has_toilets,toilets_verified," +
        "price_diesel,price_premium_diesel,price_unleaded_91,price_e10," +
        "price_premium_95,price_premium_98,price_lpg," +
        "updated_at" +
        ") VALUES(?,?,?,?,?,?,?,?,0,0,0,0,0,0,NULL,NULL,NULL,NULL,NULL,NULL,NULL,0)"

    /**
     * Unlike the COALESCE statements, this overwrites every price, so a NULL bound here clears
     * that column.
     */
    const val PRICE_UPDATE_SQL = "UPDATE fuel_stations SET " +
        "price_diesel = ?, " +
        "price_premium_diesel = ?, " +
        "price_unleaded_91 = ?, " +
        "price_e10 = ?, " +
        "price_premium_95 = ?, " +
        "price_premium_98 = ?, " +
        "price_lpg = ?, " +
        "updated_at = ? " +
        "WHERE id = ?"

    /**
     * Matches MIGRATE_UPDATE_SQL without the id rewrite, for a row whose id already matches; the
     * final ? is that id.
     */
    const val EXACT_UPDATE_SQL = "UPDATE fuel_stations SET " +
        "name = COALESCE(NULLIF(?, ''), name), " +
        "brand = COALESCE(NULLIF(?, ''), brand), " +
        "town = COALESCE(NULLIF(?, ''), town), " +
        "address = COALESCE(NULLIF(?, ''), address), " +
        "state = COALESCE(NULLIF(?, ''), state), " +
        "latitude = CASE WHEN ? = 1 THEN ? ELSE latitude END, " +
        "longitude = CASE WHEN ? = 1 THEN ? ELSE longitude END, " +
        "price_diesel = COALESCE(?, price_diesel), " +
        "price_premium_diesel = COALESCE(?, price_premium_diesel), " +
        "price_unleaded_91 = COALESCE(?, price_unleaded_91), " +
        "price_e10 = COALESCE(?, price_e10), " +
        "price_premium_95 = COALESCE(?, price_premium_95), " +
        "price_premium_98 = COALESCE(?, price_premium_98), " +
        "price_lpg = COALESCE(?, price_lpg), " +
        "updated_at = ? " +
        "WHERE id = ?"

    fun pickSingleNearestBundled(
        liveLat: Double,
        liveLon: Double,
        candidates: List<Candidate>
    ): Candidate? {
        if (!liveLat.isFinite() || !liveLon.isFinite()) return null
        var best: Candidate? = null
        var bestDistance = Double.MAX_VALUE
        for (candidate in candidates) {
            // Only bundled rows are eligible, and non-finite candidate coordinates are skipped so
            // NaN distances never reach the comparison.
            if (!candidate.id.startsWith(BUNDLED_ID_PREFIX)) continue
            if (!candidate.latitude.isFinite() || !candidate.longitude.isFinite()) continue
            val distance = haversineKm(
                liveLat,
                liveLon,
                candidate.latitude,
                candidate.longitude
            )
            // Strict < keeps the first of equally near candidates. Candidates at 0.05 and 0.09 km
            // give the 0.05 one, and a lone 0.09 km candidate gives null.
            if (distance <= MAX_MERGE_KM && distance < bestDistance) {
                best = candidate
                bestDistance = distance
            }
        }
        return best
    }

    fun haversineKm(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double
    ): Double {
        val earthRadiusKm = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lon2 - lon1)
        val lat1Rad = Math.toRadians(lat1)
        val lat2Rad = Math.toRadians(lat2)
        val a = sin(dLat / 2.0) * sin(dLat / 2.0) +
            cos(lat1Rad) * cos(lat2Rad) * sin(dLng / 2.0) * sin(dLng / 2.0)
        // Clamping a to [0,1] stops rounding error from pushing sqrt or asin outside their domain
        // for near-identical or antipodal points.
        val c = 2.0 * asin(sqrt(a.coerceIn(0.0, 1.0)))
        return earthRadiusKm * c
    }

    data class Candidate(
        val id: String,
        val latitude: Double,
        val longitude: Double
    )
}

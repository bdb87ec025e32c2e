/*
 * Fetches fuel station and price data from remote endpoints and turns it into records for the
 * local FuelRepository. The companion's pure functions parse JSON payloads into station, compact
 * price and nationwide entries, all sharing one price convention: a value in 40.0..449.9 is a
 * price, -1.0 marks an outage, and null means no usable data. The instance methods run on
 * Dispatchers.IO. syncAroundCoordinate pages through a bounding-box query, upserts and prunes, and
 * throttles repeat calls per scope in memory. The two nationwide syncs send the stored ETag, so a
 * 304 reply leaves stored data untouched. Each sync writes its timestamps to TileMetadataStore
 * only after the repository write succeeds.
 */
package studio.calvaro.hitchnav.core.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.cos
import kotlin.math.roundToInt

/**
 * Holds no configuration of its own; the only instance state is the in-memory throttle map, so
 * throttling applies per instance and resets when the instance is recreated.
 */
class FuelPriceSyncClient {

    companion object {
        const val WORKER_FUEL_LIVE_URL = "https://sync.example/api/fuel-stations/live"
        const val WORKER_FUEL_PRICES_LIVE_URL = "https://sync.example/api/fuel-prices/live"
        const val WORKER_FUEL_DIRECTORY_NATIONWIDE_URL =
            "https://sync.example/api/fuel/directory/nationwide"
        const val WORKER_FUEL_PRICES_NATIONWIDE_URL =
            "https://sync.example/api/fuel/prices/nationwide"
        const val USER_AGENT = "HitchNav-Android/2.0 (+https://app.example)"
        /** Statutory station table (PostgREST) queried by syncAroundCoordinate. */
        const val SUPABASE_FUEL_URL = "https://fuel-db.example/rest/v1/fuel_stations"
        /** The feed's anon key comes from configuration (system property hitchnav.fuelAnonKey). */
        val FUEL_SUPABASE_ANON_KEY: String get() = System.getProperty("hitchnav.fuelAnonKey", "")

        /** Radius used for coordinate fetch and price sync. */
        const val DEFAULT_SYNC_RADIUS_KM = 150.0
        /**
         * Thirty minutes; a coordinate sync with the same scope key inside this window is skipped
         * unless forced.
         */
        const val PRICE_SYNC_INTERVAL_MS = 30L * 60L * 1000L
        /**
         * Metadata keys under which the last ETag of each nationwide endpoint is stored and read
         * back for If-None-Match.
         */
        const val KEY_DIRECTORY_ETAG = "fuel_directory_etag"
        const val KEY_PRICES_ETAG = "fuel_prices_etag"
        private const val TAG = "FuelPriceSync"
        /**
         * Together with PRUNE_INSET_KM, sets the radius kept after a coordinate sync; see
         * pruneRadiusFor.
         */
        private const val MIN_PRUNE_RADIUS_KM = 50.0
        private const val PRUNE_INSET_KM = 15.0
        /** Ignore per-fuel updates more than this older than the API's batch freshness timestamp. */
        private const val MAX_DISCONTINUED_GRADE_AGE_MS = 365L * 24L * 60L * 60L * 1000L

        /** Returns the latitude and longitude deltas in degrees for [radiusKm] around [lat]. */
        fun latLonDeltas(radiusKm: Double, lat: Double): Pair<Double, Double> {
            // 111.32 km per degree is used for both axes, and longitude is scaled by cos(lat),
            // clamped at 0.2 so the divisor never approaches zero near the poles; at lat -33.87,
            // cos≈0.830, so 150 km gives a lonDelta of about 1.62°.
            val lonDelta = radiusKm / (cos(Math.toRadians(lat)).coerceAtLeast(0.2) * 111.32)
            // Latitude delta comes first in the pair; at 150 km it is 150/111.32 ≈ 1.35°.
            return radiusKm / 111.32 to lonDelta
        }

        /**
         * Keeps slightly less than was fetched, so stations near the fetch edge are dropped; for
         * example, 150 gives 135, while 60 gives 45, which is raised to the 50 km floor.
         */
        fun pruneRadiusFor(radiusKm: Double): Double {
            return (radiusKm - PRUNE_INSET_KM).coerceAtLeast(MIN_PRUNE_RADIUS_KM)
        }

        /**
         * Maps each FuelType to the grade code used in API queries; the when is exhaustive, so
         * adding a FuelType forces a new branch here.
         */
        fun FuelType.toApiQueryParam(): String = when (this) {
            FuelType.DIESEL -> "DIESEL"
            FuelType.PREMIUM_DIESEL -> "PremDSL"
            FuelType.UNLEADED_91 -> "U91"
            FuelType.E10 -> "E10"
            FuelType.PREMIUM_95 -> "U95"
            FuelType.PREMIUM_98 -> "U98"
            FuelType.LPG -> "LPG"
        }

        /**
         * Parses the compact one-fuel price payload, and returns an empty response with the
         * current time and requestedFuelType if the JSON is malformed.
         */
        fun parseCompactFuelPricesResponse(
            jsonString: String,
            requestedFuelType: FuelType = FuelType.DIESEL
        ): CompactFuelPricesResponse {
            return runCatching {
                val root = JSONObject(jsonString)
                // A missing fetchedAt falls back to the local clock, and that value is also the
                // default timestamp for each row.
                val fetchedAt = root.optLong("fetchedAt", System.currentTimeMillis())
                // Accepts several spellings per grade, compared upper-cased; an unknown or absent
                // fuelType keeps the grade the caller asked for.
                val fuelType = when (root.optString("fuelType", "").trim().uppercase(Locale.US)) {
                    "ULP", "U91", "UNLEADED_91" -> FuelType.UNLEADED_91
                    "DIESEL", "DL" -> FuelType.DIESEL
                    "E10" -> FuelType.E10
                    "LPG", "AUTOGAS" -> FuelType.LPG
                    "U95", "P95", "PREMIUM_95" -> FuelType.PREMIUM_95
                    "U98", "P98", "PREMIUM_98" -> FuelType.PREMIUM_98
                    "PREMDSL", "PDL", "PREMIUM_DIESEL" -> FuelType.PREMIUM_DIESEL
                    else -> requestedFuelType
                }
                // Missing "prices" array is not an error; it yields an empty list that still
                // carries the parsed fetchedAt and fuel type.
                val rows = root.optJSONArray("prices") ?: return@runCatching CompactFuelPricesResponse(
                    fetchedAt = fetchedAt,
                    fuelType = fuelType,
                    prices = emptyList()
                )
                val parsed = ArrayList<CompactFuelPriceEntry>()
                for (idx in 0 until rows.length()) {
                    val row = rows.optJSONObject(idx) ?: continue
                    val id = row.optString("id", "").trim()
                    val rawPrice = row.optDouble("p", Double.NaN)
                    val updatedAt = row.optLong("u", fetchedAt)
                    // Rows without an id or a numeric price are dropped, and a zero price counts
                    // as no data rather than an outage.
                    if (id.isEmpty() || rawPrice.isNaN() || rawPrice == 0.0) continue
                    val normalizedPrice = when {
                        // Negative values or values of 450 and above become the -1.0 outage
                        // marker; values from just above 0 up to below 40 are skipped entirely, so
                        // 12.5 disappears while -5 becomes -1.0.
                        rawPrice < 0.0 || rawPrice >= 450.0 -> -1.0
                        rawPrice !in 40.0..449.9 -> continue
                        else -> rawPrice
                    }
                    parsed.add(
                        CompactFuelPriceEntry(
                            id = id,
                            priceCents = normalizedPrice,
                            updatedAt = updatedAt
                        )
                    )
                }
                CompactFuelPricesResponse(fetchedAt = fetchedAt, fuelType = fuelType, prices = parsed)
            }.getOrElse {
                CompactFuelPricesResponse(fetchedAt = System.currentTimeMillis(), fuelType = requestedFuelType, prices = emptyList())
            }
        }

        /**
         * Parses the live fuel prices response (API message list shape with `prices` objects)
         * into a list of [FuelStationRecord].
         */
        fun parseLiveFuelPricesResponse(
            jsonString: String,
            nowMs: Long = System.currentTimeMillis()
        ): List<FuelStationRecord> {
            val root = runCatching { JSONObject(jsonString) }.getOrNull() ?: return emptyList()
            val message = root.optJSONObject("message") ?: return emptyList()
            val list = message.optJSONArray("list") ?: return emptyList()

            // Calculate API's freshness baseline (used to detect stale/discontinued grades)
            var maxApiUpdated = 0L
            for (idx in 0 until list.length()) {
                val obj = list.optJSONObject(idx) ?: continue
                val pricesObj = obj.optJSONObject("prices") ?: continue
                val keys = pricesObj.keys()
                while (keys.hasNext()) {
                    val fuelObj = pricesObj.optJSONObject(keys.next())
                    // Grades that are not objects, or that lack "updated", count as 0 and never
                    // raise the baseline.
                    val updated = fuelObj?.optLong("updated", 0L) ?: 0L
                    if (updated > maxApiUpdated) {
                        maxApiUpdated = updated
                    }
                }
            }

            val results = ArrayList<FuelStationRecord>(list.length())
            for (idx in 0 until list.length()) {
                val obj = list.optJSONObject(idx) ?: continue
                val locationObj = obj.optJSONObject("location") ?: continue
                // Fall back to y/x when lat/lng are missing
                val lat = locationObj.optDouble("lat", locationObj.optDouble("y", Double.NaN))
                val lon = locationObj.optDouble("lng", locationObj.optDouble("x", Double.NaN))
                // Stations without usable coordinates are skipped because records are placed and
                // pruned by position.
                if (lat.isNaN() || lon.isNaN()) continue

                val rawId = obj.optString("id", "")
                // Prefix IDs with "fuel-live-"
                val finalId = if (rawId.isNotBlank()) "fuel-live-$rawId" else "fuel-live-${lat}_$lon"
                val stationName = obj.optString("name", "Service Station")
                val brand = obj.optString("brand", "")
                val combinedInput = "$brand $stationName"
                // Brand and name are joined so FuelBrand.fromStation can match on either when the
                // brand field is empty.
                val normalizedBrand = FuelBrand.fromStation(combinedInput).displayName
                val address = obj.optString("address", "")
                val suburb = obj.optString("suburb", "")
                val state = obj.optString("state", "")
                val hasRestrooms = obj.optBoolean("restrooms", true) // Assume restrooms if missing

                val pricesObj = obj.optJSONObject("prices")
                var dieselP1: Double? = null
                var dieselP2: Double? = null
                var u91P: Double? = null
                var e10P: Double? = null
                var u95P: Double? = null
                var u98P: Double? = null
                var lpgP: Double? = null

                if (pricesObj != null) {
                    // Diesel falls back through premium, truck and bio diesel, and premium diesel
                    // then falls back to that result; a station listing only TruckDSL at 199.9
                    // gets 199.9 for both.
                    val diesel = extractFreshPrice(pricesObj, "DIESEL", maxApiUpdated)
                    val premDsl = extractFreshPrice(pricesObj, "PremDSL", maxApiUpdated)
                    val truckDsl = extractFreshPrice(pricesObj, "TruckDSL", maxApiUpdated)
                    val bioDsl = extractFreshPrice(pricesObj, "BioDSL", maxApiUpdated)

                    // Apply grade fallbacks for DIESEL and PREMIUM_DIESEL
                    dieselP1 = pickPositiveOrOutage(diesel, premDsl, truckDsl, bioDsl)
                    dieselP2 = pickPositiveOrOutage(premDsl, dieselP1)

                    val u91 = extractFreshPrice(pricesObj, "U91", maxApiUpdated)
                    val e10 = extractFreshPrice(pricesObj, "E10", maxApiUpdated)
                    val u95 = extractFreshPrice(pricesObj, "U95", maxApiUpdated)
                    val u98 = extractFreshPrice(pricesObj, "U98", maxApiUpdated)

                    // Apply grade fallbacks for UNLEADED_91, PREMIUM_95, and PREMIUM_98
                    u91P = pickPositiveOrOutage(u91, e10, u95)
                    e10P = e10
                    u95P = pickPositiveOrOutage(u95, u98, u91P)
                    u98P = pickPositiveOrOutage(u98, u95P)

                    lpgP = extractFreshPrice(pricesObj, "LPG", maxApiUpdated)
                }

                // Add only if we found at least one valid price/outage signal
                if (dieselP1 != null || dieselP2 != null || u91P != null || e10P != null || u95P != null || u98P != null || lpgP != null) {
                    results.add(
                        FuelStationRecord(
                            id = finalId,
                            name = stationName,
                            brand = normalizedBrand,
                            town = suburb,
                            address = address,
                            state = state,
                            latitude = lat,
                            longitude = lon,
                            hasToilets = hasRestrooms,
                            priceDiesel = dieselP1,
                            pricePremiumDiesel = dieselP2,
                            priceUnleaded91 = u91P,
                            priceE10 = e10P,
                            pricePremium95 = u95P,
                            pricePremium98 = u98P,
                            priceLpg = lpgP,
                            updatedAt = nowMs
                        )
                    )
                }
            }
            return results
        }

        /**
         * Returns only the stations that matched a price entry, each updated for the one grade in
         * fuelType; unmatched stations are not included, and either list being empty returns an
         * empty list.
         */
        fun applyCompactPricesToStations(
            existing: List<FuelStationRecord>,
            compactPrices: List<CompactFuelPriceEntry>,
            fuelType: FuelType,
            nowMs: Long = System.currentTimeMillis()
        ): List<FuelStationRecord> {
            if (existing.isEmpty() || compactPrices.isEmpty()) return emptyList()
            val priceById = HashMap<String, CompactFuelPriceEntry>(compactPrices.size)
            compactPrices.forEach { entry ->
                val normalized = entry.id.removePrefix("fuel-live-").removePrefix("statutory-")
                priceById[normalized] = entry
            }
            val out = ArrayList<FuelStationRecord>()
            existing.forEach { station ->
                val normalizedStationId = station.id.removePrefix("fuel-live-").removePrefix("statutory-")
                val hit = priceById[station.id] ?: priceById[normalizedStationId] ?: return@forEach
                // Never moves a station's timestamp backwards past nowMs, even when the entry's
                // own timestamp is older.
                val updatedAt = maxOf(nowMs, hit.updatedAt)
                val updated = when (fuelType) {
                    FuelType.DIESEL -> station.copy(priceDiesel = hit.priceCents, updatedAt = updatedAt)
                    FuelType.PREMIUM_DIESEL -> station.copy(pricePremiumDiesel = hit.priceCents, updatedAt = updatedAt)
                    FuelType.UNLEADED_91 -> station.copy(priceUnleaded91 = hit.priceCents, updatedAt = updatedAt)
                    FuelType.E10 -> station.copy(priceE10 = hit.priceCents, updatedAt = updatedAt)
                    FuelType.PREMIUM_95 -> station.copy(pricePremium95 = hit.priceCents, updatedAt = updatedAt)
                    FuelType.PREMIUM_98 -> station.copy(pricePremium98 = hit.priceCents, updatedAt = updatedAt)
                    FuelType.LPG -> station.copy(priceLpg = hit.priceCents, updatedAt = updatedAt)
                }
                out.add(updated)
            }
            return out
        }

        /**
         * Returns null for an absent, discontinued or unparseable grade, -1.0 for an outage, and
         * otherwise the price in 40.0..449.9.
         */
        private fun extractFreshPrice(pricesObj: JSONObject, key: String, maxApiUpdated: Long): Double? {
            val fObj = pricesObj.optJSONObject(key) ?: return null
            val fUpdated = fObj.optLong("updated", 0L)
            val staleMs = maxApiUpdated - fUpdated
            // Only applies when both timestamps exceed 1_000_000_000_000, so a grade missing
            // "updated" (read as 0) or an empty baseline never counts as discontinued.
            val isExplicitlyDiscontinued = maxApiUpdated > 1_000_000_000_000L &&
                fUpdated > 1_000_000_000_000L &&
                staleMs > MAX_DISCONTINUED_GRADE_AGE_MS
            if (isExplicitlyDiscontinued) return null

            val isOut = fObj.optBoolean("outOfStock", false) || fObj.optBoolean("unavailable", false)
            val amountStr = fObj.optString("amount", "").trim().lowercase(Locale.US)
            // Outage is detected either from boolean flags or from a textual amount such as "N/A",
            // which is lower-cased before comparison.
            val out = isOut || amountStr in setOf("n/a", "na", "out", "unavailable")
            if (out) return -1.0

            val amt = fObj.optDouble("amount", Double.NaN)
            if (amt.isNaN()) return null
            // Numeric amounts at or below zero, or at 450 and above, are outages; values between 0
            // and 40 return null, so 25.0 gives null while 0.0 gives -1.0.
            if (amt <= 0.0 || amt >= 450.0) return -1.0
            return if (amt in 40.0..449.9) amt else null
        }

        /**
         * Prefers any real price, primary first, then in fallback order; only when none is
         * positive does an outage marker win. With primary -1.0 and a fallback of 189.9 the result
         * is 189.9, and when all are null the result is null.
         */
        private fun pickPositiveOrOutage(primary: Double?, vararg fallbacks: Double?): Double? {
            if (primary != null && primary > 0.0) return primary
            fallbacks.forEach { if (it != null && it > 0.0) return it }
            if (primary != null && primary < 0.0) return -1.0
            fallbacks.forEach { if (it != null && it < 0.0) return -1.0 }
            return null
        }

        /**
         * Parses the nationwide directory's short keys (c code, n name, b brand, t suburb, a
         * address, s state, la/lo coordinates); rows without a code are skipped.
         */
        fun parseNationwideDirectoryResponse(jsonString: String): List<NationwideDirectoryEntry> {
            val root = runCatching { JSONObject(jsonString) }.getOrNull() ?: return emptyList()
            val stations = root.optJSONArray("stations") ?: return emptyList()
            val out = ArrayList<NationwideDirectoryEntry>(stations.length())
            for (idx in 0 until stations.length()) {
                val row = stations.optJSONObject(idx) ?: continue
                val code = row.optString("c", "").trim()
                if (code.isEmpty()) continue
                val latitude = row.optDouble("la", Double.NaN)
                val longitude = row.optDouble("lo", Double.NaN)
                out.add(
                    NationwideDirectoryEntry(
                        id = code,
                        name = row.optString("n", ""),
                        brand = row.optString("b", ""),
                        town = row.optString("t", ""),
                        address = row.optString("a", ""),
                        state = row.optString("s", ""),
                        latitude = if (latitude.isNaN()) 0.0 else latitude,
                        longitude = if (longitude.isNaN()) 0.0 else longitude
                    )
                )
            }
            return out
        }

        /**
         * Builds one entry per station code with a map of every numeric grade under "p";
         * non-numeric grade values are dropped and a missing "u" becomes 0.
         */
        fun parseNationwidePricesResponse(jsonString: String): List<NationwidePriceEntry> {
            val root = runCatching { JSONObject(jsonString) }.getOrNull() ?: return emptyList()
            val prices = root.optJSONArray("prices") ?: return emptyList()
            val out = ArrayList<NationwidePriceEntry>(prices.length())
            for (idx in 0 until prices.length()) {
                val row = prices.optJSONObject(idx) ?: continue
                val code = row.optString("c", "").trim()
                if (code.isEmpty()) continue
                val pMap = HashMap<String, Double>()
                val pObj = row.optJSONObject("p")
                if (pObj != null) {
                    val keys = pObj.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val value = pObj.optDouble(key, Double.NaN)
                        if (!value.isNaN()) {
                            pMap[key] = value
                        }
                    }
                }
                out.add(
                    NationwidePriceEntry(
                        id = code,
                        prices = pMap,
                        updatedAt = row.optLong("u", 0L)
                    )
                )
            }
            return out
        }

        /**
         * Parses one page of statutory station rows (a JSON array) into records with ids under
         * the live statutory prefix; each grade column present gets the shared price convention.
         */
        fun parseStatutoryPayload(jsonString: String, nowMs: Long = System.currentTimeMillis()): List<FuelStationRecord> {
            val rows = runCatching { org.json.JSONArray(jsonString) }.getOrNull() ?: return emptyList()
            val out = ArrayList<FuelStationRecord>(rows.length())
            for (idx in 0 until rows.length()) {
                val row = rows.optJSONObject(idx) ?: continue
                val id = row.optString("id", "").trim()
                val lat = row.optDouble("latitude", Double.NaN)
                val lon = row.optDouble("longitude", Double.NaN)
                if (id.isEmpty() || lat.isNaN() || lon.isNaN()) continue
                fun grade(type: FuelType): Double? {
                    val v = row.optDouble(type.columnKey, Double.NaN)
                    return when {
                        v.isNaN() || v == 0.0 -> null
                        v < 0.0 || v >= 450.0 -> -1.0
                        v in 40.0..449.9 -> v
                        else -> null
                    }
                }
                val name = row.optString("name", "Service Station")
                out.add(
                    FuelStationRecord(
                        id = FuelStationRebrandSync.LIVE_STATUTORY_ID_PREFIX + id,
                        name = name,
                        brand = FuelBrand.fromStation("${row.optString("brand", "")} $name").displayName,
                        town = row.optString("suburb", ""),
                        address = row.optString("address", ""),
                        state = row.optString("state", ""),
                        latitude = lat,
                        longitude = lon,
                        hasToilets = row.optBoolean("restrooms", false),
                        priceDiesel = grade(FuelType.DIESEL),
                        pricePremiumDiesel = grade(FuelType.PREMIUM_DIESEL),
                        priceUnleaded91 = grade(FuelType.UNLEADED_91),
                        priceE10 = grade(FuelType.E10),
                        pricePremium95 = grade(FuelType.PREMIUM_95),
                        pricePremium98 = grade(FuelType.PREMIUM_98),
                        priceLpg = grade(FuelType.LPG),
                        updatedAt = row.optLong("updated_at", nowMs),
                    )
                )
            }
            return out
        }

        /**
         * Both nationwide syncs treat 304 as success without rewriting data.
         */
        fun isNotModified(code: Int): Boolean = code == 304
    }

    /**
     * Maps each scope key to the time of its last sync that returned stations; a concurrent map so
     * several coroutines can read and write it.
     */
    private val lastSyncByScopeAndFuel = ConcurrentHashMap<String, Long>()

    private val okHttpClient = HitchHttpClient.shared

    private fun Double.scaledTo4(): String = String.format(Locale.US, "%.4f", this)

    suspend fun syncAroundCoordinate(
        fuelRepository: FuelRepository,
        metadataStore: TileMetadataStore,
        lat: Double,
        lon: Double,
        fuelType: FuelType,
        radiusKm: Double = DEFAULT_SYNC_RADIUS_KM,
        force: Boolean = false,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean = withContext(Dispatchers.IO) {
        // Never fetch more than DEFAULT_SYNC_RADIUS_KM from a coordinate.
        val effectiveRadius = radiusKm.coerceAtMost(DEFAULT_SYNC_RADIUS_KM)
        // The key combines coordinate, rounded radius and fuel type, so changing any of them
        // bypasses the throttle.
        val scopeKey = "coord:${lat.scaledTo4()},${lon.scaledTo4()}:${effectiveRadius.roundToInt()}:${fuelType.name}"
        val lastSync = lastSyncByScopeAndFuel[scopeKey] ?: 0L
        // A skipped call reports true, so callers see it as a successful sync.
        if (!force && nowMs - lastSync < PRICE_SYNC_INTERVAL_MS) {
            Log.i(TAG, "Skipping sync for $fuelType around $lat,$lon: within sync interval.")
            return@withContext true
        }

        // Bounding box around coordinate
        val latDelta = effectiveRadius / 111.32 // km per degree latitude
        // Same formula as latLonDeltas, which keeps the fetched box consistent with the radius
        // passed to pruneRadiusFor.
        val lonDelta = effectiveRadius / (111.32 * cos(Math.toRadians(lat)).coerceAtLeast(0.2))

        val minLat = lat - latDelta
        val maxLat = lat + latDelta
        val minLon = lon - lonDelta
        val maxLon = lon + lonDelta

        return@withContext try {
            // Query only the requested fuel column.
            val querySelect = "id, name, brand, suburb, address, state, latitude, longitude, " +
                "24h, shop, prices_shop, carwash, restrooms, parking, ${fuelType.columnKey}, updated_at"
            // Each bound is a separate filter, so only stations inside the box are returned.
            val query = "select=$querySelect" +
                    "&latitude=gte.$minLat" +
                    "&latitude=lte.$maxLat" +
                    "&longitude=gte.$minLon" +
                    "&longitude=lte.$maxLon" +
                    "&order=id.asc"

            val allStations = mutableListOf<FuelStationRecord>()
            var offset = 0
            val pageSize = 1000
            var isComplete = true

            // Pagination loop
            while (true) {
                val req = Request.Builder()
                    .url("$SUPABASE_FUEL_URL?$query")
                    .header("apikey", FUEL_SUPABASE_ANON_KEY)
                    .get()
                    .apply {
                        // The first page is requested without a Range header; later pages ask for
                        // rows offset through offset+999.
                        if (offset > 0) {
                            header("Range", "$offset-${offset + pageSize - 1}")
                        }
                    }
                    .build()

                val pageStations = okHttpClient.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        Log.d(TAG, "Coordinate fetch failed page at offset $offset, code=${resp.code}")
                        // A failed page ends paging, but stations already gathered from earlier
                        // pages are still stored and the call can still return true.
                        isComplete = false
                        return@use null
                    }

                    val json = resp.body?.string() ?: "[]"
                    // An absent body is treated as an empty array, so it ends paging as a short
                    // page.
                    parseStatutoryPayload(json).sortedBy { it.id }
                }

                if (pageStations == null) break
                allStations.addAll(pageStations)

                // A page shorter than pageSize is the last one.
                if (pageStations.size < pageSize) {
                    break // Reached the end of pagination
                }
                offset += pageSize
                // Cap on the number of pages requested
                if (offset >= 4000) break
            }

            if (allStations.isNotEmpty()) {
                fuelRepository.upsertLiveStationPrices(allStations, nowMs)
                // Pruning runs after the upsert, with a smaller radius than was fetched, so newly
                // written stations near the centre are kept.
                fuelRepository.pruneRetiredLiveStations(allStations.map { it.id }, lat, lon, pruneRadiusFor(effectiveRadius), nowMs)
                FreshnessManager.recordDatasetUpdated(metadataStore, FreshnessDataset.FUEL_PRICES, nowMs)
                FreshnessManager.recordDatasetUpdated(metadataStore, FreshnessDataset.FUEL_DIRECTORY, nowMs)
                Log.i(TAG, "Fuel coordinate sync around $lat,$lon (radius $effectiveRadius km) upserted ${allStations.size} stations.")
                // The throttle timestamp is set only when stations were stored, so an empty result
                // is retried on the next call.
                lastSyncByScopeAndFuel[scopeKey] = nowMs
                true
            } else {
                Log.i(TAG, "Fuel coordinate sync around $lat,$lon returned 0 stations.")
                // With no stations, the result is false only when a page request failed; an empty
                // but successful reply returns true.
                isComplete
            }
        } catch (ex: Exception) {
            Log.w(TAG, "Fuel coordinate sync network error around $lat,$lon", ex)
            // Any exception, including a failed repository write, returns false and leaves the
            // throttle timestamp unchanged.
            false
        }
    }

    suspend fun syncNationwideDirectory(
        fuelRepository: FuelRepository,
        metadataStore: TileMetadataStore,
        force: Boolean = false,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean {
        return withContext(Dispatchers.IO) {
            // Read before the request so the stored ETag can be sent as If-None-Match.
            val oldEtag = metadataStore.getValue(KEY_DIRECTORY_ETAG)
            try {
                val request = Request.Builder()
                    .url(WORKER_FUEL_DIRECTORY_NATIONWIDE_URL)
                    .header("Accept", "application/json")
                    .header("User-Agent", USER_AGENT)
                    .apply { oldEtag?.let { header("If-None-Match", it) } }
                    .build()
                okHttpClient.newCall(request).execute().use { response ->
                    if (isNotModified(response.code)) return@withContext true
                    if (!response.isSuccessful) return@withContext false
                    val body = response.body?.string().orEmpty()
                    // Replaces the whole directory with the parsed entries; an unparseable body
                    // parses to an empty list and is still passed on.
                    fuelRepository.mergeNationwideDirectory(parseNationwideDirectoryResponse(body))
                    // The new ETag is written only after the directory is replaced, so a failed
                    // write leaves the old tag and the next call downloads again.
                    response.header("ETag")?.let { metadataStore.putValue(KEY_DIRECTORY_ETAG, it) }
                    FreshnessManager.recordDatasetUpdated(metadataStore, FreshnessDataset.FUEL_DIRECTORY, nowMs)
                    true
                }
            } catch (_: Exception) {
                false
            }
        }
    }

    suspend fun syncNationwidePrices(
        fuelRepository: FuelRepository,
        metadataStore: TileMetadataStore,
        force: Boolean = false,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean {
        return withContext(Dispatchers.IO) {
            // Same flow as the directory sync, against the prices endpoint and its own ETag key.
            val oldEtag = metadataStore.getValue(KEY_PRICES_ETAG)
            try {
                val request = Request.Builder()
                    .url(WORKER_FUEL_PRICES_NATIONWIDE_URL)
                    .header("Accept", "application/json")
                    .header("User-Agent", USER_AGENT)
                    .apply { oldEtag?.let { header("If-None-Match", it) } }
                    .build()
                okHttpClient.newCall(request).execute().use { response ->
                    if (isNotModified(response.code)) return@withContext true
                    if (!response.isSuccessful) return@withContext false
                    val body = response.body?.string().orEmpty()
                    // Prices are upserted rather than replaced, so codes absent from this payload
                    // keep their previous prices.
                    fuelRepository.applyNationwidePrices(parseNationwidePricesResponse(body), nowMs)
                    response.header("ETag")?.let { metadataStore.putValue(KEY_PRICES_ETAG, it) }
                    // Only a full successful download updates the price sync time; a 304 leaves it
                    // unchanged.
                    FreshnessManager.recordDatasetUpdated(metadataStore, FreshnessDataset.FUEL_PRICES, nowMs)
                    true
                }
            } catch (_: Exception) {
                false
            }
        }
    }
}

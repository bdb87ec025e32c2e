/*
 * Copies the bundled SQLite file from the app assets into the databases directory, then opens it
 * read-only to answer two queries. The hospital query scans every placed, non-excluded row and
 * computes a haversine distance from the caller for each one. It then passes the rows to
 * sortEmergencyHospitals, which does the ranking and trimming. The emergency-number query returns
 * the given state's rows before the national rows, and falls back to a fixed list when it can't
 * answer. Both queries call ensureAssetCopied before opening the file, and that method holds
 * copyLock. The companion object adds formatting of coordinates and a rough estimate of the
 * Australian state from a location.
 */
package studio.calvaro.hitchnav.core.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the bundled SQLite hospital + emergency-number dataset.
 *
 * `assets/hospitals.sqlite` is copied into the app databases directory.
 * It is not downloaded at runtime.
 */
class HospitalRepository(context: Context) {

    /**
     * Keeping the application context rather than the one passed in means this object does not
     * hold on to a shorter-lived context.
     */
    private val appContext = context.applicationContext

    /**
     * Lazy, so the path is first resolved inside a query running on the IO dispatcher.
     */
    private val dbFile: File by lazy {
        appContext.getDatabasePath(DB_NAME)
    }

    // ── Main query (hospitals only) ───────────────────────────────────────────

    /**
     * Returns nearest-facility results for emergency display.
     * Specialist/day-only facilities are excluded before the final top-[limit] selection.
     *
     * Distance calculation: haversine straight-line distance, on the IO dispatcher.
     */
    suspend fun queryNearestHospitals(
        lat: Double,
        lon: Double,
        limit: Int = 8
    ): List<HospitalFacility> = withContext(Dispatchers.IO) {
        // NaN or infinite input would turn every distance into NaN, so the method returns before
        // touching the disk.
        if (!lat.isFinite() || !lon.isFinite()) return@withContext emptyList()
        ensureAssetCopied()

        // A missing or unreadable file yields an empty list instead of an exception reaching the
        // caller.
        val db = runCatching {
            SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY)
        }.getOrNull() ?: return@withContext emptyList()

        // use closes the database after the block, and the block's last expression becomes the
        // method's result.
        db.use {
            val results = ArrayList<HospitalFacility>(64)
            // Exclude non-acute day/specialist facilities.
            val sql = """
                SELECT id, name, tier, has_ed, phone, address, suburb, state, postcode, lat, lon
                FROM hospitals
                WHERE tier != ?
                  AND lat != 0.0
                  AND lon != 0.0
            """.trimIndent()

            // Rows where either coordinate is exactly 0.0 are skipped as unplaced. The cursor
            // reads columns by position in the SELECT list, so reordering that list breaks indices
            // 0 to 10.
            db.rawQuery(sql, arrayOf(EXCLUDED_TIER)).use { cursor ->
                while (cursor.moveToNext()) {
                    val hLat = cursor.getDouble(9)
                    val hLon = cursor.getDouble(10)
                    // Every row is measured here in Kotlin, because the SQL has no distance bound
                    // and returns the whole table.
                    val km   = haversineKm(lat, lon, hLat, hLon)
                    // For example, a facility 10 km away in a straight line gets an
                    // estimatedRoadKm of 12.2.
                    results += HospitalFacility(
                        id               = cursor.getInt(0),
                        name             = cursor.getString(1) ?: "",
                        tier             = cursor.getString(2) ?: "",
                        hasEd            = cursor.getInt(3) == 1,
                        phone            = cursor.getString(4)?.ifBlank { null },
                        address          = cursor.getString(5)?.ifBlank { null },
                        suburb           = cursor.getString(6)?.ifBlank { null },
                        state            = cursor.getString(7) ?: "",
                        postcode         = cursor.getString(8)?.ifBlank { null },
                        lat              = hLat,
                        lon              = hLon,
                        straightLineKm   = km,
                        // Rough road-distance estimate from the straight-line distance.
                        estimatedRoadKm  = km * 1.22
                    )
                }
            }

            sortEmergencyHospitals(results, limit)
        }
    }

    // ── Emergency numbers query ───────────────────────────────────────────────

    /**
     * Returns emergency numbers for the given [stateCode] (e.g. "NSW", "QLD").
     * Also includes all "ALL" (national) entries, listed after the state's own entries.
     */
    suspend fun queryEmergencyNumbersForState(stateCode: String?): List<EmergencyNumberEntry> =
        withContext(Dispatchers.IO) {
            // When the database can't be opened, the method returns the fixed fallback list.
            ensureAssetCopied()

            val db = runCatching {
                SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY)
            }.getOrNull() ?: return@withContext defaultEmergencyNumbers()

            // A null state becomes an empty string, which matches no state row, so only the 'ALL'
            // rows come back. Input such as " nsw " becomes "NSW", and Locale.US keeps the case
            // mapping independent of the device locale.
            val cleanState = stateCode?.trim()?.uppercase(Locale.US).orEmpty()
            db.use {
                val sql = """
                    SELECT state, service_name, phone, category, notes
                    FROM emergency_numbers
                    WHERE state = ? OR state = 'ALL'
                    ORDER BY CASE WHEN state = ? THEN 0 ELSE 1 END, id ASC
                """.trimIndent()

                val results = mutableListOf<EmergencyNumberEntry>()
                // The same value is bound twice because the WHERE clause and the ORDER BY CASE
                // each have their own placeholder.
                db.rawQuery(sql, arrayOf(cleanState, cleanState)).use { cursor ->
                    while (cursor.moveToNext()) {
                        results += EmergencyNumberEntry(
                            state       = cursor.getString(0) ?: "",
                            serviceName = cursor.getString(1) ?: "",
                            phone       = cursor.getString(2) ?: "",
                            category    = cursor.getString(3) ?: "",
                            notes       = cursor.getString(4)?.ifBlank { null }
                        )
                    }
                }

                // Even an unknown state still gets the national rows, so the fallback is used only
                // when the table gives nothing at all.
                if (results.isEmpty()) defaultEmergencyNumbers() else results
            }
        }

    // ── DB lifecycle ──────────────────────────────────────────────────────────

    private val copyLock = Any()

    /**
     * Copies the pre-built SQLite asset to the app databases directory when the
     * database file is missing or its size differs from the asset's.
     */
    private fun ensureAssetCopied() {
        // Both queries can run at once on IO threads, and the lock stops two of them writing the
        // same file at the same time.
        synchronized(copyLock) {
            dbFile.parentFile?.let { parent ->
                if (!parent.exists()) parent.mkdirs()
            }

            // openFd throws for assets stored compressed, and then -1 switches off the size
            // comparison.
            val assetLength = runCatching {
                appContext.assets.openFd(DB_NAME).use { it.length }
            }.getOrDefault(-1L)

            // For example, an asset of 200000 bytes and a file of 180000 bytes triggers a recopy.
            // With assetLength -1, only a missing file triggers one.
            val shouldCopy = !dbFile.exists() ||
                    (assetLength > 0L && dbFile.length() != assetLength)

            if (!shouldCopy) return

            // FileOutputStream truncates any existing file before the full asset stream is written
            // over it.
            appContext.assets.open(DB_NAME).use { input ->
                FileOutputStream(dbFile).use { output ->
                    input.copyTo(output)
                }
            }
        }
    }

    /** Fallback emergency numbers when the asset DB can't be opened or has no matching rows. */
    private fun defaultEmergencyNumbers(): List<EmergencyNumberEntry> = listOf(
        EmergencyNumberEntry(
            state       = "ALL",
            serviceName = "Triple Zero (Ambulance / Police / Fire)",
            phone       = "000",
            category    = "TRIPLE_ZERO",
            notes       = null
        ),
        EmergencyNumberEntry(
            state       = "ALL",
            serviceName = "Healthdirect (24/7 Free Nurse Triage)",
            phone       = "1800 022 222",
            category    = "NURSE_TRIAGE",
            notes       = null
        )
    )

    // ── Helpers ───────────────────────────────────────────────────────────────

    companion object {
        // This value is bound into the hospital SQL and also checked again in
        // sortEmergencyHospitals.
        const val EXCLUDED_TIER = "SPECIALIST_OR_DAY"
        // The same name serves as the asset name and as the database file name.
        const val DB_NAME = "hospitals.sqlite"
        // Uses a mean Earth radius of 6371 km and returns great-circle kilometres. Identical
        // points give 0.
        fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val r = 6371.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2).pow(2) +
                    cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                    sin(dLon / 2).pow(2)
            // Floating-point rounding can push a slightly above 1, and the sqrt and asin that
            // follow would then return NaN.
            val inner = a.coerceIn(0.0, 1.0)
            return r * 2 * asin(sqrt(inner))
        }

        /**
         * Returns coordinates as a selectable decimal string, e.g.
         * `-33.86000, 151.20000`.
         */
        fun formatDecimalCoords(lat: Double, lon: Double): String =
            String.format(Locale.US, "%.5f, %.5f", lat, lon)

        /**
         * Returns coordinates as degrees, minutes, seconds, e.g.
         * `33°51'35"S 151°12'00"E`.
         */
        fun formatDmsCoords(lat: Double, lon: Double): String =
            "${toDms(lat, posHemisphere = 'N', negHemisphere = 'S')} " +
                toDms(lon, posHemisphere = 'E', negHemisphere = 'W')

        // Seconds are truncated, not rounded. For example, -33.86 gives S, 33 degrees, 0.86 × 60 =
        // 51.6 so 51 minutes, then about 0.6 × 60 = 35.99 truncated to 35 seconds: 33°51'35"S.
        private fun toDms(value: Double, posHemisphere: Char, negHemisphere: Char): String {
            val hemisphere = if (value >= 0.0) posHemisphere else negHemisphere
            val absolute = abs(value)
            val degrees = floor(absolute).toInt()
            val minutesFull = (absolute - degrees) * 60.0
            val minutes = floor(minutesFull + 1e-9).toInt()
            val seconds = ((minutesFull - minutes) * 60.0).toInt().coerceIn(0, 59)
            return String.format(
                Locale.US,
                "%d°%02d'%02d\"%c",
                degrees,
                minutes,
                seconds,
                hemisphere
            )
        }

        /**
         * Approximate Australian state/territory from a location.
         *
         * Uses rough latitude/longitude boundaries; it is not reverse-geocoded.
         */
        fun estimateAustralianState(lat: Double, lon: Double): String = when {
            // The first matching branch wins, so moving a line changes the result. Hobart at -42.9
            // is caught here before any longitude test.
            lat < -39.2 -> "TAS"
            lon < 129.0 -> "WA"
            lat > -26.0 && lon < 138.0 -> "NT"
            lat <= -26.0 && lon < 141.0 -> "SA"
            lat > -29.0 && lon >= 138.0 -> "QLD"
            // Melbourne at (-37.8, 145.0) passes every earlier test and lands here.
            lat < -35.8 && lon >= 141.0 && lon < 150.0 -> "VIC"
            // Canberra at (-35.3, 149.1) is above -35.8, so it misses VIC and matches this box.
            // Points outside the box fall through to NSW.
            lat in -35.9..-35.1 && lon in 148.7..149.4 -> "ACT"
            else -> "NSW"
        }

        /**
         * Takes up to [limit] nearest facilities with an emergency department plus up to
         * three nearest without one, drops duplicate ids, orders non-ED facilities farther
         * than 35 km last and otherwise by distance, and returns the first [limit].
         */
        fun sortEmergencyHospitals(
            facilities: List<HospitalFacility>,
            limit: Int = 8
        ): List<HospitalFacility> {
            // The tier filter is applied again here, so any list passed in is cleaned, not only
            // rows from the hospital query.
            val emergencyOnly = facilities
                .filterNot { it.tier == EXCLUDED_TIER }
                .sortedBy { it.straightLineKm }

            // ED facilities fill up to the full limit, while at most three non-ED facilities are
            // added next to them.
            val withEd = emergencyOnly.filter { it.hasEd }.take(limit)
            val urgentOnly = emergencyOnly.filterNot { it.hasEd }.take(3)

            // false sorts before true, so distant non-ED facilities move to the end, where take
            // trims them first. For example, with limit 8, eight ED facilities within 40 km, and
            // non-ED ones at 5 km and 50 km, the 5 km one ranks second and the 50 km one is
            // dropped. distinctBy keeps the first occurrence of each id.
            return (withEd + urgentOnly)
                .distinctBy { it.id }
                .sortedWith(
                    compareBy<HospitalFacility> { it.hasEd.not() && it.straightLineKm > 35.0 }
                        .thenBy { it.straightLineKm }
                )
                .take(limit)
        }
    }
}

/*
 * Finds the nearest outdoor mobile reception for a position. The suspend entry point rejects
 * non-finite coordinates and initializes CoverageRepository on the IO dispatcher if needed. It
 * then calls the companion's synchronous resolver, which asks the coverage database for the
 * nearest outdoor cell within a cell radius. That result becomes a NearestSignalPoint with
 * haversine distance and an eight-point compass heading. With no cell, it falls back to the given
 * hospital's coordinates, or returns null.
 */
package studio.calvaro.hitchnav.core.data

import android.content.Context
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import studio.calvaro.hitchnav.tools.coverage.CoverageRepository

/**
 * Nearest outdoor mobile reception, from the on-device coverage database.
 * Falls back to the nearest hospital's town when no coverage cell is found within the search radius.
 */
class NearestSignalFinder(context: Context) {

    /**
     * Application context, passed to CoverageRepository initialization.
     */
    private val appContext = context.applicationContext

    suspend fun findNearestSignal(
        userLat: Double,
        userLon: Double,
        nearestHospital: HospitalFacility?,
    ): NearestSignalPoint? = withContext(Dispatchers.IO) {
        // Checked before initialization, so bad coordinates never trigger repository setup.
        if (userLat.isNaN() || userLon.isNaN() || userLat.isInfinite() || userLon.isInfinite()) return@withContext null

        if (!CoverageRepository.isReady()) {
            CoverageRepository.ensureInitialized(appContext)
        }

        return@withContext resolveNearestSignalFromCoverage(
            userLat = userLat,
            userLon = userLon,
            nearestHospital = nearestHospital,
        )
    }

    companion object {

        fun resolveNearestSignalFromCoverage(
            userLat: Double,
            userLon: Double,
            nearestHospital: HospitalFacility?,
            searchRadiusCells: Int = 4,
        ): NearestSignalPoint? {
            if (userLat.isNaN() || userLon.isNaN() || userLat.isInfinite() || userLon.isInfinite()) return null

            // Label order is a non-blank suburb, then the hospital name, then fixed text; ifBlank
            // turns an empty suburb into null so the name is used.
            val town = nearestHospital?.suburb?.ifBlank { null } ?: (nearestHospital?.name ?: "the nearest highway")

            // Find the nearest outdoor coverage cell within the radius
            val nearest = CoverageRepository.findNearestOutdoorCellBlocking(
                userLat = userLat,
                userLon = userLon,
                searchRadiusCells = searchRadiusCells,
            )
            // A coverage cell always wins over the hospital fallback, even if the hospital is
            // closer.
            if (nearest != null) {
                val dist = HospitalRepository.haversineKm(
                    userLat, userLon, nearest.targetLat, nearest.targetLon,
                )
                return NearestSignalPoint(
                    carrierLabel = nearest.carrierLabel,
                    distanceKm = dist,
                    compassDirection = bearingCompass(userLat, userLon, nearest.targetLat, nearest.targetLon),
                    towardPlace = town,
                    targetLat = nearest.targetLat,
                    targetLon = nearest.targetLon,
                    fromCoverageDb = true,
                )
            }

            // Fallback: nearest town coordinates when no cell data within radius
            return nearestHospital?.let {
                // The fallback distance is floored at 0.5 km, so a straightLineKm of 0.2 is
                // reported as 0.5.
                val distKm = maxOf(0.5, it.straightLineKm)
                NearestSignalPoint(
                    carrierLabel = "nearest town reception",
                    distanceKm = distKm,
                    compassDirection = bearingCompass(userLat, userLon, it.lat, it.lon),
                    towardPlace = town,
                    targetLat = it.lat,
                    targetLon = it.lon,
                    fromCoverageDb = false,
                )
            }
        }

        fun bearingCompass(lat1: Double, lon1: Double, lat2: Double, lon2: Double): String {
            val latRad1 = Math.toRadians(lat1)
            val latRad2 = Math.toRadians(lat2)
            val dLon = Math.toRadians(lon2 - lon1)
            val y = sin(dLon) * cos(latRad2)
            val x = cos(latRad1) * sin(latRad2) - sin(latRad1) * cos(latRad2) * cos(dLon)
            // atan2 yields -180..180 degrees; adding 360 and taking the remainder maps it to
            // 0..360, so -90 becomes 270.
            val bearing = (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
            // Adding 22.5 centres each 45-degree sector on its heading: 340 gives 362.5 % 360 =
            // 2.5, index 0 (North), and 270 gives 292.5 / 45 = 6.5, index 6 (West).
            val idx = ((bearing + 22.5) % 360.0 / 45.0).toInt().coerceIn(0, 7)
            // Names run clockwise from North and must stay in the index order computed above.
            return arrayOf(
                "North", "North-East", "East", "South-East",
                "South", "South-West", "West", "North-West",
            )[idx]
        }
    }
}

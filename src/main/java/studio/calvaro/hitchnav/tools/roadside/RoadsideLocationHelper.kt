/*
 * Formats GPS positions and nearby-town details into the plain-text roadside breakdown report.
 * buildBreakdownSummary is the entry point and calls the decimal and DMS formatters for the
 * position. findNearestTown uses haversineKm to pick the closest town, bearingDegrees to orient
 * the position, and to8PointCompass to name the direction. The object keeps no state, so its
 * methods can be called in any order.
 */
package studio.calvaro.hitchnav.tools.roadside

import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import studio.calvaro.hitchnav.core.voice.TownCoord

object RoadsideLocationHelper {

    /**
     * The points run clockwise from north in 45° sectors, so index × 45 is each sector's centre
     * bearing.
     */
    private val COMPASS_8 = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")

    fun formatDecimalDegrees(lat: Double, lon: Double): String =
        String.format(Locale.US, "%.4f, %.4f", lat, lon)

    fun formatDms(lat: Double, lon: Double): String {
        val latDir = if (lat >= 0) "N" else "S"
        val lonDir = if (lon >= 0) "E" else "W"
        return "${formatDmsAxis(lat, latDir)}, ${formatDmsAxis(lon, lonDir)}"
    }

    /**
     * Minutes and seconds are floored and then the seconds are rounded, so a rounding carry has to
     * ripple upward. For example, 0.99999 gives 0°, 59.9994 min and 59.964 s, which rounds to 60
     * s; that becomes 60 min and then 1°00'00".
     */
    private fun formatDmsAxis(value: Double, hemisphere: String): String {
        val abs = kotlin.math.abs(value)
        val deg = floor(abs).toInt()
        val minFloat = (abs - deg) * 60.0
        val min = floor(minFloat).toInt()
        val sec = ((minFloat - min) * 60.0).roundToInt()
        val normalizedSec = if (sec >= 60) 0 else sec
        val normalizedMin = if (sec >= 60) min + 1 else min
        val finalDeg = if (normalizedMin >= 60) deg + 1 else deg
        val finalMin = if (normalizedMin >= 60) 0 else normalizedMin
        return "${finalDeg}°${finalMin.toString().padStart(2, '0')}'" +
            "${normalizedSec.toString().padStart(2, '0')}\"$hemisphere"
    }

    fun to8PointCompass(bearingDeg: Double): String {
        // Folds any bearing, including negatives, into [0, 360). The 22.5° shift centres each
        // sector, and the final modulo wraps back to N. For example, -10 becomes 350, and (350 +
        // 22.5) / 45 truncates to 8, which wraps to 0, giving N.
        val normalized = ((bearingDeg % 360) + 360) % 360
        val index = ((normalized + 22.5) / 45.0).toInt() % COMPASS_8.size
        return COMPASS_8[index]
    }

    fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val earthRadiusKm = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a =
            sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        // `a` is the haversine of the central angle, and `c` recovers that angle in radians.
        // Scaling by the mean earth radius gives kilometres.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return earthRadiusKm * c
    }

    fun bearingDegrees(fromLat: Double, fromLon: Double, toLat: Double, toLon: Double): Double {
        val lat1 = Math.toRadians(fromLat)
        val lat2 = Math.toRadians(toLat)
        val dLon = Math.toRadians(toLon - fromLon)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        // atan2 returns values in (-180, 180], so adding 360 and taking the modulo maps the result
        // into [0, 360).
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }

    fun findNearestTown(lat: Double, lon: Double, towns: List<Pair<String, TownCoord>>): NearestTownMatch? {
        // NaN or infinite coordinates, or an empty list, return null. The strict `<` comparison
        // keeps the first of several equally distant towns.
        if (!lat.isFinite() || !lon.isFinite() || towns.isEmpty()) return null
        var bestName: String? = null
        var bestCoord: TownCoord? = null
        var bestDistance = Double.MAX_VALUE
        for ((name, coord) in towns) {
            val d = haversineKm(lat, lon, coord.lat, coord.lon)
            if (d < bestDistance) {
                bestDistance = d
                bestName = name
                bestCoord = coord
            }
        }
        val townName = bestName ?: return null
        val townCoord = bestCoord ?: return null
        // The bearing runs from the town to the position, so the compass label says where the user
        // lies relative to the town, not the way to drive.
        val bearing = bearingDegrees(townCoord.lat, townCoord.lon, lat, lon)
        return NearestTownMatch(
            townName = townName,
            distanceKm = bestDistance,
            bearingFromTownToVehicleDeg = bearing,
            compassDirection = to8PointCompass(bearing),
        )
    }

    fun formatFixAge(timestampMs: Long, nowMs: Long = System.currentTimeMillis()): String {
        if (timestampMs <= 0L) return "Unknown"
        // A timestamp later than `nowMs` is clamped to zero age and shows "Just now". For example,
        // a 125 s gap shows "2m ago".
        val ageSeconds = ((nowMs - timestampMs) / 1000L).coerceAtLeast(0L)
        return when {
            ageSeconds < 5 -> "Just now"
            ageSeconds < 60 -> "${ageSeconds}s ago"
            ageSeconds < 3600 -> "${ageSeconds / 60}m ago"
            else -> "${ageSeconds / 3600}h ago"
        }
    }

    fun buildBreakdownSummary(
        lat: Double?,
        lon: Double?,
        accuracyMeters: Double?,
        roadName: String?,
        nearestTown: NearestTownMatch?,
        cover: EffectiveRoadsideCover?,
    ): String {
        val sb = StringBuilder()
        sb.appendLine("ROADSIDE BREAKDOWN LOCATION")
        if (lat != null && lon != null) {
            sb.append("GPS: ${formatDecimalDegrees(lat, lon)}")
            accuracyMeters?.takeIf { it > 0.0 }?.let { sb.append(" (±${it.roundToInt()} m)") }
            sb.appendLine()
            sb.appendLine("DMS: ${formatDms(lat, lon)}")
        } else {
            sb.appendLine("GPS: Waiting for satellite fix")
        }
        nearestTown?.let { sb.appendLine("Nearest town: ${it.summaryLine}") }
        roadName?.takeIf { it.isNotBlank() }?.let { sb.appendLine("Road: ${it.trim()}") }
        cover?.let { c ->
            if (!c.towVehicleRego.isNullOrBlank()) sb.appendLine("Tow rego: ${c.towVehicleRego}")
            if (!c.vanRego.isNullOrBlank()) sb.appendLine("Van rego: ${c.vanRego}")
            if (!c.membershipOrFleetIdValue.isNullOrBlank()) {
                sb.appendLine("${c.membershipOrFleetIdLabel}: ${c.membershipOrFleetIdValue}")
            }
        }
        // Trimming drops the line break left by the last appendLine.
        return sb.toString().trim()
    }
}

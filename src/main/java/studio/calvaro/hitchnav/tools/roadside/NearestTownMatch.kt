/*
 * Holds the town nearest a GPS fix, with distance and compass direction, and turns it into a
 * one-line location summary.
 */
package studio.calvaro.hitchnav.tools.roadside

import java.util.Locale

/** Nearest AU town from [AuTownResolver.allTownsWithCoords] plus bearing from town toward fix. */
data class NearestTownMatch(
    val townName: String,
    val distanceKm: Double,
    /** Bearing from town center toward the vehicle. */
    val bearingFromTownToVehicleDeg: Double,
    val compassDirection: String
) {
    /**
     * Under 1.5 km this reads "In Town". Otherwise it uses one decimal: 12.34 km NE of Town gives
     * "12.3 km NE of Town". Locale.US keeps the decimal separator a dot.
     */
    val summaryLine: String
        get() = if (distanceKm < 1.5) {
            "In $townName"
        } else {
            String.format(Locale.US, "%.1f km %s of %s", distanceKm, compassDirection, townName)
        }
}

/*
 * Holds one cell's motion: origin and tip coordinates, bearing, projected length, speed and
 * severity text.
 */
package studio.calvaro.hitchnav.tools.weather

data class StormMotionVector(
    val cellId: String,
    val originLat: Double,
    val originLon: Double,
    val tipLat: Double,
    val tipLon: Double,
    val bearingDeg: Double,
    val projectedLengthKm: Double,
    val speedKmh: Double,
    val severity: String,
)

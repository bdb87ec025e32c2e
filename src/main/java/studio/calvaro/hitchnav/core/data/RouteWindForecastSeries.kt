/*
 * Holds hourly wind readings for one coordinate and finds the one nearest a target time.
 */
package studio.calvaro.hitchnav.core.data

data class RouteWindForecastSeries(
    val lat: Double,
    val lon: Double,
    val hourly: List<HourlyWindReading>,
    val fetchedAtEpochMs: Long,
) {
    fun closestTo(targetEpochMs: Long): HourlyWindReading? {
        if (hourly.isEmpty()) return null
        // On ties the first reading in list order wins; a target 100 minutes from every reading
        // gives null, since 6,000,000 ms exceeds the 5,400,000 ms limit.
        val nearest = hourly.minByOrNull { kotlin.math.abs(it.timeEpochMs - targetEpochMs) }
        if (nearest == null) return null
        val deltaMs = kotlin.math.abs(nearest.timeEpochMs - targetEpochMs)
        // Readings more than 90 minutes away from the target are not used.
        return if (deltaMs <= 90L * 60L * 1_000L) nearest else null
    }
}

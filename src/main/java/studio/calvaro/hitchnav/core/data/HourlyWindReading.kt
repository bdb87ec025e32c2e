/*
 * One hour of a point wind forecast: sustained speed, gust (null when the source gave none),
 * direction the wind blows from, and the forecast's weather code.
 */
package studio.calvaro.hitchnav.core.data

data class HourlyWindReading(
    val timeEpochMs: Long,
    val windSpeedKmh: Double,
    val windGustKmh: Double?,
    val windDirectionDeg: Double,
    val weatherCode: Int?,
)

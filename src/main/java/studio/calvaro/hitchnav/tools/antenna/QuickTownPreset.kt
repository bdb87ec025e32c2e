/*
 * Holds a named town position as latitude and longitude.
 */
package studio.calvaro.hitchnav.tools.antenna

internal data class QuickTownPreset(
    val name: String,
    val lat: Double,
    val lon: Double
)

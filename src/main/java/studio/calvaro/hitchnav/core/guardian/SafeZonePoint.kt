/*
 * Names a safe-zone location by coordinates, and isTemporary defaults to false.
 */
package studio.calvaro.hitchnav.core.guardian

data class SafeZonePoint(
    val name: String,
    val lat: Double,
    val lon: Double,
    val isTemporary: Boolean = false
)

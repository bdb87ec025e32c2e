/*
 * Describes one map point with optional school-zone tag strings; only the id and coordinates have
 * no defaults.
 */
package studio.calvaro.hitchnav.core.guardian

data class SchoolZoneMetadataMarker(
    val id: String,
    val lat: Double,
    val lon: Double,
    val name: String = "",
    val conditionalSpeed: String? = null,
    val zoneTrafficTag: String? = null,
    val schoolZoneTag: String? = null,
    val isSchoolPoi: Boolean = false
)

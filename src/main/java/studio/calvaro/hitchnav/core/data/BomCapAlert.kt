/*
 * Holds one weather alert with its text, area codes, polygons and circles, most of which default
 * to empty. A composite key is derived from its id, area and severity.
 */
package studio.calvaro.hitchnav.core.data

data class BomCapAlert(
    val id: String,
    val identifier: String,
    val event: String,
    val headline: String,
    val description: String = "",
    val instruction: String = "",
    val severity: String = "",
    val urgency: String = "",
    val certainty: String = "",
    val areaDesc: String = "",
    val states: List<String> = emptyList(),
    val amocAreaCodes: List<String> = emptyList(),
    val polygons: List<List<GeoPoint>> = emptyList(),
    val circles: List<GeoCircle> = emptyList(),
    val hazardType: String = "",
    val geometrySource: AlertGeometrySource = AlertGeometrySource.DISTRICT_GEOCODE_ONLY,
    val floodClass: String? = null,
    val requiresRoadClosureCheck: Boolean = false,
    val sentUtc: String = "",
    val expiresUtc: String = ""
) {
    val compositeKey: String
        get() {
            val disambiguator = id.ifBlank { identifier }
            // The key uses identifier when id is blank, and trims the area and upper-cases
            // severity, so id "", identifier "A1", area " Perth ", severity "severe" gives
            // "A1|Perth|SEVERE".
            return "$disambiguator|${areaDesc.trim()}|${severity.trim().uppercase()}"
        }
}

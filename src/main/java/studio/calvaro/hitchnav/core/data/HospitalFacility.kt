/*
 * One hospital from the bundled hospitals database, with its straight-line distance from the
 * query point and a rough road-distance estimate.
 */
package studio.calvaro.hitchnav.core.data

data class HospitalFacility(
    val id: Int,
    val name: String,
    val tier: String,
    val hasEd: Boolean,
    val phone: String?,
    val address: String?,
    val suburb: String?,
    val state: String,
    val postcode: String?,
    val lat: Double,
    val lon: Double,
    val straightLineKm: Double,
    val estimatedRoadKm: Double,
)

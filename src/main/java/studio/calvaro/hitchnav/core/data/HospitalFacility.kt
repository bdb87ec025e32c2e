/*
 * One hospital from the bundled hospitals database, with its straight-line distance from the
 * query point and a rough road-distance estimate, and the labels the screens and voice show.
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
) {
    /** The tier in words, with "24h ED" when the hospital has an emergency department. */
    val tierBadgeLabel: String
        get() = tier.split('_').joinToString(" ") { it.lowercase().replaceFirstChar(Char::uppercase) } +
            if (hasEd) " · 24h ED" else ""

    /** Street, suburb and state, as far as they are known. */
    val locationSummary: String
        get() = listOfNotNull(address, suburb, state.ifBlank { null }).joinToString(", ")
}

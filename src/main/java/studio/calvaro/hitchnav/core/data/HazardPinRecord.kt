/*
 * Stores one user-placed hazard pin and turns it into a generic map item for the hazards layer,
 * carrying the category code as its severity.
 */
package studio.calvaro.hitchnav.core.data

import java.util.Locale
import java.util.UUID

data class HazardPinRecord(
    val id: String = "haz-${UUID.randomUUID()}",
    val title: String,
    val category: HazardPinCategory,
    val latitude: Double,
    val longitude: Double,
    val clearanceMeters: Double? = null,
    val updatedAt: Long = System.currentTimeMillis(),
) {
    fun toMapPoiItem(): MapPoiItem {
        // Tags always start with the category label, and a clearance is added only when above
        // zero. For example, 4.2 gives the subtitle "Low Clearance • 4.2m clearance".
        val tags = buildList {
            add(category.label)
            clearanceMeters?.takeIf { it > 0 }?.let {
                add(String.format(Locale.US, "%.1fm clearance", it))
            }
        }
        return MapPoiItem(
            id = id,
            layer = MapLayerKind.HAZARDS,
            title = title.ifBlank { category.label },
            subtitle = tags.joinToString(" • "),
            town = "",
            state = "",
            latitude = latitude,
            longitude = longitude,
            tags = tags,
            subtype = category.code,
        )
    }
}

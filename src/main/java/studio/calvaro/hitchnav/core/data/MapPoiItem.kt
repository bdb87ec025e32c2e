/*
 * Holds one map point with its layer, place text and coordinates.
 */
package studio.calvaro.hitchnav.core.data

/**
 * tags, subtype and feeStatus default to empty values, while distanceKm and fuelPriceCents default
 * to null.
 */
data class MapPoiItem(
    val id: String,
    val layer: MapLayerKind,
    val title: String,
    val subtitle: String,
    val town: String,
    val state: String,
    val latitude: Double,
    val longitude: Double,
    val tags: List<String> = emptyList(),
    val subtype: String = "",
    val distanceKm: Double? = null,
    val fuelPriceCents: Double? = null,
    val feeStatus: String = "",
)

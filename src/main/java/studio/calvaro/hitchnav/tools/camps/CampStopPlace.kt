/*
 * Holds one overnight-stop record and turns it into a generic map point. Optional fields default
 * to empty, false, zero, null or UNKNOWN, so callers may fill only what they know. Both helpers
 * only read the record's own fields, so they may be called in any order.
 */
package studio.calvaro.hitchnav.tools.camps

import studio.calvaro.hitchnav.core.data.FeeStatus
import studio.calvaro.hitchnav.core.data.MapLayerKind
import studio.calvaro.hitchnav.core.data.MapPoiItem

/**
 * Overnight stop POI used by the `Camps` hub.
 */
data class CampStopPlace(
    val id: String,
    val name: String,
    val category: CampStopCategory,
    val subtypeLabel: String,
    val town: String,
    val state: String,
    val latitude: Double,
    val longitude: Double,
    val maxLengthMeters: Double = 0.0,
    val rigLengthVerified: Boolean = false,
    val amenities: List<String> = emptyList(),
    val structuredAmenities: List<RvAmenity> = emptyList(),
    val description: String = "",
    /** Maximum length of stay in hours; null when no limit is known. */
    val maxStayHours: Int? = null,
    val hasDumpPoint: Boolean = false,
    val hasPotableWater: Boolean = false,
    val isFreeOrLowCost: Boolean = false,
    val feeStatus: FeeStatus = FeeStatus.UNKNOWN,
    val distanceKm: Double? = null,
    val stopTier: StopTier = StopTier.CAMP_SPOT,
    val isExplicitDayUseOnly: Boolean = false,
) {
    /**
     * Every FeeStatus constant has a branch, so the when is exhaustive and needs no else; UNKNOWN
     * reads as unverified rather than free.
     */
    fun feeDisplayLabel(): String = when (feeStatus) {
        FeeStatus.FREE -> "Free"
        FeeStatus.DONATION -> "Donation"
        FeeStatus.PAID -> "Paid"
        FeeStatus.UNKNOWN -> "Fee unverified"
    }
    /**
     * Adapts this row into a [MapPoiItem]. The raw keys of
     * `structuredAmenities` are forwarded when present; otherwise the
     * plain `amenities` list is used.
     */
    fun toMapPoiItem(): MapPoiItem = MapPoiItem(
        id = id,
        layer = when (category) {
            // Dump points and water share the DUMP_WATER layer, while SERVICES goes to SUPPLIES;
            // SLEEP_SPOTS, REST_AREAS, ROADSIDE_STOPS and ALL fall to CAMPS.
            CampStopCategory.DUMP_POINTS -> MapLayerKind.DUMP_WATER
            CampStopCategory.WATER -> MapLayerKind.DUMP_WATER
            CampStopCategory.SERVICES -> MapLayerKind.SUPPLIES
            else -> MapLayerKind.CAMPS
        },
        title = name,
        subtitle = subtypeLabel,
        town = town,
        state = state,
        latitude = latitude,
        longitude = longitude,
        tags = if (structuredAmenities.isNotEmpty()) {
            // Two structured entries yield their two raw keys, and any plain amenities are then
            // ignored.
            structuredAmenities.map { it.rawKey }
        } else {
            amenities
        },
        subtype = subtypeLabel,
        distanceKm = distanceKm,
        feeStatus = feeStatus.name,
    )
}

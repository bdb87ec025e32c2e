/*
 * Adapts the map point-of-interest and hospital repositories to ReasoningPlaceSource by turning
 * each repository row into a ReasoningPlace. Place searches pass every filter straight to
 * searchForVoice. Each result then gets a kind derived from the layer, a normalised fee label, and
 * amenity flags from lowercased tags. Hospital lookups run only when a hospital repository was
 * supplied; the class holds no state beyond the two repositories.
 */
package studio.calvaro.hitchnav.core.voice.reasoning

import studio.calvaro.hitchnav.core.data.HospitalRepository
import studio.calvaro.hitchnav.core.data.MapLayerKind
import studio.calvaro.hitchnav.core.data.MapPoiRepository

/**
 * Bridges [MapPoiRepository.searchForVoice] into the reasoning engine's [ReasoningPlaceSource].
 *
 * Hospitals use [HospitalRepository.queryNearestHospitals]; without a hospital repository none are returned.
 */
class MapPoiReasoningPlaceSource(
    private val repository: MapPoiRepository,
    private val hospitalRepository: HospitalRepository? = null,
) : ReasoningPlaceSource {

    override suspend fun findHospitals(
        userLat: Double,
        userLon: Double,
        limit: Int,
    ): List<ReasoningPlace> {
        // With no hospital repository the result is always empty, whatever the coordinates or
        // limit; returned hospital ids get a hospital- prefix.
        val repo = hospitalRepository ?: return emptyList()
        return repo.queryNearestHospitals(userLat, userLon, limit = limit).map { h ->
            ReasoningPlace(
                id = "hospital-${h.id}",
                title = h.name,
                town = h.suburb ?: "",
                subtitle = h.tierBadgeLabel,
                latitude = h.lat,
                longitude = h.lon,
                distanceKm = h.straightLineKm,
                kind = "hospital",
                tags = listOfNotNull(h.tierBadgeLabel, h.locationSummary.takeIf { it.isNotBlank() }),
            )
        }
    }

    override suspend fun findPlaces(
        layer: MapLayerKind,
        town: String?,
        category: String?,
        brand: String?,
        query: String?,
        userLat: Double?,
        userLon: Double?,
        limit: Int,
    ): List<ReasoningPlace> {
        val raw = repository.searchForVoice(
            layer = layer,
            town = town,
            category = category,
            brand = brand,
            query = query,
            userLat = userLat,
            userLon = userLon,
            limit = limit,
        )
        return raw.map { item ->
            val tagsLower = item.tags.map { it.lowercase() }
            // Fee status wins over tags: " free " trims and uppercases to FREE, so free is true;
            // an exact free tag is consulted only when the status is blank.
            val fee = item.feeStatus.trim().uppercase()
            val free = when {
                fee.isNotEmpty() -> fee == "FREE"
                else -> tagsLower.any { it == "free" }
            }
            // A blank status becomes FREE when a free tag exists, otherwise UNKNOWN; a non-blank
            // status such as PAID is kept as the label.
            val feeLabel = fee.ifEmpty { if (free) "FREE" else "UNKNOWN" }
            // This when is used as a value without an else, so every MapLayerKind must be mapped
            // here.
            val kind = when (layer) {
                MapLayerKind.DUMP_WATER -> when {
                    // Dump and water items are split by title, not subtype: any title containing
                    // water, in any case, becomes water.
                    item.title.contains("water", ignoreCase = true) -> "water"
                    else -> "dump_point"
                }
                MapLayerKind.FUEL -> "fuel"
                MapLayerKind.CAMPS -> if (item.subtype.contains("rest", ignoreCase = true)) {
                    "rest_area"
                } else {
                    "camp"
                }
                // Supplies use the item's own subtype as the kind, and fall back to supplies only
                // when that subtype is blank.
                MapLayerKind.SUPPLIES -> item.subtype.ifBlank { "supplies" }
                MapLayerKind.EV_CHARGERS -> "ev"
                MapLayerKind.HAZARDS -> "hazard"
            }
            ReasoningPlace(
                id = item.id,
                title = item.title,
                town = item.town,
                subtitle = item.subtitle,
                latitude = item.latitude,
                longitude = item.longitude,
                distanceKm = item.distanceKm,
                kind = kind,
                isFree = free,
                feeStatus = feeLabel,
                hasWater = tagsLower.any { it.contains("water") },
                hasDumpPoint = tagsLower.any { it.contains("dump") },
                keyRequired = tagsLower.any { it.contains("key") },
                paymentRequired = feeLabel == "PAID" || tagsLower.any {
                    // A FREE status with a tag such as payment sets both isFree and hasPaid.
                    it.contains("fee") || it.contains("payment") || it == "paid"
                },
                tags = item.tags,
            )
        }
    }
}

/*
 * Supplies a ReasoningPlaceSource whose lookups always return an empty list, ignoring every
 * filter, coordinate and limit, so callers get no candidates.
 */
package studio.calvaro.hitchnav.core.voice.reasoning

import studio.calvaro.hitchnav.core.data.MapLayerKind

/**
 * Place source that never finds any places.
 */
object EmptyReasoningPlaceSource : ReasoningPlaceSource {
    override suspend fun findPlaces(
        layer: MapLayerKind,
        town: String?,
        category: String?,
        brand: String?,
        query: String?,
        userLat: Double?,
        userLon: Double?,
        limit: Int,
    ): List<ReasoningPlace> = emptyList()
}

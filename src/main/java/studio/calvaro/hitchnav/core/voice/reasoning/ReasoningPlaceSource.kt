package studio.calvaro.hitchnav.core.voice.reasoning

import studio.calvaro.hitchnav.core.data.MapLayerKind

/**
 * Source of places that the reasoning layer can query.
 */
interface ReasoningPlaceSource {
    /**
     * Searches for places of the given [layer] kind, optionally narrowed by town, category,
     * brand, free-text query and user position.
     *
     * @param layer map layer kind to search
     * @param town optional town/region name to narrow the search
     * @param category optional category hint
     * @param brand optional brand filter
     * @param query optional free-text relevance hint
     * @param userLat user latitude (null if not available)
     * @param userLon user longitude (null if not available)
     * @param limit maximum number of places to return
     * @return list of matching places
     */
    suspend fun findPlaces(
        layer: MapLayerKind,
        town: String? = null,
        category: String? = null,
        brand: String? = null,
        query: String? = null,
        userLat: Double? = null,
        userLon: Double? = null,
        limit: Int = 10,
    ): List<ReasoningPlace>

    /**
     * Looks up hospitals near the given position. Returns an empty list unless overridden.
     */
    suspend fun findHospitals(userLat: Double, userLon: Double, limit: Int = 5): List<ReasoningPlace> = emptyList()
}

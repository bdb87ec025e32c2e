/*
 * Keeps the set of enabled Explore layers as observable state and runs POI lookups against the
 * shared TouringPoiDatabase on the IO dispatcher. Map queries fetch up to a per-layer limit inside
 * the bounds, then pass each item through PortalCommunityStore.applyLocalEdit. Warmup and map
 * queries both refresh a cached count, which totalLoadedCount returns without opening the
 * database.
 */
package studio.calvaro.hitchnav.tools.map

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import studio.calvaro.hitchnav.core.data.MapBounds
import studio.calvaro.hitchnav.core.data.MapPoiItem
import studio.calvaro.hitchnav.core.data.TouringPoiDatabase

/**
 * Loads map POIs from the on-device [TouringPoiDatabase].
 * Holds the set of enabled Explore layers.
 */
object PortalExplorePoiStore {

    /**
     * Starts empty, so map queries return nothing until a layer is toggled or enabled.
     */
    private val _enabledLayers = MutableStateFlow<Set<PortalExploreLayer>>(emptySet())
    val enabledLayers: StateFlow<Set<PortalExploreLayer>> = _enabledLayers.asStateFlow()

    fun toggleLayer(layer: PortalExploreLayer) {
        // update retries the lambda if another thread changed the set first, so concurrent toggles
        // are not lost; toggling twice restores the original set.
        _enabledLayers.update { current ->
            if (layer in current) current - layer else current + layer
        }
    }

    fun enableLayer(layer: PortalExploreLayer) {
        _enabledLayers.update { current ->
            if (layer in current) current else current + layer
        }
    }

    /**
     * Written on IO threads and read from any caller; stays 0 until warmup or a map query stores a
     * value.
     */
    @Volatile
    private var lastLoadedCount: Int = 0

    fun totalLoadedCount(): Int = lastLoadedCount

    suspend fun warmup(context: Context) = withContext(Dispatchers.IO) {
        val db = TouringPoiDatabase.getInstance(context.applicationContext)
        // On false the previous count is kept.
        if (db.ensureInitialized()) {
            lastLoadedCount = db.totalLoadedCount()
        }
    }

    suspend fun queryLayersInBounds(
        context: Context,
        enabledLayers: Set<PortalExploreLayer>,
        bounds: MapBounds,
        perLayerLimit: Int = 260
    ): Map<PortalExploreLayer, List<PortalExplorePoi>> {
        return withContext(Dispatchers.IO) {
            // An empty layer set returns before the database instance is fetched.
            if (enabledLayers.isEmpty()) return@withContext emptyMap()
            val db = TouringPoiDatabase.getInstance(context.applicationContext)
            val result = db.queryPortalLayersInBounds(enabledLayers, bounds, perLayerLimit)
            lastLoadedCount = db.totalLoadedCount()
            // Keys are kept; each item is replaced by what applyLocalEdit returns for it, in the
            // same order.
            result.mapValues { (_, items) ->
                items.map { poi -> PortalCommunityStore.applyLocalEdit(context, poi) }
            }
        }
    }

    suspend fun searchForVoice(
        context: Context,
        layers: Set<PortalExploreLayer>,
        town: String? = null,
        query: String? = null,
        userLat: Double? = null,
        userLon: Double? = null,
        limit: Int = 25
    ): List<MapPoiItem> {
        return withContext(Dispatchers.IO) {
            if (layers.isEmpty()) return@withContext emptyList()
            val db = TouringPoiDatabase.getInstance(context.applicationContext)
            db.searchByCategories(
                categories = layers.map { it.toTouringCategory() }.toSet(),
                town = town,
                query = query,
                userLat = userLat,
                userLon = userLon,
                limit = limit
            )
        }
    }
}

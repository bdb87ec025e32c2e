/*
 * Stand-in for MapLibre's Style (stubs/maplibre): keeps its sources by id and its layers in
 * drawing order.
 */
package org.maplibre.android.maps

import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class Style {
    private val sourcesById = linkedMapOf<String, Source>()
    private val layerList = mutableListOf<Layer>()

    val isFullyLoaded: Boolean get() = true
    val sources: List<Source> get() = sourcesById.values.toList()
    val layers: List<Layer> get() = layerList.toList()

    fun addSource(source: Source) {
        require(source.id !in sourcesById) { "Source ${source.id} already exists" }
        sourcesById[source.id] = source
    }

    fun getSource(id: String): Source? = sourcesById[id]

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sourcesById[id] as T?

    fun addLayer(layer: Layer) = addLayerAt(layer, layerList.size)

    fun addLayerAt(layer: Layer, index: Int) {
        require(getLayer(layer.id) == null) { "Layer ${layer.id} already exists" }
        layerList.add(index, layer)
    }

    fun getLayer(id: String): Layer? = layerList.firstOrNull { it.id == id }
}

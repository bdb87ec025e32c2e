/*
 * Stand-in for MapLibre's Style (stubs/maplibre): keeps the URI it was loaded from, its sources by
 * id, its layers in drawing order and its images by name.
 */
package org.maplibre.android.maps

import android.graphics.Bitmap
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.Source
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

class Style(val uri: String = "") {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        var uri: String = ""
            private set

        fun fromUri(uri: String): Builder = apply { this.uri = uri }
    }

    private val sourcesById = linkedMapOf<String, Source>()
    private val layerList = mutableListOf<Layer>()
    private val images = mutableMapOf<String, Bitmap>()

    /**
     * This stub always reports true. The library reports false until the style has finished
     * loading.
     */
    val isFullyLoaded: Boolean get() = true
    val sources: List<Source> get() = sourcesById.values.toList()
    val layers: List<Layer> get() = layerList.toList()

    fun addSource(source: Source) {
        // A duplicate id fails here with IllegalArgumentException from require, whereas the
        // library throws its own CannotAddSourceException.
        require(source.id !in sourcesById) { "Source ${source.id} already exists" }
        sourcesById[source.id] = source
    }

    fun getSource(id: String): Source? = sourcesById[id]

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sourcesById[id] as T?

    fun addLayer(layer: Layer) = addLayerAt(layer, layerList.size)

    fun addLayerAt(layer: Layer, index: Int) {
        require(getLayer(layer.id) == null) { "Layer ${layer.id} already exists" }
        layerList.add(index.coerceIn(0, layerList.size), layer)
    }

    fun addLayerBelow(layer: Layer, below: String) =
        addLayerAt(layer, layerList.indexOfFirst { it.id == below }.takeIf { it >= 0 } ?: layerList.size)

    fun addLayerAbove(layer: Layer, above: String) =
        addLayerAt(layer, layerList.indexOfFirst { it.id == above } + 1)

    fun removeLayer(id: String): Boolean = layerList.removeAll { it.id == id }

    fun getLayer(id: String): Layer? = layerList.firstOrNull { it.id == id }

    @Suppress("UNCHECKED_CAST")
    fun <T : Layer> getLayerAs(id: String): T? = getLayer(id) as T?

    fun addImage(name: String, image: Bitmap) {
        images[name] = image
    }

    fun getImage(name: String): Bitmap? = images[name]

    fun removeImage(name: String) {
        images.remove(name)
    }

    /** The features a GeoJSON source holds now (none for other sources). */
    fun featuresOf(sourceId: String): List<Feature> {
        val json = (sourcesById[sourceId] as? GeoJsonSource)?.geoJson ?: return emptyList()
        return runCatching { FeatureCollection.fromJson(json).features().orEmpty() }.getOrDefault(emptyList())
    }
}

/*
 * Stand-in for MapLibre's raster sources (stubs/maplibre): a tile set or one image over four
 * corners; they keep what they were given and fetch nothing.
 */
package org.maplibre.android.style.sources

import android.graphics.Bitmap
import org.maplibre.android.geometry.LatLngQuad

class TileSet(val tileJson: String, vararg val tiles: String) {
    var minZoom = 0f
    var maxZoom = 22f
}

class RasterSource(id: String, val tileSet: TileSet, val tileSize: Int) : Source(id)

class ImageSource(id: String, coordinates: LatLngQuad) : Source(id) {
    constructor(id: String, coordinates: LatLngQuad, image: Bitmap) : this(id, coordinates) {
        this.image = image
    }

    /** An image from the app's drawables, by its resource id. */
    constructor(id: String, coordinates: LatLngQuad, resourceId: Int) : this(id, coordinates) {
        this.resourceId = resourceId
    }

    var coordinates: LatLngQuad = coordinates
        private set
    var image: Bitmap? = null
        private set
    var resourceId: Int? = null
        private set

    fun setCoordinates(value: LatLngQuad) {
        coordinates = value
    }

    fun setImage(value: Bitmap) {
        image = value
    }
}

/*
 * Stand-in for MapLibre's PropertyFactory (stubs/maplibre): names each property as the style
 * specification does; the layer keeps it.
 */
package org.maplibre.android.style.layers

object PropertyFactory {
    @JvmStatic fun visibility(value: String) = PropertyValue("visibility", value)
    @JvmStatic fun lineColor(value: String) = PropertyValue("line-color", value)
    @JvmStatic fun lineWidth(value: Float) = PropertyValue("line-width", value)
    @JvmStatic fun lineOpacity(value: Float) = PropertyValue("line-opacity", value)
    @JvmStatic fun lineCap(value: String) = PropertyValue("line-cap", value)
    @JvmStatic fun lineJoin(value: String) = PropertyValue("line-join", value)
    @JvmStatic fun lineDasharray(value: Array<Float>) = PropertyValue("line-dasharray", value)
    @JvmStatic fun fillColor(value: String) = PropertyValue("fill-color", value)
    @JvmStatic fun fillOpacity(value: Float) = PropertyValue("fill-opacity", value)
    @JvmStatic fun fillOutlineColor(value: String) = PropertyValue("fill-outline-color", value)
    @JvmStatic fun circleColor(value: String) = PropertyValue("circle-color", value)
    @JvmStatic fun circleRadius(value: Float) = PropertyValue("circle-radius", value)
    @JvmStatic fun circleStrokeColor(value: String) = PropertyValue("circle-stroke-color", value)
    @JvmStatic fun circleStrokeWidth(value: Float) = PropertyValue("circle-stroke-width", value)
}

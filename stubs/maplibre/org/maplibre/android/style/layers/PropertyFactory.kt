/*
 * Stand-in for MapLibre's PropertyFactory (stubs/maplibre): names each property as the style
 * specification does; the layer keeps the value, a constant or an Expression.
 */
package org.maplibre.android.style.layers

/**
 * Every factory here accepts Any and stores it unchanged, so a value of the wrong type compiles.
 * The library instead offers typed overloads, and its colour-int overloads turn the int into an
 * rgba string, which these do not.
 */
object PropertyFactory {
    @JvmStatic fun visibility(value: String) = PropertyValue("visibility", value)
    @JvmStatic fun lineColor(value: Any) = PropertyValue("line-color", value)
    @JvmStatic fun lineWidth(value: Any) = PropertyValue("line-width", value)
    @JvmStatic fun lineOpacity(value: Any) = PropertyValue("line-opacity", value)
    @JvmStatic fun lineCap(value: Any) = PropertyValue("line-cap", value)
    @JvmStatic fun lineJoin(value: Any) = PropertyValue("line-join", value)
    @JvmStatic fun lineDasharray(value: Any) = PropertyValue("line-dasharray", value)
    @JvmStatic fun fillColor(value: Any) = PropertyValue("fill-color", value)
    @JvmStatic fun fillOpacity(value: Any) = PropertyValue("fill-opacity", value)
    @JvmStatic fun fillOutlineColor(value: Any) = PropertyValue("fill-outline-color", value)
    @JvmStatic fun circleColor(value: Any) = PropertyValue("circle-color", value)
    @JvmStatic fun circleRadius(value: Any) = PropertyValue("circle-radius", value)
    @JvmStatic fun circleStrokeColor(value: Any) = PropertyValue("circle-stroke-color", value)
    @JvmStatic fun circleStrokeWidth(value: Any) = PropertyValue("circle-stroke-width", value)
    @JvmStatic fun lineBlur(value: Any) = PropertyValue("line-blur", value)
    @JvmStatic fun iconImage(value: Any) = PropertyValue("icon-image", value)
    @JvmStatic fun iconSize(value: Any) = PropertyValue("icon-size", value)
    @JvmStatic fun iconRotate(value: Any) = PropertyValue("icon-rotate", value)
    @JvmStatic fun iconAnchor(value: Any) = PropertyValue("icon-anchor", value)
    @JvmStatic fun iconAllowOverlap(value: Any) = PropertyValue("icon-allow-overlap", value)
    @JvmStatic fun iconIgnorePlacement(value: Any) = PropertyValue("icon-ignore-placement", value)
    @JvmStatic fun iconRotationAlignment(value: Any) = PropertyValue("icon-rotation-alignment", value)
    @JvmStatic fun iconPitchAlignment(value: Any) = PropertyValue("icon-pitch-alignment", value)
    @JvmStatic fun rasterOpacity(value: Any) = PropertyValue("raster-opacity", value)
    @JvmStatic fun rasterSaturation(value: Any) = PropertyValue("raster-saturation", value)
    @JvmStatic fun rasterFadeDuration(value: Any) = PropertyValue("raster-fade-duration", value)
    @JvmStatic fun rasterBrightnessMax(value: Any) = PropertyValue("raster-brightness-max", value)
}

/*
 * Stand-in for MapLibre's PropertyValue (stubs/maplibre): one named layer property.
 */
package org.maplibre.android.style.layers

class PropertyValue<T>(val name: String, val value: T)

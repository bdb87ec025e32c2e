/*
 * Stand-in for MapLibre's layers (stubs/maplibre): each keeps its id, its source and the
 * properties set on it; nothing is drawn.
 */
package org.maplibre.android.style.layers

abstract class Layer(val id: String, val sourceId: String) {
    val properties = mutableMapOf<String, Any?>()

    /**
     * An unset or non-string visibility reads as visible in this stub, whereas MapLibre reads the
     * value back from its native layer.
     */
    val visibility: PropertyValue<String>
        get() = PropertyValue("visibility", properties["visibility"] as? String ?: Property.VISIBLE)

    fun setProperties(vararg values: PropertyValue<*>) {
        values.forEach { properties[it.name] = it.value }
    }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>): LineLayer = apply { setProperties(*values) }
}

class FillLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>): FillLayer = apply { setProperties(*values) }
}

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>): CircleLayer = apply { setProperties(*values) }
}

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>): SymbolLayer = apply { setProperties(*values) }
}

class RasterLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>): RasterLayer = apply { setProperties(*values) }
}

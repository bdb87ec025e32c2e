/*
 * Maps a list index to key(items[index]); an index outside items makes the list lookup throw.
 */
package studio.calvaro.hitchnav.tools.garage

import studio.calvaro.hitchnav.core.data.VehicleSpecification

@Suppress("UnusedPrivateProperty")
class VehicleKeyLookup(
    private val key: (VehicleSpecification) -> Any,
    private val items: List<VehicleSpecification>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Maps a list index to contentType(items[index]), which may be null; an index outside items makes
 * the lookup throw.
 */
package studio.calvaro.hitchnav.tools.garage

import studio.calvaro.hitchnav.core.data.VehicleSpecification

@Suppress("UnusedPrivateProperty")
class VehicleContentTypeLookup(
    private val contentType: (VehicleSpecification) -> Any?,
    private val items: List<VehicleSpecification>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}

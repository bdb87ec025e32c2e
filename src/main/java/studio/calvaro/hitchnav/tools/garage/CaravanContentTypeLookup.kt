/*
 * Looks up the caravan at a list index and returns contentType for it, possibly null; out-of-range
 * indexes throw.
 */
package studio.calvaro.hitchnav.tools.garage

import studio.calvaro.hitchnav.core.data.VehicleSpecification

@Suppress("UnusedPrivateProperty")
class CaravanContentTypeLookup(
    private val contentType: (VehicleSpecification) -> Any?,
    private val items: List<VehicleSpecification>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}

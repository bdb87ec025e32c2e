/*
 * Looks up the caravan at a list index and returns key for it; an out-of-range index throws from
 * items.
 */
package studio.calvaro.hitchnav.tools.garage

import studio.calvaro.hitchnav.core.data.VehicleSpecification

@Suppress("UnusedPrivateProperty")
class CaravanKeyLookup(
    private val key: (VehicleSpecification) -> Any,
    private val items: List<VehicleSpecification>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}

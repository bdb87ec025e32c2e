/*
 * Binds one spot to the show-on-map callback, yielding a no-argument action for it.
 */
package studio.calvaro.hitchnav.tools.tracer

import studio.calvaro.hitchnav.core.data.MarkedSpotRecord

internal class ShowOnMapAction(
    private val onShowOnMap: (MarkedSpotRecord) -> Unit,
    private val spot: MarkedSpotRecord,
) : () -> Unit {

    override fun invoke() {
        onShowOnMap(spot)
    }
}

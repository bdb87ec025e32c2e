/*
 * Deletes the captured spot by its id through TracerRepository, packaged as a no-argument
 * callback.
 */
package studio.calvaro.hitchnav.tools.tracer

import studio.calvaro.hitchnav.core.data.MarkedSpotRecord

internal class DeleteSpotAction(
    private val tracerRepository: TracerRepository,
    private val spot: MarkedSpotRecord,
) : () -> Unit {

    override fun invoke() {
        tracerRepository.deleteSpot(spot.id)
    }
}

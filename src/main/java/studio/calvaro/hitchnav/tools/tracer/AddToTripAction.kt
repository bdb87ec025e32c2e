/*
 * Adds the captured spot to a trip through the supplied callback and shows the message it returns
 * in the banner state.
 */
package studio.calvaro.hitchnav.tools.tracer

import androidx.compose.runtime.MutableState
import studio.calvaro.hitchnav.core.data.MarkedSpotRecord

internal class AddToTripAction(
    private val onAddToTrip: (MarkedSpotRecord) -> String,
    private val spot: MarkedSpotRecord,
    private val localBanner: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        val message = onAddToTrip(spot)
        localBanner.value = message
    }
}

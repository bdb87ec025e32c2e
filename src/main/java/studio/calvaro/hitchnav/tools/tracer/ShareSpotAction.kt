/*
 * Marks the captured spot as the share target by writing it into the given Compose state,
 * replacing any earlier target.
 */
package studio.calvaro.hitchnav.tools.tracer

import androidx.compose.runtime.MutableState
import studio.calvaro.hitchnav.core.data.MarkedSpotRecord

internal class ShareSpotAction(
    private val spot: MarkedSpotRecord,
    private val shareTargetSpot: MutableState<MarkedSpotRecord?>,
) : () -> Unit {

    override fun invoke() {
        shareTargetSpot.value = spot
    }
}

/*
 * Starts a backtrack to the captured spot when invoked, then shows the message the repository
 * returns in the shared banner state.
 */
package studio.calvaro.hitchnav.tools.tracer

import androidx.compose.runtime.MutableState
import studio.calvaro.hitchnav.core.data.MarkedSpotRecord

internal class StartBacktrackAction(
    private val tracerRepository: TracerRepository,
    private val spot: MarkedSpotRecord,
    private val localBanner: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        val result = tracerRepository.startBacktrack(spot)
        localBanner.value = result
    }
}

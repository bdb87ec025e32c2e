/*
 * Deletes a saved trip through the sync client in a launched coroutine, then bumps a shared
 * counter so anything reading that state sees a change.
 */
package studio.calvaro.hitchnav.tools.trip

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import studio.calvaro.hitchnav.core.data.SavedTripRecord
import studio.calvaro.hitchnav.core.sync.RigPairSyncClient

class DeleteTripAction(
    private val scope: CoroutineScope,
    private val rigPairSyncClient: RigPairSyncClient,
    private val trip: SavedTripRecord,
    private val refreshNonce: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            rigPairSyncClient.recordTripDeleted(trip.id)
            // Runs only after recordTripDeleted returns; if that call throws, the counter is not
            // bumped.
            refreshNonce.intValue = refreshNonce.intValue + 1
        }
    }
}

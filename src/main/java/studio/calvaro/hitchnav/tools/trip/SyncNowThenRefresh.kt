/*
 * Awaits a sync and then increments the shared counter, so readers of that state see a change only
 * after syncNow returns.
 */
package studio.calvaro.hitchnav.tools.trip

import androidx.compose.runtime.MutableIntState
import studio.calvaro.hitchnav.core.sync.RigPairSyncClient

class SyncNowThenRefresh(
    private val rigPairSyncClient: RigPairSyncClient,
    private val refreshNonce: MutableIntState,
) {
    suspend operator fun invoke() {
        rigPairSyncClient.syncNow()
        refreshNonce.intValue = refreshNonce.intValue + 1
    }
}

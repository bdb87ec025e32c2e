/*
 * Same sequence as the other sync helper: it awaits syncNow, then bumps the counter, and an
 * exception from the sync skips the bump.
 */
package studio.calvaro.hitchnav.tools.trip

import androidx.compose.runtime.MutableIntState
import studio.calvaro.hitchnav.core.sync.RigPairSyncClient

class SyncNowThenRefresh2(
    private val rigPairSyncClient: RigPairSyncClient,
    private val refreshNonce: MutableIntState,
) {
    suspend operator fun invoke() {
        rigPairSyncClient.syncNow()
        refreshNonce.intValue = refreshNonce.intValue + 1
    }
}

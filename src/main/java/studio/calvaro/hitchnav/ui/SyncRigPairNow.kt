/*
 * Triggers an immediate rig pair sync and suspends until the client returns.
 */
package studio.calvaro.hitchnav.ui

import studio.calvaro.hitchnav.core.sync.RigPairSyncClient

internal suspend fun syncRigPairNow(rigPairSyncClient: RigPairSyncClient) {
    rigPairSyncClient.syncNow()
}

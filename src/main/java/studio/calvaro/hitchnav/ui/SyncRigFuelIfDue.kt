/*
 * Asks the auto data sync manager to sync when due, around a given point and for the rig's fuel
 * type.
 */
package studio.calvaro.hitchnav.ui

import studio.calvaro.hitchnav.core.data.AutoDataSyncManager
import studio.calvaro.hitchnav.core.data.FuelType

internal suspend fun syncRigFuelIfDue(
    autoDataSyncManager: AutoDataSyncManager,
    checkLat: Double,
    checkLon: Double,
    rigFuelType: FuelType
) {
    // Each call counts as an app open or resume and the network as available, so only the
    // manager's own checks decide whether to sync.
    autoDataSyncManager.syncIfDue(
        onAppOpenOrResume = true,
        lat = checkLat,
        lon = checkLon,
        fuelType = rigFuelType,
        isOnline = true
    )
}

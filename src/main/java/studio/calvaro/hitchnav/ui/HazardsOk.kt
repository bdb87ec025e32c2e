/*
 * Syncs road hazards around a point and reports whether the sync succeeded.
 */
package studio.calvaro.hitchnav.ui

import studio.calvaro.hitchnav.core.data.AppDatabase
import studio.calvaro.hitchnav.core.data.HitchnavApiSyncClient

internal suspend fun hazardsOk(appDatabase: AppDatabase, checkLat: Double, checkLon: Double): Boolean {
    // Any exception thrown by the sync is caught and turned into false instead of reaching the
    // caller.
    return runCatching {
        HitchnavApiSyncClient.syncRoadHazards(
            appDatabase,
            checkLat,
            checkLon
        )
    }.getOrDefault(false)
}

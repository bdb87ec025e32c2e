/*
 * Runs three sync calls in sequence inside one try block, so a throw at any step skips the later
 * calls and the whole result becomes -1.
 */
package studio.calvaro.hitchnav.ui

import studio.calvaro.hitchnav.core.data.AppDatabase
import studio.calvaro.hitchnav.core.data.AppDatabaseMetadataStore
import studio.calvaro.hitchnav.core.data.HitchnavApiSyncClient
import studio.calvaro.hitchnav.core.data.MasterPoiSyncClient
import studio.calvaro.hitchnav.core.data.TouringPoiDatabase
import kotlin.coroutines.cancellation.CancellationException

/** Flushes pending error reports, applies master POI patches and syncs POI overrides.
 * Returns the override count, plus the applied patches when the patch sync succeeded,
 * or -1 when any step fails. */
internal suspend fun syncedMaster(
    context: android.content.Context,
    appDatabase: AppDatabase,
    metaStore: AppDatabaseMetadataStore,
): Int {
    // The touring database is obtained before the try block, so a failure here propagates to the
    // caller instead of becoming -1.
    val touringDb = TouringPoiDatabase.getInstance(context)
    return try {
        MasterPoiSyncClient.flushPendingErrorReports(appDatabase)
        val patch = MasterPoiSyncClient.syncMasterPatches(appDatabase, touringDb, metaStore)
        // If 5 overrides sync and the patch result is ok with 3 applied, the result is 8; if the
        // patch result is not ok, it is 5.
        val poi = HitchnavApiSyncClient.syncPoiOverrides(appDatabase)
        // Applied patches only count when the patch sync reported success.
        when { !patch.ok -> poi; else -> poi + patch.patchesApplied }
    } catch (e: CancellationException) { throw e } catch (_: Throwable) { -1 }
}

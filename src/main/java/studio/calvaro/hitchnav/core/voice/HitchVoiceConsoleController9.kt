/*
 * Builds a suspending sink that queues each POI error report and pushes it through
 * MasterPoiSyncClient using the app database.
 */
package studio.calvaro.hitchnav.core.voice

import android.content.Context

import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.core.data.MasterPoiSyncClient

internal fun HitchVoiceConsoleController9(context: Context?): suspend (QueuedPoiErrorReport) -> Unit = { report ->
    val app = context?.applicationContext as? HitchNavApp
    if (app != null) {
        MasterPoiSyncClient.queueAndPushErrorReport(app.appDatabase, report)
    }
}

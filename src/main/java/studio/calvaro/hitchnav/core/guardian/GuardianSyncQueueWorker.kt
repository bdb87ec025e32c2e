/*
 * Background job that sends at most one queued guardian action per run and, from the response,
 * clears it, fails or asks WorkManager to retry.
 */
package studio.calvaro.hitchnav.core.guardian

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import studio.calvaro.hitchnav.HitchNavApp

class GuardianSyncQueueWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val store = TripGuardianStore(applicationContext)
        // An empty queue ends the job as success without any network call.
        val queued = store.peekQueuedAction() ?: return Result.success()
        val deviceSecret = store.getOrCreateDeviceSecret()
        val client = GuardianApiClient()
        // Only "PAUSE" uses the pause endpoint; any other action type is sent as a heartbeat.
        val sendResult = if (queued.actionType == "PAUSE") {
            client.sendPauseJson(deviceSecret = deviceSecret, pauseJson = queued.payloadJson)
        } else {
            client.sendHeartbeatJson(deviceSecret = deviceSecret, heartbeatJson = queued.payloadJson)
        }
        return if (sendResult.ok) {
            val app = applicationContext as? HitchNavApp
            val manager = app?.tripGuardianManager
            // After a successful send the running manager handles the flush; without it, the
            // queued action is cleared here.
            if (manager != null) {
                manager.onOfflineQueueFlushed()
            } else {
                store.clearQueuedAction()
            }
            Result.success()
        } else if (sendResult.statusCode in 400..499) {
            store.clearQueuedAction()
            Result.failure()
        } else {
            Result.retry()
        }
    }
}

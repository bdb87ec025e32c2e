/*
 * Background WorkManager task that asks the app's trip guardian manager to record a silent
 * proof-of-life tagged CHARGING_CONNECTED.
 */
package studio.calvaro.hitchnav.core.guardian

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import studio.calvaro.hitchnav.HitchNavApp

/**
 * Records a silent proof-of-life check-in when charging is connected.
 */
class ChargingProofOfLifeWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        (applicationContext as? HitchNavApp)?.tripGuardianManager
            ?.recordSilentProofOfLife("CHARGING_CONNECTED")
        // Success is returned even when nothing was recorded, so the work is never retried.
        return Result.success()
    }
}

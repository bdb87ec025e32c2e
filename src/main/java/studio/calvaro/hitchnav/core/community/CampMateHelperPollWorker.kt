/*
 * Periodic background check for travellers who offered to help: looks for open CampMate requests
 * in the coarse cells they last passed through and posts one notification per new request.
 */
package studio.calvaro.hitchnav.core.community

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Reads the helper's saved coarse cells and asks the backend for open CampMate alerts in them. It
 * drops alerts already notified, posts one notification per remaining alert when posting is
 * allowed, and then records them all as notified. CommunityStore is the state shared between runs,
 * and a network failure asks WorkManager to retry without marking anything.
 */
class CampMateHelperPollWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val store = CommunityStore(applicationContext)
        val cells = store.loadHelperCoarseCells()
        // With no saved cells there is nothing to ask for, so the run ends as a success rather
        // than a retry.
        if (cells.isEmpty()) return Result.success()
        val alerts = CommunityApiClient().fetchNearbyCampMateAlerts(cells).getOrElse { return Result.retry() }
        val fresh = alerts.filterNot { store.wasAlertNotified(it.alertId) }
        // Below API 33 posting needs no runtime permission; from 33 on POST_NOTIFICATIONS must be
        // granted.
        if (fresh.isNotEmpty() && (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
                applicationContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
        ) {
            applicationContext.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL, "CampMate help nearby", NotificationManager.IMPORTANCE_DEFAULT),
            )
            // Using the hash of the alert id as the notification id makes a repeat of the same
            // alert replace its notification.
            fresh.forEach { alert ->
                NotificationManagerCompat.from(applicationContext).notify(
                    alert.alertId.hashCode(),
                    NotificationCompat.Builder(applicationContext, CHANNEL)
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle("CampMate: ${alert.alertType.label}")
                        .setContentText("A traveller near ${alert.approxArea} could use a hand.")
                        .build(),
                )
            }
        }
        // Alerts are marked even when posting was skipped, so they are not shown later if
        // permission is granted afterwards.
        fresh.forEach { store.markAlertNotified(it.alertId) }
        return Result.success()
    }

    companion object {
        private const val CHANNEL = "hitchnav_campmate"
    }
}

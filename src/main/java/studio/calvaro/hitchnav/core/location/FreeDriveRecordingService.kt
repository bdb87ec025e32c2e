/*
 * The foreground location service behind free-drive recording, live trail recording and live
 * navigation. A free-drive start feeds every GPS fix to FreeDriveTripRepository and ticks its
 * elapsed time each second; the tracer and navigation only ask for the service to stay in the
 * foreground while they run. The service stops once none of the three needs it.
 */
package studio.calvaro.hitchnav.core.location

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import studio.calvaro.hitchnav.HitchNavApp

class FreeDriveRecordingService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var recordingJobs: List<Job> = emptyList()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> freeDriveActive = true
            ACTION_STOP -> freeDriveActive = false
        }
        if (!freeDriveActive && !tracerActive && !navigationActive) {
            stopRecording()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        startAsForeground()
        if (freeDriveActive && recordingJobs.isEmpty()) startRecording()
        if (!freeDriveActive) stopRecording()
        return START_STICKY
    }

    private fun startAsForeground() {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, "Trip recording", NotificationManager.IMPORTANCE_LOW),
        )
        val text = when {
            navigationActive -> listOfNotNull(navDestination?.let { "Navigating to $it" }, navSummary).joinToString(" · ")
            tracerActive -> "Recording your trail"
            else -> "Recording free-drive trip"
        }
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("HitchNav")
            .setContentText(text)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun startRecording() {
        val repository = (application as? HitchNavApp)?.freeDriveTripRepository ?: return
        recordingJobs = listOf(
            scope.launch {
                nativeLocationFrames(this@FreeDriveRecordingService, intervalMs = 1000L, minDistanceMeters = 0f)
                    .collect { frame -> repository.onLocationSample(frame) }
            },
            scope.launch {
                while (isActive) {
                    repository.refreshElapsedTick()
                    delay(1000L)
                }
            },
        )
    }

    private fun stopRecording() {
        recordingJobs.forEach { it.cancel() }
        recordingJobs = emptyList()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "studio.calvaro.hitchnav.action.FREE_DRIVE_START"
        const val ACTION_STOP = "studio.calvaro.hitchnav.action.FREE_DRIVE_STOP"
        private const val ACTION_SYNC = "studio.calvaro.hitchnav.action.FOREGROUND_SYNC"
        private const val CHANNEL = "hitchnav_recording"
        private const val NOTIFICATION_ID = 4301

        @Volatile private var freeDriveActive = false
        @Volatile private var tracerActive = false
        @Volatile private var navigationActive = false
        @Volatile private var navDestination: String? = null
        @Volatile private var navSummary: String? = null

        fun syncTracerForeground(context: Context, recording: Boolean) {
            tracerActive = recording
            sync(context)
        }

        fun syncNavigationForeground(context: Context, recording: Boolean, destName: String?, summary: String?) {
            navigationActive = recording
            navDestination = destName
            navSummary = summary
            sync(context)
        }

        private fun sync(context: Context) {
            val intent = Intent(context, FreeDriveRecordingService::class.java).setAction(ACTION_SYNC)
            runCatching {
                if (tracerActive || navigationActive) context.startForegroundService(intent) else context.startService(intent)
            }
        }
    }
}

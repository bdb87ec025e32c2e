/*
 * Receives the Trip Guardian's deadline alarm and the boot broadcast. At the deadline an active
 * Guardian goes to overdue grace and the traveller is asked to check in; after a reboot the alarm
 * is set again, or the overdue step runs at once when the deadline passed while the phone was off.
 */
package studio.calvaro.hitchnav.core.guardian

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import studio.calvaro.hitchnav.HitchNavApp

class GuardianAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val manager = (context.applicationContext as? HitchNavApp)?.tripGuardianManager ?: return
        val state = manager.state.value
        val action = when (intent.action) {
            ACTION_DEADLINE -> GuardianBootAction.TRIGGER_OVERDUE_NOW
            Intent.ACTION_BOOT_COMPLETED -> when {
                !state.isGuardianOn || state.deadlineUtcMs <= 0L -> GuardianBootAction.NONE
                state.deadlineUtcMs <= System.currentTimeMillis() -> GuardianBootAction.TRIGGER_OVERDUE_NOW
                else -> GuardianBootAction.SCHEDULE_ALARMS
            }
            else -> GuardianBootAction.NONE
        }
        when (action) {
            GuardianBootAction.SCHEDULE_ALARMS -> TripGuardianAlarmScheduler.scheduleEscalationAlarms(context, state.deadlineUtcMs)
            GuardianBootAction.TRIGGER_OVERDUE_NOW -> {
                if (!state.isGuardianOn) return
                manager.enterOverdueGrace()
                TripGuardianAlarmScheduler.notify(
                    context, TripGuardianAlarmScheduler.NOTIFICATION_OVERDUE,
                    NotificationCompat.Builder(context, TripGuardianAlarmScheduler.CHANNEL_GUARDIAN)
                        .setSmallIcon(android.R.drawable.ic_dialog_alert)
                        .setContentTitle("Trip Guardian check-in overdue")
                        .setContentText("Check in now, or your emergency contact will be alerted.")
                        .setPriority(NotificationCompat.PRIORITY_HIGH),
                )
            }
            GuardianBootAction.NONE -> Unit
        }
    }

    companion object {
        const val ACTION_DEADLINE = "studio.calvaro.hitchnav.action.GUARDIAN_DEADLINE"
    }
}

/*
 * Listens to the sticky battery broadcast and hands every reading (percent, and whether the phone
 * is charging) to the Trip Guardian, whose low-battery gate decides when to send a last gasp.
 */
package studio.calvaro.hitchnav.core.guardian

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

class GuardianLowBatteryMonitor(
    private val onBatteryLow: (percent: Int, charging: Boolean) -> Unit,
) {
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            if (level < 0 || scale <= 0) return
            val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            val charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
            onBatteryLow(level * 100 / scale, charging)
        }
    }

    fun start(context: Context) {
        if (registered) return
        registered = true
        context.applicationContext.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }
}

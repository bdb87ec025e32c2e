/*
 * Decides on each battery sample whether to send one low-battery alert. It returns the decision
 * and the sent flag, which the caller must store and pass back on the next call.
 */
package studio.calvaro.hitchnav.core.guardian

/**
 * Single-shot 12% discharge gate: fire once when crossing 12 while discharging,
 * reset after charging or when battery climbs back above 15.
 */
object LowBatteryLastGaspGate {
    const val TRIGGER_TAG = "LOW_BATTERY_12PCT"
    const val THRESHOLD_PERCENT = 12
    const val RESET_THRESHOLD_PERCENT = 15

    data class Evaluation(
        val shouldFireLastGasp: Boolean,
        val nextAlreadySentFlag: Boolean
    )

    fun evaluate(
        batteryPercent: Int,
        isCharging: Boolean,
        guardianActive: Boolean,
        isOnline: Boolean,
        alreadySentThisDischarge: Boolean
    ): Evaluation {
        /**
         * Charging, or rising above 15%, rearms the gate. From 13% to 15% while discharging, the
         * existing flag is kept.
         */
        if (isCharging || batteryPercent > RESET_THRESHOLD_PERCENT) {
            return Evaluation(
                shouldFireLastGasp = false,
                nextAlreadySentFlag = false
            )
        }
        if (!guardianActive || !isOnline || alreadySentThisDischarge) {
            return Evaluation(
                shouldFireLastGasp = false,
                nextAlreadySentFlag = alreadySentThisDischarge
            )
        }
        /**
         * A reading of 0% never fires. At 12%, discharging, active and online, the gate fires, and
         * a later call at 11% does not, because the flag is now true.
         */
        val shouldFire = batteryPercent in 1..THRESHOLD_PERCENT
        return Evaluation(
            shouldFireLastGasp = shouldFire,
            nextAlreadySentFlag = shouldFire
        )
    }
}

/*
 * Holds an immutable snapshot of the touring settings with their defaults, plus helpers that clamp
 * the driving cutoff and turn the cutoff and fuel fraction into display labels; TouringPreferences
 * produces new snapshots by copying.
 */
package studio.calvaro.hitchnav.core.data

import java.util.Locale

data class TouringSettings(
    val campFees: CampFeePreferences = CampFeePreferences(),
    val overnightCampPromptEnabled: Boolean = true,
    /**
     * Self-set soft cutoff for the day's driving.
     * Minutes from midnight in local time. Default 5:00 PM.
     */
    val stopDrivingByMinutesFromMidnight: Int = DEFAULT_STOP_DRIVING_BY_MINUTES,
    /** Fuel fraction 0.05–1.0; updated from fill-ups and GPS fuel burn. */
    val currentFuelFraction: Double = 1.0,
    val routeBriefingMode: RouteBriefingMode = RouteBriefingMode.PARTIAL,
    val fuelCalibration: FuelCalibrationState = FuelCalibrationState(),
) {
    /** Formatted cutoff for UI, e.g. "5:00 PM". */
    val stopDrivingByLabel: String
        get() = formatMinutesOfDay(stopDrivingByMinutesFromMidnight)

    /** Short fuel-level label, e.g. "3/4" or "Full". */
    val fuelLevelShortLabel: String
        get() = formatFuelLevelLabel(currentFuelFraction)

    companion object {
        const val STOP_DRIVING_STEP_MINUTES = 30
        // Minutes from midnight: 17:00 is 1020, and the allowed range runs from 840 (14:00) to
        // 1320 (22:00).
        const val DEFAULT_STOP_DRIVING_BY_MINUTES = 17 * 60
        const val MIN_STOP_DRIVING_BY_MINUTES = 14 * 60
        const val MAX_STOP_DRIVING_BY_MINUTES = 22 * 60

        fun clampCutoffMinutes(minutesFromMidnight: Int): Int =
            minutesFromMidnight.coerceIn(
                MIN_STOP_DRIVING_BY_MINUTES,
                MAX_STOP_DRIVING_BY_MINUTES,
            )

        // Any input is clamped to 0..1439 first; e.g. 0 gives "12:00 AM", 750 gives "12:30 PM" and
        // 1020 gives "5:00 PM".
        fun formatMinutesOfDay(minutesFromMidnight: Int): String {
            val clamped = minutesFromMidnight.coerceIn(0, 24 * 60 - 1)
            val hour24 = clamped / 60
            val minute = clamped % 60
            val hour12 = when {
                hour24 == 0 -> 12
                hour24 > 12 -> hour24 - 12
                else -> hour24
            }
            val amPm = if (hour24 >= 12) "PM" else "AM"
            return String.format(Locale.US, "%d:%02d %s", hour12, minute, amPm)
        }

        // Fractions outside the named bands fall through to a truncated percentage, e.g. 0.6 gives
        // "60%", while 0.96 gives "Full" and 0.01 is clamped to "5%".
        fun formatFuelLevelLabel(fraction: Double): String {
            val f = fraction.coerceIn(0.05, 1.0)
            return when {
                f >= 0.95 -> "Full"
                f in 0.7..0.8 -> "3/4"
                f in 0.45..0.55 -> "1/2"
                f in 0.2..0.3 -> "1/4"
                else -> "${(f * 100).toInt()}%"
            }
        }
    }
}

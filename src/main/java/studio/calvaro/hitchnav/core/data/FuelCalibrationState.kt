/*
 * Holds one fuel-tank cycle's calibration inputs as an immutable value: the distance is split into
 * towing and solo buckets, and each bucket has a rolling L/100km history. The derived getters
 * recompute averages from those histories on every read. The companion object turns the histories
 * into a comma-separated string and back. It formats with Locale.US so the decimal separator can
 * never collide with the comma delimiter.
 */
package studio.calvaro.hitchnav.core.data

import java.util.Locale

/**
 * Fuel calibration data for the active tank cycle.
 *
 *  - Distance since the last full tank is split into "towing" (trailer
 *    attached) and "solo" (no trailer) buckets.
 *  - Per-bucket L/100km readings are kept in rolling histories whose
 *    average gives the calibrated L/100km.
 *  - Without history, [towingEconomyFactor] is used for the towing estimate.
 */
data class FuelCalibrationState(
    /** True once the fuel level estimate can be relied upon. */
    val hasReliableFuelLevel: Boolean = false,

    /** Liters estimated to currently be in the tank. */
    val estimatedTankLitres: Double = 0.0,

    /** Last known tank capacity in litres. */
    val lastTankCapacityLitres: Double = 80.0,

    /** True after the user has confirmed a full tank. */
    val hasFullTankAnchor: Boolean = false,

    /** Litres accumulated since the last full tank. */
    val partialLitresSinceLastFull: Double = 0.0,

    /** GPS distance covered while a trailer was attached (current cycle). */
    val towingKmSinceLastFull: Double = 0.0,

    /** GPS distance covered without a trailer (current cycle). */
    val soloKmSinceLastFull: Double = 0.0,

    /** Rolling list of up to [ROLLING_HISTORY_SIZE] recent towing L/100km readings. */
    val towingL100History: List<Double> = emptyList(),

    /** Rolling list of up to [ROLLING_HISTORY_SIZE] recent solo L/100km readings. */
    val soloL100History: List<Double> = emptyList(),

    /** Multiplier of towing over solo consumption, used when no calibration history is available. */
    val towingEconomyFactor: Double = DEFAULT_TOWING_ECONOMY_FACTOR,
) {
    /**
     * The average of the towing history, recomputed on each access. It is null rather than zero
     * when the history is empty, so callers can tell that no measured value exists and use
     * towingEconomyFactor instead.
     */
    val calibratedTowingL100km: Double? get() = towingL100History.takeIf { it.isNotEmpty() }?.average()
    val calibratedSoloL100km: Double? get() = soloL100History.takeIf { it.isNotEmpty() }?.average()
    /**
     * The sum of both buckets, so it counts every kilometre credited since the last full tank,
     * whatever the trailer state was.
     */
    val totalCycleKm: Double get() = towingKmSinceLastFull + soloKmSinceLastFull

    companion object {
        /** Rolling history size for the L/100km calibration buffers. */
        const val ROLLING_HISTORY_SIZE = 3

        /** Minimum cycle distance before an L/100km value is credited. */
        const val MIN_CALIBRATION_KM = 50.0

        /** Lower bound for a plausible L/100km reading. */
        const val MIN_VALID_L100KM = 4.0

        /** Upper bound for a plausible L/100km reading. */
        const val MAX_VALID_L100KM = 55.0

        const val MIN_SINGLE_MODE_RATIO = 0.85

        /** Default towing-to-solo consumption factor without measured data. */
        const val DEFAULT_TOWING_ECONOMY_FACTOR = 1.35

        /** Encodes up to [ROLLING_HISTORY_SIZE] readings as comma-separated values. */
        fun encodeHistory(values: List<Double>): String =
            values.takeLast(ROLLING_HISTORY_SIZE)
                .joinToString(",") { "%.2f".format(Locale.US, it) }

        /**
         * Parses leniently: null or blank input gives an empty list, unparsable entries are
         * dropped, and non-finite readings or readings outside MIN_VALID_L100KM..MAX_VALID_L100KM
         * (inclusive) are discarded before only the newest ROLLING_HISTORY_SIZE are kept. For
         * example, "5.0,abc,60,7.25,8,9" yields [7.25, 8.0, 9.0].
         */
        fun decodeHistory(raw: String?): List<Double> = if (raw.isNullOrBlank()) {
            emptyList()
        } else {
            // Splits on a bare comma and trims each piece, so spaces around the separators are
            // tolerated.
            raw.split(",")
                .mapNotNull { it.trim().toDoubleOrNull() }
                .filter { it.isFinite() && it in MIN_VALID_L100KM..MAX_VALID_L100KM }
                .takeLast(ROLLING_HISTORY_SIZE)
        }
    }
}

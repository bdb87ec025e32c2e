/*
 * Turns a fuel range estimate into the on-ride pill state: an unreliable fuel level hides the
 * pill, otherwise a label is built from the usable range, a severity is picked by threshold and
 * the estimate's figures are copied across.
 */
package studio.calvaro.hitchnav.core.data

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Pure mapping from a [FuelRangeEstimate] to the on-ride pill rendering.
 */
object FuelRangePillMapper {

    /** Range below which the pill renders amber ("⛽ 87 km"). */
    const val LOW_RANGE_AMBER_KM: Double = 100.0

    fun map(
        estimate: FuelRangeEstimate,
        hasReliableFuelLevel: Boolean
    ): FuelRangePillState {
        if (!hasReliableFuelLevel) return FuelRangePillState.Hidden

        // Rounds then clamps, so -0.4 km shows as 0 and 86.6 km shows as 87.
        val usable = estimate.usableRangeKm.roundToInt().coerceAtLeast(0)
        val prefix = "⛽"
        val approx = if (estimate.isCalibrated) "" else "~"
        val label = "$prefix $approx$usable km"

        val severity = when {
            // Uses the unrounded range, so 99.6 km is amber though the label reads 100.
            estimate.usableRangeKm <= 0.0 -> FuelRangePillSeverity.RESERVE_RED
            estimate.usableRangeKm < LOW_RANGE_AMBER_KM -> FuelRangePillSeverity.LOW_AMBER
            else -> FuelRangePillSeverity.COMFORTABLE
        }

        return FuelRangePillState.Visible(
            label = label,
            severity = severity,
            usableRangeKm = estimate.usableRangeKm,
            remainingLitres = estimate.remainingFuelLitres,
            consumptionL100km = estimate.consumptionL100km,
            isCalibrated = estimate.isCalibrated,
            isTowingMode = estimate.isTowingMode,
            fuelType = estimate.fuelType
        )
    }
}

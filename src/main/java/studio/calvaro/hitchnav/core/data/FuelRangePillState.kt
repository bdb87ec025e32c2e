package studio.calvaro.hitchnav.core.data

/**
 * Renderable state for the on-ride fuel-range pill. Formatting and
 * thresholds are decided by [FuelRangePillMapper].
 */
sealed class FuelRangePillState {
    /** No pill at all, e.g. when there is no reliable fuel level. */
    data object Hidden : FuelRangePillState()

    /**
     * Visible pill.
     *
     * @property label Pre-formatted string (e.g. "⛽ ~142 km" or "⛽ 87 km").
     * @property severity Severity level for the renderer.
     * @property usableRangeKm Usable range in km.
     * @property remainingLitres Fuel left in the tank.
     * @property consumptionL100km Consumption figure used for the range.
     * @property isCalibrated `false` when the label carries the ~ prefix.
     * @property isTowingMode `true` if towing mode applies to the estimate.
     * @property fuelType Fuel type of the vehicle.
     */
    data class Visible(
        val label: String,
        val severity: FuelRangePillSeverity,
        val usableRangeKm: Double,
        val remainingLitres: Double,
        val consumptionL100km: Double,
        val isCalibrated: Boolean,
        val isTowingMode: Boolean,
        val fuelType: FuelType
    ) : FuelRangePillState()
}

package studio.calvaro.hitchnav.core.data

/**
 * Fuel range figures needed by the settings UI and the on-ride pill.
 *
 * @property tankCapacityLitres Effective per-vehicle tank capacity.
 * @property consumptionL100km Consumption figure used in the maths.
 * @property currentFuelFraction Current fill level as a fraction of the tank.
 * @property remainingFuelLitres Fuel left in the tank.
 * @property fullTankRangeKm Range from a full tank at the current consumption.
 * @property rawRemainingRangeKm Range at the user's current fill level.
 * @property safetyReserveKm Reserve to subtract before exposing a value
 *   to the user.
 * @property usableRangeKm Range left after the safety reserve.
 *   This is what the pill displays.
 * @property fuelType Fuel type of the vehicle.
 * @property isCalibrated `true` if the consumption figure is calibrated.
 * @property isTowingMode `true` if towing mode applies to the estimate.
 */
data class FuelRangeEstimate(
    val tankCapacityLitres: Double,
    val consumptionL100km: Double,
    val currentFuelFraction: Double,
    val remainingFuelLitres: Double,
    val fullTankRangeKm: Double,
    val rawRemainingRangeKm: Double,
    val safetyReserveKm: Double,
    val usableRangeKm: Double,
    val fuelType: FuelType,
    val isCalibrated: Boolean = false,
    val isTowingMode: Boolean = false
)

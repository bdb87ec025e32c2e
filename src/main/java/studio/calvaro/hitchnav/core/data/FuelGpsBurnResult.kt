package studio.calvaro.hitchnav.core.data

/**
 * Result of applying a GPS burn — the new calibration state plus the
 * GPS-measured km actually credited.
 */
data class FuelGpsBurnResult(
    val state: FuelCalibrationState,
    val acceptedDeltaKm: Double = 0.0,
)

/*
 * Holds one step's result: point acceptance, added and total distance, and stationary notification
 * state.
 */
package studio.calvaro.hitchnav.core.location

data class StationaryGuardStep(
    val acceptedPoint: Boolean,
    val addedDistanceMeters: Double,
    val totalDistanceMeters: Double,
    val shouldNotifyStationary: Boolean,
    val stationaryDurationMs: Long
)

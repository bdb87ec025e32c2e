/*
 * Passes each GPS fix's position and speed to the fuel-station stop detector.
 */
package studio.calvaro.hitchnav.ui

import studio.calvaro.hitchnav.core.data.FuelStationStopDetector
import studio.calvaro.hitchnav.core.location.GpsFrame

internal suspend fun reportFuelStop(
    detector: FuelStationStopDetector,
    fix: GpsFrame,
) {
    detector.onLocationUpdate(fix.latitude, fix.longitude, fix.speedKmh)
}

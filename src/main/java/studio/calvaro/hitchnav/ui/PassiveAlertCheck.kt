/*
 * Runs the passive hazard monitor for one fix, passing the rig profile of the garage's active
 * vehicle, or null when no vehicle is active.
 */
package studio.calvaro.hitchnav.ui

import androidx.compose.runtime.State
import studio.calvaro.hitchnav.core.data.GarageState
import studio.calvaro.hitchnav.core.guardian.PassiveClearanceAlert
import studio.calvaro.hitchnav.core.guardian.PassiveHazardMonitor
import studio.calvaro.hitchnav.core.location.GpsFrame

internal fun passiveAlert(
    monitor: PassiveHazardMonitor,
    fix: GpsFrame,
    garage: State<GarageState>,
): PassiveClearanceAlert? {
    val activeRig = garage.value.activeVehicle?.rigProfile
    // Navigation is always reported as off and the check as on, whatever the actual state; the
    // caller applies the clearance setting.
    return monitor.evaluate(
        lat = fix.latitude,
        lon = fix.longitude,
        speedKmh = fix.speedKmh,
        headingDeg = fix.heading,
        accuracyMeters = fix.accuracyMeters,
        isNavigating = false,
        enabled = true,
        rigProfile = activeRig,
    )
}

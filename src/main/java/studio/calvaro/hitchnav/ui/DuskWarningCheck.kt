/*
 * Asks the dusk-warning monitor for an alert at the fix's position, always reporting both
 * navigating and driving as true.
 */
package studio.calvaro.hitchnav.ui

import studio.calvaro.hitchnav.core.guardian.DuskWarningAlert
import studio.calvaro.hitchnav.core.guardian.DuskWarningMonitor
import studio.calvaro.hitchnav.core.location.GpsFrame

private fun duskWarning(
    monitor: DuskWarningMonitor,
    fix: GpsFrame,
): DuskWarningAlert? {
    return monitor.evaluate(
        lat = fix.latitude,
        lon = fix.longitude,
        isNavigating = true,
        isDriving = true,
    )
}

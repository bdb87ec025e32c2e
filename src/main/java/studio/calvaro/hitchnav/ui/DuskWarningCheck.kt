/*
 * Asks the dusk-warning monitor for an alert at the fix's position, always reporting driving and
 * the check as on; the caller applies the dusk setting.
 */
package studio.calvaro.hitchnav.ui

import studio.calvaro.hitchnav.core.guardian.DuskWarningAlert
import studio.calvaro.hitchnav.core.guardian.DuskWarningMonitor
import studio.calvaro.hitchnav.core.location.GpsFrame

internal fun duskWarning(
    monitor: DuskWarningMonitor,
    fix: GpsFrame,
): DuskWarningAlert? {
    return monitor.evaluate(
        lat = fix.latitude,
        lon = fix.longitude,
        enabled = true,
        isDriving = true,
    )
}

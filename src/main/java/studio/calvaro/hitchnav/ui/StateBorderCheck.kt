/*
 * Forwards the fix's coordinates to the state-border monitor and returns its crossing alert, if
 * any.
 */
package studio.calvaro.hitchnav.ui

import studio.calvaro.hitchnav.core.guardian.StateBorderCrossingAlert
import studio.calvaro.hitchnav.core.guardian.StateBorderMonitor
import studio.calvaro.hitchnav.core.location.GpsFrame

internal fun stateBorderCrossing(
    monitor: StateBorderMonitor,
    fix: GpsFrame,
): StateBorderCrossingAlert? {
    return monitor.onLocationUpdate(fix.latitude, fix.longitude)
}

/*
 * Passes one GPS fix to the mobile signal monitor. It adds the carrier in use, the
 * external-antenna preference held in Compose state and the anonymous coverage-sharing setting.
 */
package studio.calvaro.hitchnav.ui

import androidx.compose.runtime.State
import studio.calvaro.hitchnav.core.data.MobileCarrier
import studio.calvaro.hitchnav.core.guardian.MobileSignalMonitor
import studio.calvaro.hitchnav.core.guardian.RoadSafetySettings
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.tools.coverage.CoverageOverlayPrefsState

internal fun reportDriveLocation(
    mobileSignalMonitor: MobileSignalMonitor,
    fix: GpsFrame,
    roadSafetySettings: RoadSafetySettings,
    activeCarrier: MobileCarrier,
    coveragePrefsState: State<CoverageOverlayPrefsState>,
) {
    mobileSignalMonitor.observeDriveLocation(
        lat = fix.latitude,
        lon = fix.longitude,
        speedKmh = fix.speedKmh,
        accuracyMeters = fix.accuracyMeters,
        extAntenna = coveragePrefsState.value.hasExternalAntenna,
        sharingEnabled = roadSafetySettings.shareAnonymousCoverageEnabled,
        carrier = activeCarrier,
    )
}

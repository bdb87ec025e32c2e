/*
 * Holds one immutable snapshot of the weather-risk screen: route and camp assessments, weather
 * snapshots, user toggles and refresh status, each defaulting to null, off, zero or empty. Copies
 * with changed fields replace it. Only the route assessment feeds the derived HUD pill flag.
 */
package studio.calvaro.hitchnav.core.guardian

import studio.calvaro.hitchnav.core.data.BomAlertsSnapshot
import studio.calvaro.hitchnav.core.data.BomObsSnapshot
import studio.calvaro.hitchnav.core.data.BomStormsSnapshot
import studio.calvaro.hitchnav.core.data.Camp12hGustOutlook
import studio.calvaro.hitchnav.core.data.GeoPoint

data class WeatherRiskUiState(
    val routeAssessment: RouteRiskAssessment? = null,
    val campAssessment: StationaryCampWatchAssessment? = null,
    val camp12hOutlook: Camp12hGustOutlook? = null,
    val alertsSnapshot: BomAlertsSnapshot? = null,
    val stormsSnapshot: BomStormsSnapshot? = null,
    val obsSnapshot: BomObsSnapshot? = null,
    val weatherOverlayEnabled: Boolean = true,
    val campWatchEnabled: Boolean = false,
    val campGustThresholdKmh: Int = 40,
    val isRefreshing: Boolean = false,
    val isOfflineOrStale: Boolean = false,
    val oldestSnapshotAgeMinutes: Long? = null,
    val lastUpdatedEpochMs: Long = 0L,
    val activeRigLabel: String = "",
    val pendingStormMapFocus: GeoPoint? = null,
) {
    /**
     * True when a route assessment exists and has any storm interception, a peak band of CAUTION,
     * HIGH or SEVERE, or any correlated alert at ROUTE_HAZARD or ADVISORY_CHECK_ROADS level. A
     * null assessment, or one with only a LOW or UNKNOWN peak and none of the others, gives false.
     */
    val shouldShowDrivingHudPill: Boolean
        get() =
            routeAssessment?.let { assessment ->
                assessment.stormInterceptions.isNotEmpty()
                    || assessment.peakWindRiskBand in listOf(WindRiskBand.CAUTION, WindRiskBand.HIGH, WindRiskBand.SEVERE)
                    || assessment.correlatedAlerts.any {
                        it.actionLevel == AlertActionLevel.ROUTE_HAZARD
                            || it.actionLevel == AlertActionLevel.ADVISORY_CHECK_ROADS
                    }
            } ?: false
}

/*
 * An immutable snapshot, stamped with its evaluation time, that combines one route's wind legs,
 * storm interceptions, radar coverage and correlated alerts.
 */
package studio.calvaro.hitchnav.core.guardian

data class RouteRiskAssessment(
    val evaluatedAtEpochMs: Long,
    val windLegs: List<RouteWindLegAssessment>,
    val peakWindRiskBand: WindRiskBand,
    val stormInterceptions: List<StormInterception>,
    val radarCoverageStatus: RadarCoverageStatus,
    val activeRadarSitesInRange: List<String>,
    val correlatedAlerts: List<CorrelatedCapAlert>,
)

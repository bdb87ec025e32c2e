package studio.calvaro.hitchnav.core.guardian

import studio.calvaro.hitchnav.core.data.WindExposureMatch

/**
 * Wind, storm, radar and alert picture for a stationary camp at [lat]/[lon].
 */
data class StationaryCampWatchAssessment(
    val evaluatedAtEpochMs: Long,
    val lat: Double,
    val lon: Double,
    val windSource: WindDataSource,
    val stationName: String? = null,
    val windSpeedKmh: Double? = null,
    val windGustKmh: Double? = null,
    val windFromDeg: Double? = null,
    val campWindRiskBand: WindRiskBand,
    val exposureMatch: WindExposureMatch,
    val approachingStorms: List<StormInterception>,
    val radarCoverageStatus: RadarCoverageStatus,
    val activeRadarSitesInRange: List<String>,
    val activeAlerts: List<CorrelatedCapAlert>,
    /** Short plain-English summary. */
    val plainSummary: String,
)

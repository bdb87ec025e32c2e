/*
 * Bundles a route sample with its wind data source, wind and crosswind figures, and its base and
 * effective risk bands.
 */
package studio.calvaro.hitchnav.core.guardian

import studio.calvaro.hitchnav.core.data.WindExposureMatch

/**
 * Only sample and windSource are required, because every figure defaults to null and both risk
 * bands default to UNKNOWN.
 */
data class RouteWindLegAssessment(
    val sample: RouteSamplePoint,
    val windSource: WindDataSource,
    val stationName: String? = null,
    val windSpeedKmh: Double? = null,
    val windGustKmh: Double? = null,
    val windFromDeg: Double? = null,
    val crosswindSpeedKmh: Double? = null,
    val crosswindGustKmh: Double? = null,
    val forecastCrosswindGustKmh: Double? = null,
    val headwindKmh: Double? = null,
    val exposureMatch: WindExposureMatch = WindExposureMatch.UNKNOWN,
    val baseRiskBand: WindRiskBand = WindRiskBand.UNKNOWN,
    val effectiveRiskBand: WindRiskBand = WindRiskBand.UNKNOWN,
    val escalatedByExposure: Boolean = false
)

/*
 * Scores driving and camping risk from wind, tracked storm cells, radar coverage and weather
 * alerts. evaluateRoute scores each route sample in evaluateSingleRouteLeg. Each sample takes a
 * nearby live station observation or the nearest forecast reading, reduces it to a crosswind and
 * checks it against the rig thresholds from thresholdsForRig. The worst leg band is then kept, and
 * the same route is checked for storm cells, radar coverage and alerts. evaluateStationaryCamp
 * reuses these helpers for one fixed point, adding four synthetic samples for storm matching. All
 * distances come from haversineKm.
 */
package studio.calvaro.hitchnav.core.guardian

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

import studio.calvaro.hitchnav.core.data.BomAlertsSnapshot
import studio.calvaro.hitchnav.core.data.BomAwsStationObs
import studio.calvaro.hitchnav.core.data.BomCapAlert
import studio.calvaro.hitchnav.core.data.BomObsSnapshot
import studio.calvaro.hitchnav.core.data.BomStormsSnapshot
import studio.calvaro.hitchnav.core.data.ExposureClass
import studio.calvaro.hitchnav.core.data.ExposureSeverity
import studio.calvaro.hitchnav.core.data.GeoPoint
import studio.calvaro.hitchnav.core.data.HourlyWindReading
import studio.calvaro.hitchnav.core.data.RadarCoverageSite
import studio.calvaro.hitchnav.core.data.RadarSiteStatus
import studio.calvaro.hitchnav.core.data.RigPreset
import studio.calvaro.hitchnav.core.data.RigProfile
import studio.calvaro.hitchnav.core.data.RigType
import studio.calvaro.hitchnav.core.data.RouteWindForecastSeries
import studio.calvaro.hitchnav.core.data.TrackedStormCell
import studio.calvaro.hitchnav.core.data.WindExposureLookup
import studio.calvaro.hitchnav.core.data.WindExposureMatch

/**
 * Holds no mutable state: every function works only on its arguments, so calls need no set-up and
 * may run in any order or concurrently.
 */
object StormAndWindRiskEngine {
    /**
     * Storm projections are used only when minutesAhead is between 1 and this value; later
     * projections are dropped before matching.
     */
    const val MAX_STORM_LEAD_MINUTES = 45
    /**
     * A route sample is compared with a storm frame only when its ETA differs from the frame time
     * by at most this many whole minutes.
     */
    const val STORM_ETA_WINDOW_MINUTES = 15L
    /**
     * Observations older than this many whole minutes are rejected, as are those more than 5
     * minutes in the future.
     */
    const val LIVE_AWS_MAX_AGE_MINUTES = 45L
    /**
     * Stations farther than this from the query point are never used, even if they are the only
     * fresh ones.
     */
    const val LIVE_AWS_MAX_DISTANCE_KM = 45.0
    /** Only route samples whose ETA is at most this many minutes ahead use live AWS observations. */
    const val LIVE_AWS_MAX_ETA_MINUTES = 60L
    /** Distance (km) from a route point within which an active road closure is matched. */
    const val ROAD_CLOSURE_CORRIDOR_KM = 5.0
    /** Radar coverage look-ahead window for route points, in milliseconds. */
    const val RADAR_LOOKAHEAD_HOURS_MS: Long = 120L * 60_000L

    /**
     * Splits wind into road-relative parts using the angle between where the wind comes from and
     * the road bearing. The crosswind uses |sin|, so left and right crosswinds are equal, and the
     * headwind uses cos, so it goes negative for a tailwind. Example: 30 km/h at 90° to the road
     * gives a 30 km/h crosswind and about 0 headwind; at 30° it gives a 15 km/h crosswind and a 26
     * km/h headwind. The gust is scaled by the same crosswind factor, and a null gust stays null.
     */
    fun computeCrosswindComponents(
        windSpeedKmh: Double,
        windGustKmh: Double?,
        windFromDeg: Double,
        roadBearingDeg: Double
    ): CrosswindComponents {
        val deltaRadians = Math.toRadians(windFromDeg - roadBearingDeg)
        val crosswindFactor = abs(sin(deltaRadians))
        val headwindFactor = cos(deltaRadians)
        return CrosswindComponents(
            crosswindSpeedKmh = windSpeedKmh * crosswindFactor,
            crosswindGustKmh = windGustKmh?.times(crosswindFactor),
            headwindKmh = windSpeedKmh * headwindFactor
        )
    }

    /**
     * With no profile, returns the generic default set, which is the same as the fallback branch
     * below.
     */
    fun thresholdsForRig(rigProfile: RigProfile?): RigWindThresholds {
        if (rigProfile == null) {
            return RigWindThresholds(
                gustCautionKmh = 35.0,
                gustHighKmh = 48.0,
                gustSevereKmh = 62.0,
                sustainedCautionKmh = 25.0,
                sustainedHighKmh = 35.0,
                sustainedSevereKmh = 45.0
            )
        }

        // A flat-tow motorhome whose towed vehicle is being driven alone counts as solo, just like
        // an unhitched rig.
        val preset = rigProfile.preset
        val unhitchedOrSolo =
            rigProfile.isUnhitchedSolo || (
                preset == RigPreset.MOTORHOME_FLAT_TOW && rigProfile.isDrivingToadSolo
                )

        // Branch order matters. Solo is tested first, so a solo flat-tow never reaches the
        // motorhome list. CARAVAN_4WD is split by rigType, and any rigType CAMPER not caught by an
        // earlier preset falls into the camper-trailer set.
        val base = when {
            unhitchedOrSolo -> RigWindThresholds(48.0, 65.0, 80.0, 35.0, 48.0, 60.0)
            preset in listOf(
                RigPreset.MOTORHOME,
                RigPreset.MOTORHOME_FLAT_TOW,
                RigPreset.FIFTH_WHEELER,
                RigPreset.COACH_BUS,
                RigPreset.GENERAL_ACCESS_TRUCK,
                RigPreset.BUS_TRUCK_CONVERSION
            ) -> RigWindThresholds(30.0, 42.0, 55.0, 22.0, 30.0, 40.0)
            preset == RigPreset.CARAVAN_4WD && rigProfile.rigType == RigType.FULL_CARAVAN ->
                RigWindThresholds(30.0, 42.0, 55.0, 22.0, 30.0, 40.0)
            preset == RigPreset.CARAVAN_4WD && rigProfile.rigType == RigType.POPTOP ->
                RigWindThresholds(35.0, 48.0, 62.0, 25.0, 35.0, 45.0)
            preset in listOf(RigPreset.CAMPERVAN, RigPreset.SLIDE_ON_CAMPER, RigPreset.HORSE_FLOAT_TRAILER) ->
                RigWindThresholds(35.0, 48.0, 62.0, 25.0, 35.0, 45.0)
            preset == RigPreset.CAMPER_TRAILER || rigProfile.rigType == RigType.CAMPER ->
                RigWindThresholds(40.0, 55.0, 70.0, 29.0, 40.0, 52.0)
            else -> RigWindThresholds(35.0, 48.0, 62.0, 25.0, 35.0, 45.0)
        }

        // Solo and unhitched rigs keep their base thresholds unchanged; only towing or large rigs
        // are adjusted.
        var deltaKmh = 0.0
        if (!unhitchedOrSolo) {
            // The high-wind flag works against the base cut-off of 38. An unflagged rig with a
            // strict base (gust caution under 38) is loosened by 4, and a flagged rig with a
            // lenient base is tightened by 4.
            if (!rigProfile.highWindProfile && base.gustCautionKmh < 38.0) {
                deltaKmh += 4.0
            } else if (rigProfile.highWindProfile && base.gustCautionKmh >= 38.0) {
                deltaKmh -= 4.0
            }
            // Tall and long rigs lower every threshold further. Example: an unflagged rig with a
            // base under 38, a 3.2 m roof and a 16 m length gets +4 − 3 − 2 = −1 km/h.
            if (rigProfile.totalRoofHeightMeters >= 3.1) {
                deltaKmh -= 3.0
            }
            if (rigProfile.totalRigLengthMeters >= 15.0) {
                deltaKmh -= 2.0
            }
        }
        // Sustained thresholds move by 70% of the gust shift, so a −5 km/h gust shift becomes −3.5
        // km/h.
        val sustainedDelta = deltaKmh * 0.7

        // The floors are applied after the shift, so no combination of adjustments can push a
        // threshold below 24/34/45 for gusts or 18/25/34 for sustained wind.
        return RigWindThresholds(
            gustCautionKmh = (base.gustCautionKmh + deltaKmh).coerceAtLeast(24.0),
            gustHighKmh = (base.gustHighKmh + deltaKmh).coerceAtLeast(34.0),
            gustSevereKmh = (base.gustSevereKmh + deltaKmh).coerceAtLeast(45.0),
            sustainedCautionKmh = (base.sustainedCautionKmh + sustainedDelta).coerceAtLeast(18.0),
            sustainedHighKmh = (base.sustainedHighKmh + sustainedDelta).coerceAtLeast(25.0),
            sustainedSevereKmh = (base.sustainedSevereKmh + sustainedDelta).coerceAtLeast(34.0)
        )
    }

    /**
     * Evaluate a route against weather data.
     *
     * @param routeSamples route sample points
     * @param nowEpochMs current time
     * @param rigProfile the user's rig profile
     * @param windExposureLookup optional lookup for road exposure class; null = UNKNOWN match
     * @param obsSnapshot BOM AWS station observations (used for live observed winds)
     * @param forecastSeries Open-Meteo forecast series, matched to samples by distance; can be empty
     * @param alertsSnapshot BOM CAP alerts
     * @param stormsSnapshot tracked storm cells and radar coverage sites
     * @param activeRoadClosures current active road closures
     */
    fun evaluateRoute(
        routeSamples: List<RouteSamplePoint>,
        nowEpochMs: Long,
        rigProfile: RigProfile?,
        windExposureLookup: WindExposureLookup? = null,
        obsSnapshot: BomObsSnapshot? = null,
        forecastSeries: List<RouteWindForecastSeries> = emptyList(),
        alertsSnapshot: BomAlertsSnapshot? = null,
        stormsSnapshot: BomStormsSnapshot? = null,
        activeRoadClosures: List<ActiveRoadClosure> = emptyList()
    ): RouteRiskAssessment {
        // Thresholds are worked out once and shared by every leg, so all legs of a route are
        // judged against the same rig limits.
        val thresholds = thresholdsForRig(rigProfile)
        val allAwsStations = obsSnapshot?.stations.orEmpty()

        // ── Per-leg wind assessment ──
        val legs = routeSamples.map { sample ->
            evaluateSingleRouteLeg(
                sample = sample,
                nowEpochMs = nowEpochMs,
                thresholds = thresholds,
                windExposureLookup = windExposureLookup,
                awsStations = allAwsStations,
                forecastSeries = forecastSeries
            )
        }
        // Uses each leg's effective band, which includes the exposure escalation. UNKNOWN legs are
        // dropped, so a route with some legs lacking data still reports its worst known band. If
        // there are no samples, or every leg is unknown, the result is UNKNOWN.
        val legEscalatedWindRiskBand = legs
            .map { it.effectiveRiskBand }
            .filterNot { it == WindRiskBand.UNKNOWN }
            .maxByOrNull { band -> bandRank(band) } ?: WindRiskBand.UNKNOWN

        // ── Storm interception ──
        val storms = stormsSnapshot?.storms.orEmpty()
        // Storm matching sees every sample, not only the radar look-ahead window, so past and
        // distant samples can match when their ETAs line up with a storm frame.
        val stormInterceptions = findRouteStormInterceptions(
            routeSamples = routeSamples,
            nowEpochMs = nowEpochMs,
            storms = storms
        )

        // ── Radar coverage status (active look-ahead window only) ──
        val upcomingPoints = routeSamples.filter {
            // Keeps samples from 10 minutes in the past up to the look-ahead limit.
            it.etaEpochMs >= nowEpochMs - 10L * 60_000L &&
                it.etaEpochMs <= nowEpochMs + RADAR_LOOKAHEAD_HOURS_MS
        }
        // If no sample falls in the window, the first sample alone is checked so a status is still
        // produced. An empty route yields no points and therefore OUTSIDE_RADAR_COVERAGE.
        val radarPoints = if (upcomingPoints.isEmpty()) {
            routeSamples.take(1)
        } else {
            upcomingPoints
        }.map { GeoPoint(it.lat, it.lon) }
        val radarSites = stormsSnapshot?.coverageSites.orEmpty()
        val (radarCoverageStatus, radarMissingSites) = evaluateRadarCoverage(
            points = radarPoints,
            coverageSites = radarSites
        )

        // ── Active CAP alerts ──
        val allLatLon = routeSamples.map { GeoPoint(it.lat, it.lon) }
        // Samples with no state are skipped, and the codes are upper-cased so they match the
        // upper-cased alert states later.
        val routeStateCodes = routeSamples.mapNotNull { it.state?.uppercase() }.toSet()
        val activeAlerts = alertsSnapshot?.alerts.orEmpty()

        // Alerts are tested against every sample point, whatever its ETA.
        val capAlerts = evaluateCapAlertsForPoints(
            points = allLatLon,
            explicitStates = routeStateCodes,
            stations = allAwsStations,
            alerts = activeAlerts,
            activeRoadClosures = activeRoadClosures
        )

        return RouteRiskAssessment(
            evaluatedAtEpochMs = nowEpochMs,
            windLegs = legs,
            peakWindRiskBand = legEscalatedWindRiskBand,
            stormInterceptions = stormInterceptions,
            radarCoverageStatus = radarCoverageStatus,
            activeRadarSitesInRange = radarMissingSites,
            correlatedAlerts = capAlerts
        )
    }

    fun evaluateStationaryCamp(
        lat: Double,
        lon: Double,
        nowEpochMs: Long,
        rigProfile: RigProfile? = null,
        windExposureLookup: WindExposureLookup? = null,
        obsSnapshot: BomObsSnapshot? = null,
        forecastSeries: List<RouteWindForecastSeries> = emptyList(),
        alertsSnapshot: BomAlertsSnapshot? = null,
        stormsSnapshot: BomStormsSnapshot? = null,
        activeRoadClosures: List<ActiveRoadClosure> = emptyList(),
        stateHint: String? = null
    ): StationaryCampWatchAssessment {
        val thresholds = thresholdsForRig(rigProfile)
        val awsStations = obsSnapshot?.stations.orEmpty()

        // No road bearing is passed because a parked camp has no direction of travel.
        val exposure = windExposureLookup?.lookupBestMatch(lat = lat, lon = lon, roadBearingDeg = null)
            ?: WindExposureMatch.UNKNOWN
        // A live station is preferred over the forecast. Unlike route legs, there is no ETA gate
        // here, and the forecast is read for the current time.
        val liveStation = findFreshLiveAwsStation(lat, lon, nowEpochMs, awsStations)
        val forecast = findNearestForecastReading(lat, lon, nowEpochMs, forecastSeries)

        val windSpeed: Double?
        val gust: Double?
        val dir: Double?
        val source: WindDataSource
        val stationName: String?

        if (liveStation != null) {
            source = WindDataSource.BOM_AWS_LIVE
            stationName = liveStation.name
            windSpeed = liveStation.windSpeedKmh
            gust = liveStation.windGustKmh
            dir = liveStation.windDirDeg
        } else if (forecast != null) {
            source = WindDataSource.OPEN_METEO_FORECAST
            windSpeed = forecast.windSpeedKmh
            gust = forecast.windGustKmh
            dir = forecast.windDirectionDeg
            stationName = null
        } else {
            source = WindDataSource.UNAVAILABLE
            windSpeed = null
            gust = null
            dir = null
            stationName = null
        }

        // The band is worked out from the full wind speed, not a crosswind, because there is no
        // bearing to resolve against. findFreshLiveAwsStation only returns stations that have a
        // speed, so UNKNOWN arises only when neither source is available.
        val band = if (windSpeed == null && gust == null) {
            WindRiskBand.UNKNOWN
        } else {
            classifyWindBand(
                crosswindSpeedKmh = windSpeed ?: 0.0,
                crosswindGustKmh = gust,
                forecastCrosswindGustKmh = if (gust == null) forecast?.windGustKmh else null,
                thresholds = thresholds
            )
        }

        // Four copies of the camp point with ETAs of 0, 15, 30 and 45 minutes. With the 15-minute
        // ETA window, every storm frame from 0 to 45 minutes lead has a sample within range. The
        // bearing is unused by storm matching.
        val samples = listOf(0, 15, 30, 45).map { offsetMinutes ->
            RouteSamplePoint(
                lat = lat,
                lon = lon,
                roadBearingDeg = 0.0,
                etaEpochMs = nowEpochMs + offsetMinutes * 60_000L,
                state = stateHint
            )
        }
        val storms = stormsSnapshot?.storms.orEmpty()
        val interceptions = findRouteStormInterceptions(
            routeSamples = samples,
            nowEpochMs = nowEpochMs,
            storms = storms
        )

        val points = listOf(GeoPoint(lat, lon))
        val radarCoverageSites = stormsSnapshot?.coverageSites.orEmpty()
        val (coverageStatus, missingSites) = evaluateRadarCoverage(
            points = points,
            coverageSites = radarCoverageSites
        )

        // The optional state hint is the only explicit state. Further states can still come from
        // nearby stations inside evaluateCapAlertsForPoints.
        val routeStates = stateHint?.uppercase()?.let { setOf(it) } ?: emptySet()
        val capAlerts = evaluateCapAlertsForPoints(
            points = points,
            explicitStates = routeStates,
            stations = awsStations,
            alerts = alertsSnapshot?.alerts.orEmpty(),
            activeRoadClosures = activeRoadClosures
        )

        // The summary takes the raw wind values and the storm list, already sorted so the most
        // urgent storm is first.
        val summary = buildCampSummary(
            windBand = band,
            windSpeedKmh = windSpeed,
            windGustKmh = gust,
            storms = interceptions,
            radarStatus = coverageStatus
        )

        return StationaryCampWatchAssessment(
            evaluatedAtEpochMs = nowEpochMs,
            lat = lat,
            lon = lon,
            windSource = source,
            stationName = stationName,
            windSpeedKmh = windSpeed,
            windGustKmh = gust,
            windFromDeg = dir,
            campWindRiskBand = band,
            exposureMatch = exposure,
            approachingStorms = interceptions,
            radarCoverageStatus = coverageStatus,
            activeRadarSitesInRange = missingSites,
            activeAlerts = capAlerts,
            plainSummary = summary
        )
    }

    private fun evaluateSingleRouteLeg(
        sample: RouteSamplePoint,
        nowEpochMs: Long,
        thresholds: RigWindThresholds,
        windExposureLookup: WindExposureLookup?,
        awsStations: List<BomAwsStationObs>,
        forecastSeries: List<RouteWindForecastSeries>
    ): RouteWindLegAssessment {
        val exposureMatch = windExposureLookup?.lookupBestMatch(
            lat = sample.lat,
            lon = sample.lon,
            roadBearingDeg = sample.roadBearingDeg
        ) ?: WindExposureMatch.UNKNOWN

        // Integer division truncates, so an ETA 60 min 59 s ahead still counts as imminent, while
        // 61 minutes does not. Past samples give a negative value and always qualify.
        val isPastOrImminent = (sample.etaEpochMs - nowEpochMs) / 60_000L <= LIVE_AWS_MAX_ETA_MINUTES

        // Try live AWS observation first (only for past/imminent samples)
        val awsStation = if (isPastOrImminent) {
            findFreshLiveAwsStation(sample.lat, sample.lon, nowEpochMs, awsStations)
        } else null

        // The forecast is read at the sample's own ETA rather than the current time, so far-off
        // legs use the forecast hour for their arrival.
        val forecast = findNearestForecastReading(
            sample.lat,
            sample.lon,
            sample.etaEpochMs,
            forecastSeries
        )

        val sustainedSpeedKmh: Double
        val gustSpeedKmh: Double?
        val windDirectionDeg: Double
        val source: WindDataSource
        val stationName: String?
        var forecastCrosswindGust: Double? = null

        // Live data is used only when a station passed the freshness, range and ETA gates.
        // Otherwise the forecast is used, and if there is neither, the leg returns UNKNOWN early.
        if (awsStation != null && awsStation.windSpeedKmh != null && awsStation.windDirDeg != null) {
            // Use BOM AWS station direct observation
            source = WindDataSource.BOM_AWS_LIVE
            stationName = awsStation.name
            sustainedSpeedKmh = awsStation.windSpeedKmh
            gustSpeedKmh = awsStation.windGustKmh
            windDirectionDeg = awsStation.windDirDeg
            // Without an observed gust, use the forecast gust reduced to its crosswind component.
            forecastCrosswindGust = if (awsStation.windGustKmh == null && forecast?.windGustKmh != null) {
                computeCrosswindComponents(
                    windSpeedKmh = forecast.windSpeedKmh,
                    windGustKmh = forecast.windGustKmh,
                    windFromDeg = forecast.windDirectionDeg,
                    roadBearingDeg = sample.roadBearingDeg
                ).crosswindGustKmh
            } else {
                null
            }
        } else if (forecast != null) {
            // Fall back to Open-Meteo forecast
            source = WindDataSource.OPEN_METEO_FORECAST
            stationName = null
            sustainedSpeedKmh = forecast.windSpeedKmh
            gustSpeedKmh = forecast.windGustKmh
            windDirectionDeg = forecast.windDirectionDeg
        } else {
            // No data at all
            return RouteWindLegAssessment(
                sample = sample,
                windSource = WindDataSource.UNAVAILABLE,
                exposureMatch = exposureMatch,
                baseRiskBand = WindRiskBand.UNKNOWN,
                effectiveRiskBand = WindRiskBand.UNKNOWN
            )
        }

        // Both sustained wind and gust are reduced to their component across this sample's road
        // bearing before classification.
        val components = computeCrosswindComponents(
            windSpeedKmh = sustainedSpeedKmh,
            windGustKmh = gustSpeedKmh,
            windFromDeg = windDirectionDeg,
            roadBearingDeg = sample.roadBearingDeg
        )

        val kernelBand = classifyWindBand(
            crosswindSpeedKmh = components.crosswindSpeedKmh,
            crosswindGustKmh = components.crosswindGustKmh,
            forecastCrosswindGustKmh = forecastCrosswindGust,
            thresholds = thresholds
        )

        // Escalation applies only to roads matched as EXPOSED with HIGH severity, and only from
        // CAUTION or HIGH. A LOW band stays LOW on exposed roads, and SEVERE has no higher band to
        // move to.
        val aggravated = exposureMatch.exposureClass == ExposureClass.EXPOSED &&
            exposureMatch.exposureSeverity == ExposureSeverity.HIGH &&
            (kernelBand == WindRiskBand.CAUTION || kernelBand == WindRiskBand.HIGH)

        // Example: a CAUTION crosswind on an exposed high-severity stretch becomes HIGH in
        // effectiveRiskBand, while windRiskBand keeps CAUTION.
        val effectiveBand = if (aggravated) escalateOneBand(kernelBand) else kernelBand

        return RouteWindLegAssessment(
            sample = sample,
            windSource = source,
            stationName = stationName,
            windSpeedKmh = sustainedSpeedKmh,
            windGustKmh = gustSpeedKmh,
            windFromDeg = windDirectionDeg,
            crosswindSpeedKmh = components.crosswindSpeedKmh,
            crosswindGustKmh = components.crosswindGustKmh,
            forecastCrosswindGustKmh = forecastCrosswindGust,
            headwindKmh = components.headwindKmh,
            exposureMatch = exposureMatch,
            baseRiskBand = kernelBand,
            effectiveRiskBand = effectiveBand,
            escalatedByExposure = aggravated
        )
    }

    // ── Wind classification ──

    private fun classifyWindBand(
        crosswindSpeedKmh: Double,
        crosswindGustKmh: Double?,
        forecastCrosswindGustKmh: Double?,
        thresholds: RigWindThresholds
    ): WindRiskBand {
        // An observed gust always wins; the forecast crosswind gust is used only when no observed
        // gust exists.
        val activeGust = crosswindGustKmh ?: forecastCrosswindGustKmh
        val gustBand = when {
            // With no gust at all, the gust band is LOW, so the sustained band alone decides.
            activeGust == null -> WindRiskBand.LOW
            activeGust >= thresholds.gustSevereKmh -> WindRiskBand.SEVERE
            activeGust >= thresholds.gustHighKmh -> WindRiskBand.HIGH
            activeGust >= thresholds.gustCautionKmh -> WindRiskBand.CAUTION
            else -> WindRiskBand.LOW
        }
        val baseBand = when {
            crosswindSpeedKmh >= thresholds.sustainedSevereKmh -> WindRiskBand.SEVERE
            crosswindSpeedKmh >= thresholds.sustainedHighKmh -> WindRiskBand.HIGH
            crosswindSpeedKmh >= thresholds.sustainedCautionKmh -> WindRiskBand.CAUTION
            else -> WindRiskBand.LOW
        }
        // Returns the worse of the two bands. Example with the default thresholds: a 50 km/h gust
        // is HIGH (≥48) and a 26 km/h sustained wind is CAUTION (≥25), so the result is HIGH.
        return if (bandRank(gustBand) >= bandRank(baseBand)) gustBand else baseBand
    }

    /**
     * Moves a band up by one step. LOW and UNKNOWN are never raised here.
     */
    private fun escalateOneBand(band: WindRiskBand): WindRiskBand {
        return when (band) {
            WindRiskBand.LOW -> WindRiskBand.LOW
            WindRiskBand.CAUTION -> WindRiskBand.HIGH
            WindRiskBand.HIGH -> WindRiskBand.SEVERE
            WindRiskBand.SEVERE -> WindRiskBand.SEVERE
            WindRiskBand.UNKNOWN -> WindRiskBand.UNKNOWN
        }
    }

    /**
     * UNKNOWN ranks below LOW so it can never win a maximum over known bands.
     */
    private fun bandRank(band: WindRiskBand): Int {
        return when (band) {
            WindRiskBand.LOW -> 0
            WindRiskBand.CAUTION -> 1
            WindRiskBand.HIGH -> 2
            WindRiskBand.SEVERE -> 3
            WindRiskBand.UNKNOWN -> -1
        }
    }

    // ── AWS station matching ──

    /** Nearest station within range whose wind observation is recent enough, or null. */
    private fun findFreshLiveAwsStation(
        lat: Double,
        lon: Double,
        nowEpochMs: Long,
        stations: List<BomAwsStationObs>
    ): BomAwsStationObs? {
        var bestStation: BomAwsStationObs? = null
        var bestDistanceKm = Double.MAX_VALUE

        for (station in stations) {
            // Stations lacking speed or direction are skipped, so any station returned always has
            // both.
            if (station.windSpeedKmh == null || station.windDirDeg == null) continue
            // A non-positive observation time is treated as missing.
            if (station.obsTimeEpochMs <= 0L) continue
            val staleMinutes = (nowEpochMs - station.obsTimeEpochMs) / (60_000L)
            // The age is truncated to whole minutes, so an observation up to 5 min 59 s in the
            // future still gives −5 and is kept.
            if (staleMinutes < -5L || staleMinutes > LIVE_AWS_MAX_AGE_MINUTES) continue
            val distanceKm = haversineKm(lat, lon, station.lat, station.lon)
            if (distanceKm > LIVE_AWS_MAX_DISTANCE_KM) continue
            // A strict comparison, so when two stations are at the same distance the one earlier
            // in the list is kept.
            if (distanceKm < bestDistanceKm) {
                bestDistanceKm = distanceKm
                bestStation = station
            }
        }

        return bestStation
    }

    // ── Forecast matching ──

    private fun findNearestForecastReading(
        lat: Double,
        lon: Double,
        targetEpochMs: Long,
        forecastSeries: List<RouteWindForecastSeries>
    ): HourlyWindReading? {
        // Find the series point closest to our location
        val nearestSeries = forecastSeries.minByOrNull { series ->
            haversineKm(lat, lon, series.lat, series.lon)
        } ?: return null

        // The distance is recomputed for the chosen series so that its range can be checked.
        val distKm = haversineKm(lat, lon, nearestSeries.lat, nearestSeries.lon)
        // If the forecast grid point is >120 km away, it's probably not applicable
        if (!(distKm <= 120.0)) return null

        // The reading comes from the series' closestTo for the target time.
        return nearestSeries.closestTo(targetEpochMs)
    }

    // ── Storm interception ──

    internal fun findRouteStormInterceptions(
        routeSamples: List<RouteSamplePoint>,
        nowEpochMs: Long,
        storms: List<TrackedStormCell>
    ): List<StormInterception> {
        /** Observed or projected position of a storm cell at a lead time. */
        data class StormFrame(
            val leadMin: Int,
            val cLat: Double,
            val cLon: Double,
            val radiusKm: Double,
            val polygon: List<GeoPoint>,
            val confidence: String
        )

        // With no samples or no storms there is nothing to match, so the result is empty.
        if (routeSamples.isEmpty() || storms.isEmpty()) return emptyList()

        // Keyed by storm id, so when two cells share an id the later one's result replaces the
        // earlier.
        val interceptions = mutableMapOf<String, StormInterception>()

        for (storm in storms) {
            val frames = mutableListOf<StormFrame>()
            /**
             * Frame 0 is the observed cell and is the only frame with a polygon; projected frames
             * are matched by radius alone.
             */
            frames.add(StormFrame(0, storm.centerLat, storm.centerLon, storm.approxRadiusKm, storm.polygon, "OBSERVED"))

            for (proj in storm.projections) {
                if (proj.minutesAhead in 1..MAX_STORM_LEAD_MINUTES) {
                    frames.add(
                        StormFrame(proj.minutesAhead, proj.centerLat, proj.centerLon, proj.radiusKm, emptyList(), proj.confidence)
                    )
                }
            }

            var best: StormInterception? = null
            for (frame in frames) {
                // Each frame is placed in time at now plus its lead, for comparison with the
                // sample ETAs.
                val frameEpochMs = nowEpochMs + frame.leadMin * 60_000L

                for (sample in routeSamples) {
                    // The ETA difference is truncated to whole minutes, so a gap of 15 min 59 s
                    // still passes the 15-minute window.
                    val etaDeltaMin = abs(sample.etaEpochMs - frameEpochMs) / 60_000L
                    if (etaDeltaMin > STORM_ETA_WINDOW_MINUTES) continue

                    val distKm = haversineKm(sample.lat, sample.lon, frame.cLat, frame.cLon)
                    // The polygon test runs only with at least 3 vertices, and the radius check
                    // applies either way. distanceKm is always measured to the frame centre, so a
                    // polygon hit may report a distance larger than the radius.
                    val hit = (frame.polygon.size >= 3 &&
                        pointInPolygon(sample.lat, sample.lon, frame.polygon)) ||
                        distKm <= frame.radiusKm

                    if (hit) {
                        val candidate = StormInterception(
                            stormId = storm.id,
                            tier = storm.tier,
                            maxRank = storm.maxRank,
                            leadMinutes = frame.leadMin,
                            distanceKm = distKm,
                            interceptLat = sample.lat,
                            interceptLon = sample.lon,
                            confidence = frame.confidence,
                            isQuasiStationary = storm.isQuasiStationary
                        )
                        // Keeps the earliest lead time for the storm, and on equal leads the
                        // closest route point.
                        if (best == null ||
                            candidate.leadMinutes < best.leadMinutes ||
                            (candidate.leadMinutes == best.leadMinutes && candidate.distanceKm < best.distanceKm)
                        ) {
                            best = candidate
                        }
                    }
                }
            }
            if (best != null) {
                interceptions[storm.id] = best
            }
        }

        // Storms are ordered by soonest lead, and among equal leads by highest maxRank.
        return interceptions.values.sortedWith(compareBy<StormInterception> { it.leadMinutes }.thenByDescending { it.maxRank })
    }

    // ── Radar coverage evaluation ──

    internal fun evaluateRadarCoverage(
        points: List<GeoPoint>,
        coverageSites: List<RadarCoverageSite>
    ): Pair<RadarCoverageStatus, List<String>> {
        // No points, or no active sites, both report OUTSIDE_RADAR_COVERAGE with an empty name
        // list.
        if (points.isEmpty()) return RadarCoverageStatus.OUTSIDE_RADAR_COVERAGE to emptyList()
        val operational = coverageSites.filter { it.status == RadarSiteStatus.ACTIVE }
        if (operational.isEmpty()) return RadarCoverageStatus.OUTSIDE_RADAR_COVERAGE to emptyList()
        val missingSites = linkedSetOf<String>()
        var coveredPoints = 0
        for (point in points) {
            var covered = false
            for (site in operational) {
                // A non-positive site radius falls back to 200 km.
                val radar = if (site.radiusKm > 0.0) site.radiusKm else 200.0
                val distKm = haversineKm(point.lat, point.lon, site.lat, site.lon)
                if (distKm <= radar) {
                    covered = true
                    // Collects the names of active sites that cover at least one point, in
                    // first-seen order without duplicates. A blank name is replaced by productId.
                    missingSites += site.name.ifBlank { site.productId }
                }
            }
            if (covered) coveredPoints++
        }
        // Example: 3 of 4 points covered gives PARTIAL; 4 of 4 gives FULL; 0 gives
        // OUTSIDE_RADAR_COVERAGE.
        val status = when {
            coveredPoints == 0 -> RadarCoverageStatus.OUTSIDE_RADAR_COVERAGE
            coveredPoints == points.size -> RadarCoverageStatus.FULL
            else -> RadarCoverageStatus.PARTIAL
        }
        return status to missingSites.toList()
    }

    // ── CAP alert correlation ──

    internal fun evaluateCapAlertsForPoints(
        points: List<GeoPoint>,
        explicitStates: Set<String>,
        stations: List<BomAwsStationObs>,
        alerts: List<BomCapAlert>,
        activeRoadClosures: List<ActiveRoadClosure>
    ): List<CorrelatedCapAlert> {
        // An empty result comes back without any station lookup when there are no points or no
        // alerts.
        if (points.isEmpty() || alerts.isEmpty()) return emptyList()

        val forecastDistricts = hashSetOf<String>()
        val routeStates = hashSetOf<String>().apply { addAll(explicitStates) }
        for (point in points) {
            // The nearest station is chosen whether or not it has wind data. If it is within 150
            // km, it adds its forecast district and state for the area-code and state matching
            // below.
            val nearest = stations.minByOrNull { haversineKm(point.lat, point.lon, it.lat, it.lon) }
            if (nearest != null && haversineKm(point.lat, point.lon, nearest.lat, nearest.lon) <= 150.0) {
                nearest.forecastDistrictId?.let { forecastDistricts += it.uppercase() }
                if (nearest.state.isNotBlank()) {
                    routeStates += nearest.state.uppercase()
                }
            }
        }

        // Active closures usable for triggered-closure alerts
        val activeClosures = activeRoadClosures.filter { it.isRoadClosed || it.category.equals("flood_water", ignoreCase = true) || it.category.equals("road_closure", ignoreCase = true) }

        val results = mutableListOf<CorrelatedCapAlert>()
        for (alert in alerts) {
            var geoMatch = false
            // Geometry is tried in a fixed order: polygons, then circles, then AMOC area codes
            // against the collected districts, and only then the alert's states. An alert with
            // polygons that miss is never matched by state.
            if (alert.polygons.isNotEmpty()) {
                geoMatch = points.any { pt -> alert.polygons.any { poly -> pointInPolygon(pt.lat, pt.lon, poly) } }
            } else if (alert.circles.isNotEmpty()) {
                geoMatch = points.any { pt ->
                    alert.circles.any { c -> haversineKm(pt.lat, pt.lon, c.lat, c.lon) <= c.radiusKm }
                }
            } else if (alert.amocAreaCodes.isNotEmpty()) {
                geoMatch = alert.amocAreaCodes.any { code -> forecastDistricts.contains(code.uppercase()) }
            } else {
                val stateMatch = alert.states.any { state -> routeStates.contains(state.uppercase()) }
                if (stateMatch) geoMatch = true
            }
            if (!geoMatch) continue

            // A missing flood class becomes an empty string, so it matches none of the named
            // classes.
            val floodClass = alert.floodClass?.trim()?.uppercase().orEmpty()
            // A closure is looked up only for alerts that require the check, and the result is
            // attached to the output even when the flash-flood branch wins.
            val closureMatch = if (alert.requiresRoadClosureCheck) {
                findRoadClosureNearPoints(
                    points = points,
                    closures = activeClosures,
                    corridorKm = ROAD_CLOSURE_CORRIDOR_KM
                )
            } else {
                null
            }

            val actionLevel: AlertActionLevel
            val summary: String

            // Branch order decides precedence. Flash flood is always a route hazard, even for
            // alerts that require a closure check. Closure-check alerts come next, then the
            // keyword-based non-driving test. Anything left is a route hazard.
            when {
                // Flash flood: always route hazard
                floodClass == "FLASH_FLOOD" -> {
                    actionLevel = AlertActionLevel.ROUTE_HAZARD
                    summary = "Flash flood warning on your route — do not drive through floodwater."
                }
                // Alerts that need a road-closure check
                alert.requiresRoadClosureCheck -> {
                    if (closureMatch != null) {
                        actionLevel = AlertActionLevel.ROUTE_HAZARD
                        summary = "Confirmed road closure (${closureMatch.title}) matching BOM flood warning — plan a detour."
                    } else if (floodClass in listOf("RIVERINE_MODERATE", "RIVERINE_MAJOR")) {
                        actionLevel = AlertActionLevel.ADVISORY_CHECK_ROADS
                        summary = "Riverine flood warning in catchment; highway currently shows open — watch low-level crossings."
                    } else {
                        actionLevel = AlertActionLevel.INFO_ONLY
                        summary = "Minor riverine flood advice in catchment; highway currently shows open."
                    }
                }
                // Non-driving events (heat, frost, marine...): info only
                isNonDrivingCapAlert(alert) -> {
                    actionLevel = AlertActionLevel.INFO_ONLY
                    // The summary falls back from headline to event to a fixed sentence when
                    // either is blank.
                    summary = alert.headline.ifBlank { alert.event.ifBlank { "Weather advice for your region." } }
                }
                // All other alerts: route hazard
                else -> {
                    actionLevel = AlertActionLevel.ROUTE_HAZARD
                    summary = alert.headline.ifBlank { alert.event.ifBlank { "Active BOM weather warning on route." } }
                }
            }

            results += CorrelatedCapAlert(
                alert = alert,
                geometrySource = alert.geometrySource,
                actionLevel = actionLevel,
                matchedRoadClosure = closureMatch,
                plainAdvice = summary
            )
        }
        return results
    }

    private fun findRoadClosureNearPoints(
        points: List<GeoPoint>,
        closures: List<ActiveRoadClosure>,
        corridorKm: Double
    ): ActiveRoadClosure? {
        // Returns the first closure in list order that lies within the corridor of any point, not
        // the nearest one.
        for (closure in closures) {
            for (point in points) {
                if (haversineKm(point.lat, point.lon, closure.lat, closure.lon) <= corridorKm) {
                    return closure
                }
            }
        }
        return null
    }

    // ── Camp summary builder ──

    private fun buildCampSummary(
        windBand: WindRiskBand,
        windSpeedKmh: Double?,
        windGustKmh: Double?,
        storms: List<StormInterception>,
        radarStatus: RadarCoverageStatus
    ): String {
        val parts = mutableListOf<String>()
        // The list arrives sorted, so this is the storm with the soonest lead, and on ties the
        // highest rank.
        val primaryStorm = storms.firstOrNull()
        if (primaryStorm != null) {
            // A lead of 0 means the observed frame matched, which is reported as overhead now.
            val eta = if (primaryStorm.leadMinutes == 0) "overhead now" else "in ~${primaryStorm.leadMinutes} min"
            parts += "Tracked ${primaryStorm.tier} storm $eta"
        }
        // Both values are rounded to whole km/h. The band name is shown in lower case only when a
        // gust is present.
        if (windGustKmh != null && windSpeedKmh != null) {
            val wind = windSpeedKmh.roundToInt()
            val gust = windGustKmh.roundToInt()
            parts += "Wind $wind km/h, gusts $gust km/h (${windBand.name.lowercase()})"
        } else if (windSpeedKmh != null) {
            parts += "Sustained wind ${windSpeedKmh.roundToInt()} km/h (gust sensor unavailable)"
        } else {
            parts += "No live wind reading nearby"
        }
        if (radarStatus == RadarCoverageStatus.OUTSIDE_RADAR_COVERAGE) {
            parts += "Outside BOM 200 km radar coverage"
        }
        // Parts are joined with a bullet. There is always at least the wind part, so the result is
        // never empty.
        return parts.joinToString(" • ")
    }

    // ── Geometry helpers ──

    internal fun pointInPolygon(lat: Double, lon: Double, polygon: List<GeoPoint>): Boolean {
        // Ray casting with longitude as x and latitude as y: each edge from vertex j to vertex i
        // that straddles the point's latitude toggles the result when it crosses to the east of
        // the point.
        if (polygon.size < 3) return false
        var inside = false
        var j = polygon.lastIndex
        for (i in polygon.indices) {
            val yi = polygon[i].lat
            val xi = polygon[i].lon
            val yj = polygon[j].lat
            val xj = polygon[j].lon
            // The strict > comparisons make a vertex exactly on the point's latitude count only
            // once.
            val crossesLat = (yi > lat) != (yj > lat)
            if (crossesLat) {
                // The divisor can only be tiny here because the edge straddles the latitude. Any
                // magnitude at or below 1e-12 is replaced by 1e-12 to avoid dividing by zero.
                val intersectionX = (xj - xi) * (lat - yi) / ((yj - yi).takeIf { kotlin.math.abs(it) > 1e-12 } ?: 1e-12)
                if (lon < intersectionX + xi) inside = !inside
            }
            j = i
        }
        return inside
    }

    internal fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // The mean Earth radius in km. One degree of latitude works out to about 111.2 km.
        val r = 6371.0
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val dPhi = Math.toRadians(lat2 - lat1)
        val dLam = Math.toRadians(lon2 - lon1)
        val a = sin(dPhi / 2.0).let { it * it } +
            cos(phi1) * cos(phi2) * sin(dLam / 2.0).let { it * it }
        // The argument is clamped to [0, 1] before sqrt and asin so that rounding error cannot
        // produce NaN for identical or antipodal points.
        val c = 2.0 * asin(sqrt(a.coerceAtLeast(0.0)).coerceAtMost(1.0))
        return r * c
    }

    internal fun isNonDrivingCapAlert(alert: BomCapAlert): Boolean {
        // Event and headline are joined and lower-cased, then searched for any keyword as a
        // substring, so a keyword inside a longer word also matches.
        val hay = "${alert.event} ${alert.headline}".lowercase()
        return NON_DRIVING_CAP_KEYWORDS.any { hay.contains(it) }
    }

    /**
     * The keywords must stay lower case, because the text they are searched in is lower-cased.
     */
    private val NON_DRIVING_CAP_KEYWORDS = listOf(
        "heatwave",
        "heat wave",
        "extreme heat",
        "sheep graziers",
        "frost",
        "marine",
        "coastal",
        "surf"
    )
}

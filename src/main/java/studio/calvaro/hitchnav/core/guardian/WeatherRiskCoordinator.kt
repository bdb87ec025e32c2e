/*
 * Keeps a weather and wind risk picture current for the driver and pushes it out through one
 * StateFlow that the UI observes. A polling loop started by start() refreshes alerts, storms and
 * observations. Each refresh leads into evaluateCurrentSnapshots, which also runs on its own when
 * updateDrivingContext sees a new route, a new rig, or enough elapsed time or distance. Evaluation
 * samples the route, scores the route and the current position as a camp, and stores the results.
 * When a speech queue exists and storm voice is enabled, it also queues spoken announcements.
 * Position, route and throttle fields are written from callers and read on the coroutine scope, so
 * they are marked volatile and copied into locals before use.
 */
package studio.calvaro.hitchnav.core.guardian

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import studio.calvaro.hitchnav.core.data.AppDatabase
import studio.calvaro.hitchnav.core.data.AppDatabaseMetadataStore
import studio.calvaro.hitchnav.core.data.FreshnessDataset
import studio.calvaro.hitchnav.core.data.FreshnessManager
import studio.calvaro.hitchnav.core.data.GeoPoint
import studio.calvaro.hitchnav.core.data.NationwideWeatherRepository
import studio.calvaro.hitchnav.core.data.RigProfile
import studio.calvaro.hitchnav.core.data.RouteWindForecastSeries
import studio.calvaro.hitchnav.core.data.WindExposureRepository
import studio.calvaro.hitchnav.core.voice.HitchSpeechQueue
import studio.calvaro.hitchnav.tools.nav.CalculatedRoute

class WeatherRiskCoordinator(
    private val context: Context,
    private val weatherRepository: NationwideWeatherRepository,
    private val appDatabase: AppDatabase,
    private val speechQueueProvider: () -> HitchSpeechQueue? = { null },
    private val stormVoiceEnabledProvider: () -> Boolean = { true },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    // Single source of truth for the UI; every change goes through update so concurrent coroutines
    // on the Default dispatcher do not overwrite each other's fields.
    private val _state = MutableStateFlow(WeatherRiskUiState())
    val state: StateFlow<WeatherRiskUiState> = _state.asStateFlow()

    private val announcer = WeatherAlertAnnouncer()
    private var pollJob: Job? = null
    // Starts as true, so the loop polls from its first pass even if setForeground is never called.
    @Volatile private var isForeground: Boolean = true
    @Volatile private var activeRigProfile: RigProfile? = null
    @Volatile private var activeRoute: CalculatedRoute? = null
    @Volatile private var lastLat: Double? = null
    @Volatile private var lastLon: Double? = null
    @Volatile private var lastHeadingDeg: Double = 0.0
    @Volatile private var lastSpeedKmh: Double = 0.0
    // Together with the two following fields, records when and where the last route evaluation
    // ran; updateDrivingContext compares against them to throttle evaluations.
    @Volatile private var lastRouteEvalMs: Long = 0L
    @Volatile private var lastRouteEvalLat: Double = Double.NaN
    @Volatile private var lastRouteEvalLon: Double = Double.NaN
    // Cached forecast series reused between evaluations; it is replaced only by a non-empty fetch
    // result, so a failed or empty fetch keeps the previous data.
    @Volatile private var lastForecastSeries: List<RouteWindForecastSeries> = emptyList()

    fun start() {
        // Calling start again while the loop is running is a no-op, which prevents two parallel
        // poll loops.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            // Initialize wind exposure repository
            WindExposureRepository.ensureInitialized(context)
            while (isActive) {
                // In the background the loop keeps running but only refreshes while camp watch is
                // on, so stationary wind alerts still fire with the UI hidden.
                val shouldPoll = isForeground || _state.value.campWatchEnabled
                if (shouldPoll) {
                    syncAndEvaluate(forceRefresh = false)
                }
                delay(POLL_LOOP_INTERVAL_MS)
            }
        }
    }

    fun setForeground(foreground: Boolean) {
        val wasForeground = isForeground
        isForeground = foreground
        // Only the background-to-foreground transition triggers an immediate refresh, so the user
        // does not wait up to a full poll interval for fresh data.
        if (foreground && !wasForeground) {
            scope.launch { syncAndEvaluate(forceRefresh = false) }
        }
    }

    fun setWeatherOverlayEnabled(enabled: Boolean) {
        _state.update { it.copy(weatherOverlayEnabled = enabled) }
    }

    /**
     * Enables the weather overlay and focuses the map on the given or last-known position.
     */
    fun requestViewStormsOnMap(lat: Double?, lon: Double?) {
        val focusLat = lat ?: lastLat
        val focusLon = lon ?: lastLon
        _state.update {
            // A missing or non-finite position leaves any earlier pending focus untouched instead
            // of clearing it, while the overlay is still switched on.
            val focus = if (focusLat != null && focusLon != null && focusLat.isFinite() && focusLon.isFinite()) {
                GeoPoint(focusLat, focusLon)
            } else {
                it.pendingStormMapFocus
            }
            it.copy(
                weatherOverlayEnabled = true,
                pendingStormMapFocus = focus,
            )
        }
    }

    // Called by the map once it has moved to the pending focus, so the same focus is not applied
    // twice.
    fun consumeStormMapFocus() {
        _state.update { it.copy(pendingStormMapFocus = null) }
    }

    suspend fun fetchRadarFrameBytes(productId: String, timestamp: String): ByteArray? =
        weatherRepository.fetchRadarFrameBytes(productId, timestamp)

    fun pruneRadarFrameCache() {
        weatherRepository.pruneRadarFrameCache()
    }

    fun setCampWatchEnabled(enabled: Boolean) {
        _state.update { it.copy(campWatchEnabled = enabled) }
        // Enabling triggers an immediate evaluation so camp announcements can start without
        // waiting for the next poll; disabling only flips the flag.
        if (enabled) scope.launch { syncAndEvaluate(forceRefresh = false) }
    }

    fun setCampGustThresholdKmh(thresholdKmh: Int) {
        // Clamps the threshold to 25–80 km/h, so a request of 100 is stored as 80 and a request of
        // 10 as 25.
        _state.update { it.copy(campGustThresholdKmh = thresholdKmh.coerceIn(25, 80)) }
    }

    /**
     * Records the latest position, heading, speed, route and rig, and re-evaluates risk when the
     * route or rig changes, or after enough time has passed or distance was covered.
     */
    fun updateDrivingContext(
        lat: Double?,
        lon: Double?,
        headingDeg: Double?,
        speedKmh: Double?,
        route: CalculatedRoute?,
        rigProfile: RigProfile?,
    ) {
        // Counts as a route change only when the object differs and the coordinate count differs
        // too; a new route object with the same number of points is treated as unchanged and does
        // not force a forecast fetch.
        val routeChanged = route !== activeRoute &&
            (route?.coordinates?.size != activeRoute?.coordinates?.size)
        val rigChanged = rigProfile != activeRigProfile
        if (lat != null && lon != null && lat.isFinite() && lon.isFinite()) {
            lastLat = lat
            lastLon = lon
        }
        if (headingDeg != null && headingDeg.isFinite()) lastHeadingDeg = headingDeg
        if (speedKmh != null && speedKmh.isFinite()) lastSpeedKmh = speedKmh
        activeRoute = route
        activeRigProfile = rigProfile

        val now = System.currentTimeMillis()
        // Measured from the incoming coordinates, not the stored ones. Before any evaluation has
        // stored a position, the distance is MAX_VALUE, so the first call with a position always
        // passes the throttle.
        val movedKm = if (lat != null && lon != null &&
            lastRouteEvalLat.isFinite() && lastRouteEvalLon.isFinite()
        ) {
            StormAndWindRiskEngine.haversineKm(lat, lon, lastRouteEvalLat, lastRouteEvalLon)
        } else Double.MAX_VALUE
        // Either two minutes since the last evaluation or 3 km of travel is enough. For example, 1
        // minute and 4 km passes, while 1 minute and 2 km does not.
        val throttleOk = now - lastRouteEvalMs >= ROUTE_EVAL_THROTTLE_MS ||
            movedKm >= ROUTE_EVAL_MOVE_KM

        if (!routeChanged && !rigChanged && !throttleOk) return

        scope.launch {
            evaluateCurrentSnapshots(
                fetchNewForecasts = routeChanged || lastForecastSeries.isEmpty(),
            )
        }
    }

    fun refreshNow() {
        scope.launch { syncAndEvaluate(forceRefresh = true) }
    }

    private suspend fun syncAndEvaluate(forceRefresh: Boolean) {
        _state.update { it.copy(isRefreshing = true) }
        try {
            // Ensure wind exposure repository is initialized
            WindExposureRepository.ensureInitialized(context)

            // The three fetches run one after another; any of them may return null, and null means
            // that dataset brings no new snapshot this round.
            val alerts = weatherRepository.fetchAlerts(forceRefresh)
            val storms = weatherRepository.fetchStorms(forceRefresh)
            val metar = weatherRepository.fetchObs(forceRefresh)
            val now = System.currentTimeMillis()

            // The freshness timestamp moves forward when at least one dataset came back.
            if (alerts != null || storms != null || metar != null) {
                FreshnessManager.recordDatasetUpdated(
                    AppDatabaseMetadataStore(appDatabase),
                    FreshnessDataset.WIND_WEATHER,
                    now,
                )
            }

            // Ages of the datasets that returned; the largest is reported, so the UI shows the age
            // of the oldest piece of data.
            val ages = listOfNotNull(
                alerts?.ageMinutes(now),
                storms?.ageMinutes(now),
                metar?.ageMinutes(now),
            )
            // The data counts as stale if any returned dataset reports stale, or if all three
            // fetches returned null.
            val stale = listOf(
                alerts?.isStale(now),
                storms?.isStale(now),
                metar?.isStale(now),
            ).any { it == true } || (alerts == null && storms == null && metar == null)

            _state.update {
                it.copy(
                    alertsSnapshot = alerts ?: it.alertsSnapshot,
                    stormsSnapshot = storms ?: it.stormsSnapshot,
                    obsSnapshot = metar ?: it.obsSnapshot,
                    isOfflineOrStale = stale,
                    oldestSnapshotAgeMinutes = ages.maxOrNull(),
                    lastUpdatedEpochMs = now,
                )
            }

            // A full sync always re-fetches forecasts, and a forced refresh is passed through to
            // the forecast and outlook requests.
            evaluateCurrentSnapshots(fetchNewForecasts = true, forceForecastRefresh = forceRefresh)
        } finally {
            // Runs even when a fetch throws, so the refreshing indicator cannot stay on.
            _state.update { it.copy(isRefreshing = false) }
        }
    }

    private suspend fun evaluateCurrentSnapshots(
        fetchNewForecasts: Boolean,
        forceForecastRefresh: Boolean = false,
    ) {
        val now = System.currentTimeMillis()
        val lat = lastLat
        val lon = lastLon
        val route = activeRoute
        val rig = activeRigProfile
        // State is read once here, so the whole evaluation scores one consistent set of snapshots
        // even if a sync updates state meanwhile.
        val snapshot = _state.value

        val closures = appDatabase.loadActiveRoadClosures(now)
        val samples = buildRouteSamples(route, lat, lon, lastHeadingDeg, now)

        if (fetchNewForecasts && samples.isNotEmpty()) {
            val points = samples.map { GeoPoint(it.lat, it.lon) }
            val series = weatherRepository.fetchRouteWindForecasts(points, forceRefresh = forceForecastRefresh)
            if (series.isNotEmpty()) lastForecastSeries = series
        }

        val routeAssessment = if (samples.isNotEmpty()) {
            // The throttle timestamp and position advance only when there was something to
            // evaluate, so an update without route or position does not reset the throttle.
            lastRouteEvalMs = now
            if (lat != null && lon != null) {
                lastRouteEvalLat = lat
                lastRouteEvalLon = lon
            }
            StormAndWindRiskEngine.evaluateRoute(
                routeSamples = samples,
                nowEpochMs = now,
                rigProfile = rig,
                windExposureLookup = WindExposureRepository,
                obsSnapshot = snapshot.obsSnapshot,
                forecastSeries = lastForecastSeries,
                alertsSnapshot = snapshot.alertsSnapshot,
                stormsSnapshot = snapshot.stormsSnapshot,
                activeRoadClosures = closures,
            )
        } else null

        // The camp assessment is computed whenever a position is known, whether or not a route is
        // active.
        val campAssessment = if (lat != null && lon != null) {
            StormAndWindRiskEngine.evaluateStationaryCamp(
                lat = lat,
                lon = lon,
                nowEpochMs = now,
                rigProfile = rig,
                windExposureLookup = WindExposureRepository,
                obsSnapshot = snapshot.obsSnapshot,
                forecastSeries = lastForecastSeries,
                alertsSnapshot = snapshot.alertsSnapshot,
                stormsSnapshot = snapshot.stormsSnapshot,
                activeRoadClosures = closures,
            )
        } else null

        // The 12-hour outlook is fetched only alongside new forecasts or when none is stored yet;
        // a null result falls back to the stored outlook.
        val outlook = if (lat != null && lon != null && (fetchNewForecasts || snapshot.camp12hOutlook == null)) {
            weatherRepository.fetchCamp12hGustOutlook(lat, lon, forceForecastRefresh)
                ?: snapshot.camp12hOutlook
        } else snapshot.camp12hOutlook

        _state.update {
            it.copy(
                routeAssessment = routeAssessment,
                campAssessment = campAssessment,
                camp12hOutlook = outlook,
                activeRigLabel = rig?.compactButtonLabel().orEmpty(),
            )
        }

        val speech = speechQueueProvider()
        // Assessments are still published to state above; only the voice output depends on a
        // speech queue and the voice setting.
        if (speech == null || !stormVoiceEnabledProvider()) return

        // Counts as driving at 15 km/h or faster, or whenever a route is set, even while parked.
        val driving = lastSpeedKmh >= 15.0 || route != null
        if (driving && routeAssessment != null && lat != null && lon != null) {
            announcer.evaluateRouteAnnouncements(
                assessment = routeAssessment,
                currentLat = lat,
                currentLon = lon,
                nowEpochMs = now,
            ).forEach { speech.enqueue(it.spokenText, it.priority) }
        }

        // Reads live state rather than the snapshot, so camp watch toggled during evaluation takes
        // effect right away.
        if (campAssessment != null && _state.value.campWatchEnabled) {
            announcer.evaluateCampWatchAnnouncements(
                assessment = campAssessment,
                campWatchEnabled = true,
                gustThresholdKmh = _state.value.campGustThresholdKmh,
                nowEpochMs = now,
            ).forEach { speech.enqueue(it.spokenText, it.priority) }
        }
    }

    // Turns the route into points spaced about 8 km apart, each with a heading and an estimated
    // arrival time. Without a usable route, it returns only the current position with distance 0,
    // or nothing when no position is known.
    private fun buildRouteSamples(
        route: CalculatedRoute?,
        lat: Double?,
        lon: Double?,
        headingDeg: Double,
        nowMs: Long,
    ): List<RouteSamplePoint> {
        val pts = route?.coordinates
        if (route == null || pts == null || pts.size < 2) {
            return if (lat != null && lon != null) {
                listOf(RouteSamplePoint(lat, lon, headingDeg, nowMs, 0.0))
            } else emptyList()
        }
        // Floors of 1 km and 1 minute keep the ETA fraction from dividing by zero on degenerate
        // routes.
        val totalKm = route.totalDistanceKm.coerceAtLeast(1.0)
        val durationMs = (route.estimatedDurationMinutes.coerceAtLeast(1)) * 60_000L
        val out = ArrayList<RouteSamplePoint>()
        var cumKm = 0.0
        var lastKm = -100.0
        for (i in pts.indices) {
            if (i > 0) {
                cumKm += StormAndWindRiskEngine.haversineKm(
                    pts[i - 1].first, pts[i - 1].second, pts[i].first, pts[i].second,
                )
            }
            // Keeps the first point, the last point, and any point at least 8 km past the previous
            // kept one. Cumulative distances 0, 3, 9, 12 and 20 km keep 0, 9 and 20.
            val take = i == 0 || i == pts.lastIndex || cumKm - lastKm >= 8.0
            if (!take) continue
            lastKm = cumKm
            // Heading runs from the previous vertex to the next one; at either end the index is
            // clamped, so it uses the single adjacent segment.
            val nextIdx = (i + 1).coerceAtMost(pts.lastIndex)
            val prevIdx = (i - 1).coerceAtLeast(0)
            val heading = bearingDeg(
                pts[prevIdx].first, pts[prevIdx].second, pts[nextIdx].first, pts[nextIdx].second,
            )
            // ETA scales linearly with distance. On a 100 km, 60 minute route, a point at 25 km
            // gets now plus 15 minutes; the clamp caps points whose summed distance exceeds the
            // route total at the full duration.
            val eta = nowMs + (durationMs * (cumKm / totalKm).coerceIn(0.0, 1.0)).toLong()
            out.add(
                RouteSamplePoint(
                    lat = pts[i].first,
                    lon = pts[i].second,
                    roadBearingDeg = heading,
                    etaEpochMs = eta,
                    distanceFromStartKm = cumKm,
                ),
            )
        }
        return out
    }

    // Initial great-circle bearing in degrees clockwise from north; identical points return 0
    // because atan2 would otherwise get no direction from zero inputs.
    private fun bearingDeg(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        if (lat1 == lat2 && lon1 == lon2) return 0.0
        val phi1 = Math.toRadians(lat1)
        val phi2 = Math.toRadians(lat2)
        val dLon = Math.toRadians(lon2 - lon1)
        val y = kotlin.math.sin(dLon) * kotlin.math.cos(phi2)
        val x = kotlin.math.cos(phi1) * kotlin.math.sin(phi2) -
            kotlin.math.sin(phi1) * kotlin.math.cos(phi2) * kotlin.math.cos(dLon)
        // atan2 gives −180..180, so adding 360 and taking the remainder maps it to 0..360; −90
        // becomes 270.
        return (Math.toDegrees(kotlin.math.atan2(y, x)) + 360.0) % 360.0
    }

    companion object {
        private const val POLL_LOOP_INTERVAL_MS = 60_000L
        private const val ROUTE_EVAL_MOVE_KM = 3.0
        private const val ROUTE_EVAL_THROTTLE_MS = 2 * 60_000L
    }
}

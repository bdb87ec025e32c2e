/*
 * Runs a navigation session: previews route options (one destination or a multi-stop trip), starts
 * the chosen route, follows GPS fixes along it with approach and execute turn prompts, detects
 * leaving the route and reroutes, announces arrival, keeps the session in the store so it survives
 * a restart, and briefs the traveller before the drive (the shell's pre-drive briefing, else
 * mobile coverage along the route). The foreground service is told whenever live navigation starts
 * or stops.
 */
package studio.calvaro.hitchnav.tools.nav

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import studio.calvaro.hitchnav.core.data.ActiveNavSessionRecord
import studio.calvaro.hitchnav.core.data.ActiveNavSessionStore
import studio.calvaro.hitchnav.core.data.MobileCarrier
import studio.calvaro.hitchnav.core.data.RigPreset
import studio.calvaro.hitchnav.core.data.RigProfile
import studio.calvaro.hitchnav.core.location.FreeDriveTripRepository
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.core.voice.HitchSpeechQueue
import studio.calvaro.hitchnav.core.voice.SpeechPriority
import studio.calvaro.hitchnav.tools.coverage.TruthCellVerdict
import studio.calvaro.hitchnav.tools.trip.RouteCoverageBriefing
import kotlin.math.roundToInt

class NavigationCoordinator(
    private val engine: NavRouteEngine,
    private val speechQueue: HitchSpeechQueue? = null,
    private val freeDriveTripRepository: FreeDriveTripRepository? = null,
    private val activeNavSessionStore: ActiveNavSessionStore? = null,
    private val onLiveNavRecordingChange: (recording: Boolean, destName: String?, summary: String?) -> Unit = { _, _, _ -> },
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _state = MutableStateFlow(ActiveNavigationState())
    val state: StateFlow<ActiveNavigationState> = _state.asStateFlow()

    private val prompts = TurnPromptScheduler()
    private var offRoute = OffRouteTrackerState()
    private var routeJob: Job? = null
    private var rerouting = false
    private var activeRig: RigProfile? = null
    private var tripTitle: String? = null
    private var networkOnlineCheck: (() -> Boolean)? = null
    private var storedSessionChecked = false

    // Coverage hooks read by evaluateRouteCoverageBody; the shell sets them from the coverage stores
    // and settings.
    internal var ensureCoverageLoadedFn: (suspend () -> Boolean)? = null
    internal var detectedPhoneCarrier: DetectedPhoneCarrier? = null
    internal var configuredSimCarriers: Set<MobileCarrier> = emptySet()
    internal var fallbackOverlayCarriers: Set<MobileCarrier> = emptySet()
    internal var hasExternalAntennaFlag: Boolean = false
    internal var syncTruthRegionFn: (suspend (Double, Double, Double, Double, MobileCarrier?, Boolean) -> Unit)? = null
    internal var lookupTruthCellFn: ((MobileCarrier, Boolean, Double, Double) -> TruthCellVerdict)? = null
    internal var isRouteCoveredOfflineFn: ((List<Pair<Double, Double>>) -> Boolean)? = null
    // The spoken pre-drive briefing for a route, with its title and coverage; the shell sets it.
    internal var preDriveBriefingFn: (suspend (CalculatedRoute, String, RouteCoverageBriefing?) -> String)? = null

    fun setNetworkOnlineCheck(check: (() -> Boolean)?) {
        networkOnlineCheck = check
    }

    private fun rigOrDefault(rig: RigProfile?) = rig ?: RigProfile.defaultForPreset(RigPreset.CARAVAN_4WD)

    fun previewRouteTo(startLat: Double, startLon: Double, destination: NavWaypoint, rigProfile: RigProfile?) {
        val origin = NavWaypoint("origin", "Current location", latitude = startLat, longitude = startLon)
        preview(listOf(origin, destination), destination.name, rigProfile)
    }

    fun previewMultiStopTrip(waypoints: List<NavWaypoint>, tripName: String, rigProfile: RigProfile?) {
        if (waypoints.size < 2) {
            _state.update { it.copy(statusBanner = "Add at least two stops to plan a trip.") }
            return
        }
        preview(waypoints, tripName, rigProfile)
    }

    private fun preview(waypoints: List<NavWaypoint>, title: String, rigProfile: RigProfile?, thenStart: Boolean = false) {
        activeRig = rigProfile
        tripTitle = title
        routeJob?.cancel()
        _state.update { it.copy(isCalculating = true, statusBanner = "Working out routes to $title…") }
        routeJob = scope.launch {
            val s = _state.value
            val routes = runCatching {
                engine.calculateRouteOptions(waypoints, rigOrDefault(rigProfile), s.avoidUnsealed, s.avoidTolls, s.avoidFerries)
            }.getOrElse { if (it is CancellationException) throw it; emptyList() }
            if (routes.isEmpty()) {
                _state.update { it.copy(isCalculating = false, statusBanner = "No route found to $title.") }
                return@launch
            }
            _state.update {
                it.copy(
                    isCalculating = false,
                    isPreviewingRoutes = true,
                    candidateRoutes = routes,
                    selectedRouteIndex = 0,
                    route = routes.first(),
                    geometryMode = routes.first().geometryMode,
                    statusBanner = null,
                )
            }
            refreshCoverage(routes.first())
            if (thenStart) confirmSelectedRoute()
        }
    }

    fun selectCandidateRoute(index: Int) {
        _state.update { s ->
            val route = s.candidateRoutes.getOrNull(index) ?: return@update s
            s.copy(selectedRouteIndex = index, route = route, geometryMode = route.geometryMode, routeCoverage = null)
        }
        _state.value.route?.let { route -> scope.launch { refreshCoverage(route) } }
    }

    /** Voice "navigate to": work out the route from the fix and start guidance straight away. */
    fun startNavigationTo(lat: Double, lon: Double, destination: NavWaypoint, rigProfile: RigProfile?) {
        val origin = NavWaypoint("origin", "Current location", latitude = lat, longitude = lon)
        preview(listOf(origin, destination), destination.name, rigProfile, thenStart = true)
    }

    fun confirmSelectedRoute() {
        val route = _state.value.selectedPreviewRoute ?: return
        prompts.reset()
        offRoute = OffRouteTrackerState()
        _state.update {
            it.copy(
                isNavigating = true,
                isPreviewingRoutes = false,
                route = route,
                candidateRoutes = emptyList(),
                activeStepIndex = 0,
                remainingDistanceKm = route.totalDistanceKm,
                remainingMinutes = route.estimatedDurationMinutes,
                distanceToNextTurnMeters = route.steps.firstOrNull()?.distanceMeters ?: 0.0,
                geometryMode = route.geometryMode,
                isOffRoute = false,
                activeLegLabel = route.label,
            )
        }
        val destination = route.waypoints.lastOrNull()
        if (destination != null && activeNavSessionStore != null) {
            PersistActiveNavSession(
                activeNavSessionStore,
                ActiveNavSessionRecord(
                    destName = destination.name,
                    destLat = destination.latitude,
                    destLon = destination.longitude,
                    waypointsJson = waypointsJson(route.waypoints),
                    geometryMode = route.geometryMode.name,
                    avoidDirt = _state.value.avoidUnsealed,
                ),
            )()
        }
        val summary = "${route.totalDistanceKm.roundToInt()} km, about ${formatMinutes(route.estimatedDurationMinutes)}"
        onLiveNavRecordingChange(true, destination?.name, summary)
        speak("Starting route to ${destination?.name ?: "your destination"}. $summary.", SpeechPriority.NAVIGATION)
        val briefing = preDriveBriefingFn
        if (briefing == null) {
            _state.value.routeCoverage?.let { speakCoverage(it) }
            return
        }
        // The briefing, in the depth the settings chose, takes the coverage heads-up's place.
        scope.launch {
            val text = runCatching { briefing(route, tripTitle ?: route.label, _state.value.routeCoverage) }.getOrDefault("")
            if (text.isBlank() || _state.value.route?.id != route.id) return@launch
            _state.update { it.copy(briefingText = text) }
            speak(text, SpeechPriority.ADVISORY)
        }
    }

    fun stopNavigation() {
        routeJob?.cancel()
        val wasNavigating = _state.value.isNavigating
        _state.value = ActiveNavigationState(
            avoidUnsealed = _state.value.avoidUnsealed,
            avoidTolls = _state.value.avoidTolls,
            avoidFerries = _state.value.avoidFerries,
        )
        prompts.reset()
        runCatching { activeNavSessionStore?.clearActiveNavSession() }
        if (wasNavigating) onLiveNavRecordingChange(false, null, null)
    }

    /** Follows one GPS fix along the active route: progress, turn prompts, off-route and arrival. */
    fun onLocationUpdate(fix: GpsFrame) {
        if (!storedSessionChecked) {
            storedSessionChecked = true
            if (resumeStoredSession(fix)) return
        }
        val s = _state.value
        val route = s.route ?: return
        if (!s.isNavigating || route.coordinates.size < 2) return
        val cum = NavPolylineUtils.cumulativeMeters(route.coordinates)
        val projection = NavPolylineUtils.nearestSegmentAndProjection(
            fix.latitude, fix.longitude, route.coordinates, cum, s.activeSegmentIndex,
        ) ?: return
        val totalM = cum.last()
        val remainingM = (totalM - projection.cumulativeDistanceMeters).coerceAtLeast(0.0)
        if (remainingM <= ARRIVAL_METERS) {
            speak("You have arrived at ${route.waypoints.lastOrNull()?.name ?: "your destination"}.", SpeechPriority.NAVIGATION)
            stopNavigation()
            return
        }
        val maneuverAt = NavPolylineUtils.maneuverCumulativeMeters(route.coordinates, cum, route.steps)
        val stepIdx = maneuverAt.indexOfFirst { it > projection.cumulativeDistanceMeters }.let { if (it < 0) route.steps.lastIndex else it }
        val toTurnM = (maneuverAt.getOrNull(stepIdx) ?: totalM) - projection.cumulativeDistanceMeters
        val step = route.steps.getOrNull(stepIdx)
        if (step != null) {
            val decision = prompts.evaluate(stepIdx, toTurnM, step.distanceMeters, fix.speedKmh)
            if (decision.fireApproach) speak("In ${roundDistance(toTurnM)}, ${step.instruction}", SpeechPriority.NAVIGATION)
            if (decision.fireExecute) speak(step.instruction, SpeechPriority.NAVIGATION)
        }
        val fraction = if (totalM > 0) remainingM / totalM else 0.0
        val evaluation = synchronized(this) {
            NavOffRouteHysteresis.evaluateTick(
                offRoute, projection.distanceMeters, fix.accuracyMeters, fix.timestamp, System.currentTimeMillis(),
                route.isOfflineFallback, networkOnlineCheck?.invoke() ?: true,
            ).also { offRoute = it.nextState }
        }
        _state.update {
            it.copy(
                activeStepIndex = stepIdx.coerceAtLeast(0),
                distanceToNextTurnMeters = toTurnM.coerceAtLeast(0.0),
                remainingDistanceKm = remainingM / 1000.0,
                remainingMinutes = (route.estimatedDurationMinutes * fraction).roundToInt(),
                routeSpeedLimitKmh = route.segmentMaxSpeedKmh.getOrNull(projection.segmentIndex),
                snappedLatitude = projection.projectedLat,
                snappedLongitude = projection.projectedLon,
                snappedBearingDeg = projection.segmentBearingDeg,
                activeSegmentIndex = projection.segmentIndex,
                isOffRoute = evaluation.isFixOffRoute,
            )
        }
        // A stop that the fix has passed along the route drops out of the route and of the stored
        // session, so guidance resumed after a restart, or a reroute, goes on through the stops
        // still ahead.
        val ahead = if (evaluation.isFixOffRoute) null else route.waypoints.drop(1).dropLast(1).filter { stop ->
            val along = NavPolylineUtils.nearestSegmentAndProjection(stop.latitude, stop.longitude, route.coordinates, cum)
            (along?.cumulativeDistanceMeters ?: 0.0) > projection.cumulativeDistanceMeters
        }
        val current = if (ahead != null && ahead.size + 2 < route.waypoints.size) {
            route.copy(waypoints = listOf(route.waypoints.first()) + ahead + route.waypoints.last()).also { left ->
                _state.update { it.copy(route = left) }
                val record = runCatching { activeNavSessionStore?.loadActiveNavSession() }.getOrNull()
                if (record != null && activeNavSessionStore != null) {
                    PersistActiveNavSession(activeNavSessionStore, record.copy(waypointsJson = waypointsJson(left.waypoints)))()
                }
            }
        } else {
            route
        }
        if (evaluation.shouldTriggerReroute && !rerouting) reroute(fix, current)
    }

    /** The stored session's stops, in the form resumeStoredSession reads back. */
    private fun waypointsJson(waypoints: List<NavWaypoint>): String = JSONArray(waypoints.map {
        JSONObject().put("id", it.id).put("name", it.name).put("lat", it.latitude).put("lon", it.longitude)
    }).toString()

    /**
     * Guidance that was under way when the app was closed resumes on the first fix, when nothing
     * else is: from the fix through the stored stops after the route's start.
     */
    private fun resumeStoredSession(fix: GpsFrame): Boolean {
        val s = _state.value
        if (s.isNavigating || s.isPreviewingRoutes || s.isCalculating) return false
        val record = runCatching { activeNavSessionStore?.loadActiveNavSession() }.getOrNull() ?: return false
        val stored = JSONArray(record.waypointsJson)
        val stops = (1 until stored.length()).map { i ->
            stored.getJSONObject(i).let { NavWaypoint(it.getString("id"), it.getString("name"), latitude = it.getDouble("lat"), longitude = it.getDouble("lon")) }
        }
        _state.update { it.copy(avoidUnsealed = record.avoidDirt) }
        val origin = NavWaypoint("origin", "Current location", latitude = fix.latitude, longitude = fix.longitude)
        preview(listOf(origin) + stops, record.destName, null, thenStart = true)
        return true
    }

    private fun reroute(fix: GpsFrame, route: CalculatedRoute) {
        val destination = route.waypoints.lastOrNull() ?: return
        rerouting = true
        speak("Off route. Finding a new way to ${destination.name}.", SpeechPriority.NAVIGATION)
        scope.launch {
            val origin = NavWaypoint("origin", "Current location", latitude = fix.latitude, longitude = fix.longitude)
            val s = _state.value
            val fresh = runCatching {
                engine.calculateRoute(listOf(origin) + route.waypoints.drop(1), rigOrDefault(activeRig), s.avoidUnsealed, s.avoidTolls, s.avoidFerries)
            }.getOrNull()
            synchronized(this@NavigationCoordinator) {
                offRoute = offRoute.copy(
                    lastRerouteTimestampMs = System.currentTimeMillis(),
                    lastRerouteReturnedOffline = fresh?.isOfflineFallback ?: true,
                    strikeCount = 0,
                )
            }
            if (fresh != null && _state.value.isNavigating) {
                prompts.reset()
                _state.update {
                    it.copy(
                        route = fresh, activeStepIndex = 0, activeSegmentIndex = 0, isOffRoute = false,
                        remainingDistanceKm = fresh.totalDistanceKm, remainingMinutes = fresh.estimatedDurationMinutes,
                        geometryMode = fresh.geometryMode,
                    )
                }
                speak("New route: ${fresh.totalDistanceKm.roundToInt()} kilometres to go.", SpeechPriority.NAVIGATION)
            }
            rerouting = false
        }
    }

    suspend fun probeFreeDriveSpeedLimitKmh(lat: Double, lon: Double, headingDeg: Double?): Int? =
        engine.probeRoadSpeedLimitKmh(lat, lon, headingDeg)

    suspend fun probeFreeDriveRoadContext(lat: Double, lon: Double, headingDeg: Double?): FreeDriveRoadProbe =
        engine.probeRoadContext(lat, lon, headingDeg)

    /**
     * Once signal returns, replaces a direct-bearing route with a road route from the current fix.
     * Null when routing still only gives the offline fallback.
     */
    suspend fun upgradeDirectBearingToRoadRoute(
        lat: Double,
        lon: Double,
        destination: NavWaypoint,
        tripTitle: String?,
        rigProfile: RigProfile?,
    ): CalculatedRoute? {
        val origin = NavWaypoint("origin", "Current location", latitude = lat, longitude = lon)
        val route = engine.calculateRoute(listOf(origin, destination), rigOrDefault(rigProfile), _state.value.avoidUnsealed, _state.value.avoidTolls, _state.value.avoidFerries)
        if (route.isOfflineFallback) return null
        prompts.reset()
        _state.update {
            it.copy(route = route, geometryMode = route.geometryMode, activeStepIndex = 0, activeSegmentIndex = 0,
                remainingDistanceKm = route.totalDistanceKm, remainingMinutes = route.estimatedDurationMinutes,
                activeLegLabel = tripTitle ?: route.label)
        }
        speak("Signal's back. Switching to the road route to ${destination.name}.", SpeechPriority.NAVIGATION)
        return route
    }

    private suspend fun refreshCoverage(route: CalculatedRoute) {
        val coverage = runCatching { evaluateRouteCoverageBody(route, null) }.getOrNull() ?: return
        _state.update { if (it.route?.id == route.id) it.copy(routeCoverage = coverage) else it }
    }

    private fun speakCoverage(coverage: RouteCoverageBriefing) {
        if (coverage.blackspotStretchCount <= 0) return
        val first = coverage.firstBlackspotAtKm?.let { " The first starts in about ${it.roundToInt()} kilometres." } ?: ""
        speak("Heads up: ${coverage.blackspotStretchCount} no-signal stretches on ${coverage.carrierLabel}.$first", SpeechPriority.ADVISORY)
    }

    private fun speak(text: String, priority: SpeechPriority) {
        speechQueue?.enqueue(text, priority)
    }

    private fun roundDistance(meters: Double): String =
        if (meters >= 1000) "${"%.1f".format(meters / 1000.0)} kilometres" else "${((meters / 50).roundToInt() * 50).coerceAtLeast(50)} metres"

    private fun formatMinutes(minutes: Int): String =
        if (minutes >= 60) "${minutes / 60} h ${minutes % 60} min" else "$minutes min"

    companion object {
        private const val ARRIVAL_METERS = 30.0
    }
}

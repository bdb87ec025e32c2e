/*
 * Runs online checks between the current fix and a spot and writes their results into the
 * repository's shared _state. The terrain check can only set a warning, never clear one. Walking
 * fetches a footpath route and may adopt it as the return trail. Driving passes the recorded
 * trail's length to a mapped-roads check.
 */
package studio.calvaro.hitchnav.tools.tracer

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import studio.calvaro.hitchnav.core.data.MarkedSpotRecord
import studio.calvaro.hitchnav.core.location.GpsFrame

/**
 * Checks the direct line from the fix to the spot and surfaces a warning if one is reported.
 * For walking, tries a footpath route for on-foot guidance; for driving, checks whether the
 * trail followed mapped roads.
 */
internal suspend fun TracerRepository.checkTerrainAndRoads(
    mode: TracerTravelMode,
    fix: GpsFrame,
    spot: MarkedSpotRecord,
) {
    val terrainCheck = TracerTerrainChecker.checkDirectLineOnline(
        mode = mode,
        fromLat = fix.latitude,
        fromLon = fix.longitude,
        toLat = spot.lat,
        toLon = spot.lon,
    )
    if (terrainCheck != null && terrainCheck.hasWarning) {
        _state.update {
            it.copy(
                directSafetyCheck = terrainCheck,
            )
        }
    }

    // Walking: store the footpath route; when backtracking without a usable
    // return trail, follow the footpath route instead.
    if (mode == TracerTravelMode.WALK) {
        val footpath = TracerTerrainChecker.fetchFootpathRoute(
            fromLat = fix.latitude,
            fromLon = fix.longitude,
            toLat = spot.lat,
            toLon = spot.lon,
        )
        // A route is used only if it has at least two points; otherwise the footpath fields stay
        // untouched.
        if (footpath != null && footpath.points.size >= 2) {
            // Set inside the update lambda so the relaunch below follows the state the update
            // actually applied; update may rerun the lambda, and the last run decides.
            var backtracking = false
            _state.update {
                // The route is adopted only if the current return trail has fewer than two points,
                // backtracking is on and WALK is still selected, since the mode can change during
                // the network call.
                backtracking = it.returnTrail.size < 2 &&
                    it.isBacktracking && it.selectedTravelMode == TracerTravelMode.WALK
                if (backtracking) {
                    it.copy(
                        walkGuidanceMode = WalkGuidanceMode.FOOTPATHS,
                        returnTrail = footpath.points,
                        currentStepIndex = 0,
                        totalSteps = footpath.points.size,
                        activeTargetPoint = footpath.points.last(),
                        footpathAvailable = true,
                        footpathTrail = footpath.points,
                        footpathSteps = footpath.steps,
                    )
                } else {
                    it.copy(
                        footpathAvailable = true,
                        footpathTrail = footpath.points,
                        footpathSteps = footpath.steps,
                    )
                }
            }
            if (backtracking) {
                // Reruns a tick on the last known fix so guidance uses the new trail without
                // waiting for the next GPS frame; nothing happens if no fix exists yet.
                lastGpsFix?.let { scope.launch(tickDispatcher) { processGpsTickSync(it) } }
            }
        }
    }

    // Driving: record whether the trail followed mapped roads to the spot.
    if (mode == TracerTravelMode.DRIVE) {
        val polylineMeters = TracerGeometry.polylineLengthMeters(_state.value.trailPoints)
        val followedRoadsResult = TracerTerrainChecker.checkFollowedMappedRoads(
            fromLat = fix.latitude,
            fromLon = fix.longitude,
            toLat = spot.lat,
            toLon = spot.lon,
            recordedTrailMeters = polylineMeters,
        )
        // Overwritten on every DRIVE call, unlike directSafetyCheck.
        _state.update { it.copy(followedMappedRoads = followedRoadsResult) }
    }
}

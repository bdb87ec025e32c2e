/*
 * Guides a user back along their recorded outgoing trail to the starting spot. buildReturnTrail
 * reverses the trail once, and findInitialTargetIndex picks the first target. evaluateStep is then
 * called on each location fix with the index it returned last time. findNextVoiceTurn looks ahead
 * on the remaining points for the next spoken turn. All progress is kept by the caller through
 * that index.
 */
package studio.calvaro.hitchnav.tools.tracer

import kotlin.math.min

/**
 * Steps a user back along a pre-computed return trail, advancing the target point
 * once it has been reached or passed.
 */
object BacktrackStepper {

    fun buildReturnTrail(
        outgoingTrail: List<TracerPoint>,
        spotLat: Double,
        spotLon: Double,
    ): List<TracerPoint> {
        val spot = TracerPoint(spotLat, spotLon)
        // With no recorded points, the spot itself is the whole trail.
        if (outgoingTrail.isEmpty()) return listOf(spot)
        val reversed = outgoingTrail.asReversed().toMutableList()
        val last = reversed.last()
        // The spot is appended only when the trail's final point lies more than 2 m from it, so
        // that no near-duplicate end vertex is added.
        if (TracerGeometry.haversineMeters(last.lat, last.lon, spotLat, spotLon) > 2.0) {
            reversed.add(spot)
        }
        return reversed
    }

    fun findInitialTargetIndex(
        userLat: Double,
        userLon: Double,
        returnTrail: List<TracerPoint>,
        mode: TracerTravelMode,
    ): Int {
        if (returnTrail.size <= 1) return 0
        var nearest = 0
        var minDist = Double.MAX_VALUE
        for (i in returnTrail.indices) {
            val d = TracerGeometry.haversineMeters(userLat, userLon, returnTrail[i].lat, returnTrail[i].lon)
            if (d < minDist) {
                minDist = d
                nearest = i
            }
        }
        val withinTrail = when (mode) {
            TracerTravelMode.WALK -> 4.0
            else -> 15.0
        }
        // If the user is already within 4 m (walking) or 15 m of the nearest vertex, that vertex
        // counts as reached and the following one becomes the target, unless the nearest vertex is
        // the spot.
        return if (minDist <= withinTrail && nearest < returnTrail.lastIndex) nearest + 1 else nearest
    }

    fun evaluateStep(
        userLat: Double,
        userLon: Double,
        accuracyMeters: Double,
        returnTrail: List<TracerPoint>,
        currentIndex: Int,
        mode: TracerTravelMode,
        isFootpath: Boolean = false,
    ): StepAdvanceResult {
        require(returnTrail.isNotEmpty())
        // A stale or out-of-range index from the caller is clamped instead of throwing.
        var index = currentIndex.coerceIn(0, returnTrail.lastIndex)
        var advancedPoints = 0
        var advanced = false

        // Walking off a footpath uses fixed tight thresholds and no projection override.
        val strictWalk = mode == TracerTravelMode.WALK && !isFootpath
        // Walking on a footpath uses GPS accuracy limited to 8–10 m. For example, accuracy of 25 m
        // gives 10 m, while strict walking off a footpath is fixed at 4 m.
        val effectiveOffTrail = if (strictWalk) 4.0
            else when (mode) {
                TracerTravelMode.WALK, TracerTravelMode.DRIVE -> accuracyMeters.coerceIn(8.0, 10.0)
                TracerTravelMode.BOAT -> 3.0
            }
        val footpathImmediateMax = if (strictWalk) 4.0 else effectiveOffTrail
        val offTrailTolerance = if (strictWalk) 5.0
            else when (mode) {
                TracerTravelMode.WALK, TracerTravelMode.DRIVE -> 10.0
                TracerTravelMode.BOAT -> 3.0
            }

        // No more than two waypoints are skipped per fix, which limits jumps caused by a single
        // bad reading.
        while (index < returnTrail.lastIndex && advancedPoints < 2) {
            val next = returnTrail[index]
            val distToNext = TracerGeometry.haversineMeters(userLat, userLon, next.lat, next.lon)
            val shouldAdvance = if (strictWalk) {
                // Advance only when actually at the waypoint, not merely past its segment.
                distToNext <= footpathImmediateMax &&
                    hasPassedPreviousEnough(isFootpath, returnTrail, userLat, userLon, mode, index)
            } else {
                val immediate = distToNext <= effectiveOffTrail &&
                    hasPassedPreviousEnough(isFootpath, returnTrail, userLat, userLon, mode, index)
                val projected = if (index > 0) {
                    val prev = returnTrail[index - 1]
                    val (ratio, crossM) = TracerGeometry.projectOntoSegment(
                        userLat, userLon, prev.lat, prev.lon, next.lat, next.lon,
                    )
                    // The projected test advances when the user has gone beyond the end of the
                    // prev→next segment (ratio ≥ 1) while staying within the cross-track tolerance
                    // of its line, even if they never came close to the vertex.
                    ratio >= 1.0 &&
                        crossM <= offTrailTolerance &&
                        hasPassedPreviousEnough(isFootpath, returnTrail, userLat, userLon, mode, index)
                } else {
                    false
                }
                immediate || projected
            }
            if (!shouldAdvance) break
            index += 1
            advancedPoints += 1
            advanced = true
        }

        val target = returnTrail[index]
        val distanceToTarget = TracerGeometry.haversineMeters(userLat, userLon, target.lat, target.lon)
        val finishThreshold = if (mode == TracerTravelMode.WALK) 2.5 else 20.0
        // Arrival is reported only at the final point, within 2.5 m when walking or 20 m
        // otherwise.
        val arrived = index == returnTrail.lastIndex && distanceToTarget <= finishThreshold
        val remaining = buildList {
            add(distanceToTarget)
            if (index < returnTrail.lastIndex) {
                // The remaining distance is the straight line to the target plus the trail length
                // from the target to the spot.
                add(TracerGeometry.polylineLengthMeters(returnTrail.subList(index, returnTrail.size)))
            }
        }.sum()

        val nextInstruction = if (index < returnTrail.lastIndex) {
            val bearingToTarget = TracerGeometry.initialBearingDegrees(
                userLat, userLon, target.lat, target.lon,
            )
            val after = returnTrail[index + 1]
            val bearingTargetToNext = TracerGeometry.initialBearingDegrees(
                target.lat, target.lon, after.lat, after.lon,
            )
            // The cue compares the heading into the target with the heading out of it toward the
            // following point. The label is lower-cased to follow "Then".
            TracerGeometry.turnCueLabel(bearingTargetToNext - bearingToTarget)?.let { turn ->
                "Then ${turn.lowercase()}"
            }
        } else {
            null
        }

        return StepAdvanceResult(
            nextIndex = index,
            advanced = advanced,
            arrivedAtSpot = arrived,
            distanceToTargetMeters = distanceToTarget,
            remainingTrailMeters = remaining,
            targetPoint = target,
            nextTurnPreview = nextInstruction,
        )
    }

    private fun hasPassedPreviousEnough(
        isFootpath: Boolean,
        returnTrail: List<TracerPoint>,
        userLat: Double,
        userLon: Double,
        mode: TracerTravelMode,
        index: Int,
    ): Boolean {
        if (isFootpath || index <= 0) return true
        val prev = returnTrail[index - 1]
        val target = returnTrail[index]
        val segmentLen = TracerGeometry.haversineMeters(
            prev.lat, prev.lon, target.lat, target.lon,
        )
        // A fix must be far enough from the previous waypoint so that one still standing at it
        // cannot skip ahead. For example, a 4 m walking segment needs min(3, 2.6) = 2.6 m.
        val requiredDistance = min(
            if (mode == TracerTravelMode.WALK) 3.0 else 6.0,
            segmentLen * 0.65,
        )
        val distFromPrev = TracerGeometry.haversineMeters(userLat, userLon, prev.lat, prev.lon)
        return distFromPrev >= requiredDistance
    }

    fun findNextVoiceTurn(
        userLat: Double,
        userLon: Double,
        remainingTrail: List<TracerPoint>,
        mode: TracerTravelMode,
    ): TrailTurnCue? {
        // Simplifies the remaining trail and returns the first vertex that yields a turn cue,
        // with the distance along the trail from the user to that vertex.
        if (remainingTrail.size < 3) return null
        // Points within this tolerance are simplified away, so small wiggles do not produce turn
        // cues.
        val epsilon = if (mode == TracerTravelMode.WALK) 3.5 else 10.0
        val simplified = TracerGeometry.simplifyPolylineMeters(remainingTrail, epsilon)
        if (simplified.size < 3) return null
        // The distance starts as a straight line from the user to the first simplified vertex and
        // then adds trail segments up to each candidate vertex.
        var dist = TracerGeometry.haversineMeters(userLat, userLon, simplified[0].lat, simplified[0].lon)
        for (vertex in 1 until simplified.lastIndex) {
            val from = simplified[vertex - 1]
            val at = simplified[vertex]
            val to = simplified[vertex + 1]
            dist += TracerGeometry.haversineMeters(from.lat, from.lon, at.lat, at.lon)
            val inBearing = TracerGeometry.initialBearingDegrees(from.lat, from.lon, at.lat, at.lon)
            val outBearing = TracerGeometry.initialBearingDegrees(at.lat, at.lon, to.lat, to.lon)
            val rel = TracerGeometry.relativeArrowAngleDegrees(outBearing, inBearing)
            TracerGeometry.turnCueLabel(rel)?.let { label ->
                return TrailTurnCue(
                    stepIndex = vertex,
                    directionLabel = label,
                    distanceAheadMeters = dist,
                    turnAngleDeg = rel,
                )
            }
        }
        return null
    }
}

/*
 * Turns a stream of GPS fixes into a held speed limit, an overspeed-chime decision and look-ahead
 * alerts for limits and advisory speeds ahead. evaluate runs once per fix: it measures travel
 * since the previous fix, tries the matchers in priority order and, when none hits, ages the held
 * limit by the distance travelled without a match. State carries over between calls, so fixes must
 * arrive in order from a single caller. That state is the active limit, road name, last fix,
 * unmatched travel and last chime time, and reset clears all of it except the chime time.
 * evaluateLookahead reads the limit that evaluate left behind. It measures candidates along either
 * a forward slice of the route or the current heading. The companion object supplies the
 * flat-earth distance and bearing helpers, a grid-cell key and a polyline decoder.
 */
package studio.calvaro.hitchnav.core.guardian

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Matches GPS fixes against nearby speed-limit segments and point signs, keeps the active limit
 * and decides when to play the overspeed chime.
 *
 * Non-fallback segments are matched first, then point signs, then fallback segments.
 * When nothing matches, town limits (at most [TOWN_SPEED_THRESHOLD_KMH]) clear after
 * [townZoneExpiryMeters] of unmatched travel and any other limit after [HIGHWAY_ZONE_EXPIRY_METERS].
 */
class SpeedLimitZoneMatcher(
    /** Town limits may clear only after this travel with no segment / sign match. */
    private val townZoneExpiryMeters: Double = TOWN_ZONE_EXPIRY_METERS,
    /** Max distance from a segment or sign to the GPS fix. */
    private val corridorMaxMeters: Double = CORRIDOR_MAX_METERS,
) {

    /**
     * Limit held between fixes; it changes only on a match or when unmatched travel passes an
     * expiry threshold, and evaluateLookahead compares candidates against it.
     */
    private var activeLimitKmh: Int? = null
    /**
     * Time of the last chime, shared by evaluate and checkOverspeedChime so both obey one 25 s
     * cooldown; reset leaves it unchanged.
     */
    private var lastChimeEpochMs: Long = 0L
    /**
     * Distance covered since the last successful match, summed from per-fix deltas; compared
     * against the town and highway expiry distances.
     */
    private var unmatchedTravelMeters: Double = 0.0
    /**
     * Set only by a point-sign match; segment matches and expiries blank it.
     */
    private var activeRoadName: String = ""
    /**
     * NaN marks "no previous fix", so the first fix after construction or reset adds no travel
     * distance.
     */
    private var lastFixLat: Double = Double.NaN
    private var lastFixLon: Double = Double.NaN

    /**
     * Returns the matcher to its no-limit, no-previous-fix state. The chime cooldown is not
     * touched, so a chime just before reset still blocks another for up to 25 s.
     */
    fun reset() {
        activeLimitKmh = null
        activeRoadName = ""
        lastFixLat = Double.NaN
        lastFixLon = Double.NaN
        unmatchedTravelMeters = 0.0
    }

    /**
     * @return Pair(sanitized current limit km/h, should play overspeed chime)
     */
    fun evaluate(
        lat: Double,
        lon: Double,
        headingDeg: Double?,
        speedKmh: Double,
        candidates: SpeedZoneCandidates,
        overspeedChimeEnabled: Boolean = false,
        nowMs: Long = System.currentTimeMillis(),
    ): Pair<Int?, Boolean> {
        // NaN coordinates and exactly (0, 0) are treated as no fix. The held limit is returned
        // unchanged with no chime, and neither the last fix nor the travel counter moves.
        if (lat.isNaN() || lon.isNaN() || (lat == 0.0 && lon == 0.0)) {
            return activeLimitKmh to false
        }

        // Each step counts toward unmatched travel. It is capped at 2500 m, so one long gap (for
        // example a 10 km jump after signal loss) cannot by itself use up the 15 km highway
        // expiry.
        val segmentDelta = if (!lastFixLat.isNaN() && !lastFixLon.isNaN()) {
            equirectangularMeters(lastFixLat, lastFixLon, lat, lon).coerceAtMost(2500.0)
        } else {
            0.0
        }
        lastFixLat = lat
        lastFixLon = lon

        // A heading of exactly 0 at under 4 km/h is dropped. The code treats it as a default from
        // a stationary device rather than a real bearing, so the matchers then fall back to
        // heading-free rules.
        val hdg = headingDeg?.takeIf {
            !it.isNaN() && (speedKmh >= 4.0 || it != 0.0)
        }

        // Splits candidates by isFallback. Fallback segments are consulted only when neither a
        // non-fallback segment nor a sign matched.
        val townMatches = candidates.segments.filter { !it.isFallback }
        val highwayMatches = candidates.segments.filter { it.isFallback }
        val townSeg = matchClosestAlignedSegment(lat, lon, hdg, townMatches)
        val townSign = if (townSeg == null) {
            matchClosestAlignedSign(lat, lon, hdg, speedKmh, candidates.signs)
        } else {
            null
        }
        val highwaySeg = if (townSeg == null && townSign == null) {
            matchClosestAlignedSegment(lat, lon, hdg, highwayMatches)
        } else {
            null
        }

        // Any match overwrites the limit and restarts the unmatched-travel count.
        if (townSeg != null) {
            activeLimitKmh = townSeg.speedKmh
            activeRoadName = ""
            unmatchedTravelMeters = 0.0
        } else if (townSign != null) {
            activeLimitKmh = townSign.speedKmh
            activeRoadName = townSign.roadName
            unmatchedTravelMeters = 0.0
        } else if (highwaySeg != null) {
            activeLimitKmh = highwaySeg.speedKmh
            activeRoadName = ""
            unmatchedTravelMeters = 0.0
        } else {
            // No match: the old limit is kept until enough travel accumulates. Example: a held 50
            // km/h limit (at or below 80) clears after 280 m with no match by default, while a
            // held 100 km/h limit survives until 15,000 m.
            unmatchedTravelMeters += segmentDelta
            val limit = activeLimitKmh
            when {
                limit != null && limit <= TOWN_SPEED_THRESHOLD_KMH &&
                    unmatchedTravelMeters >= townZoneExpiryMeters -> {
                    activeLimitKmh = null
                    activeRoadName = ""
                    unmatchedTravelMeters = 0.0
                }
                limit != null && unmatchedTravelMeters >= HIGHWAY_ZONE_EXPIRY_METERS -> {
                    activeLimitKmh = null
                    activeRoadName = ""
                    unmatchedTravelMeters = 0.0
                }
            }
        }

        // The chime is judged against the limit after this fix's update, including a limit that
        // was just cleared to null, which never chimes.
        val limit = activeLimitKmh
        val shouldChime = shouldTriggerOverspeedChime(
            currentSpeedKmh = speedKmh,
            limitKmh = limit,
            enabled = overspeedChimeEnabled,
            nowMs = nowMs,
        )
        return limit to shouldChime
    }

    /**
     * Name from the most recent point-sign match, or empty when the limit came from a segment,
     * expired or was reset.
     */
    fun currentRoadName(): String = activeRoadName

    /** Checks the overspeed chime outside [evaluate]; shares its cooldown. */
    fun checkOverspeedChime(
        currentSpeedKmh: Double,
        limitKmh: Int?,
        enabled: Boolean,
        nowMs: Long = System.currentTimeMillis(),
    ): Boolean = shouldTriggerOverspeedChime(
        currentSpeedKmh = currentSpeedKmh,
        limitKmh = limitKmh,
        enabled = enabled,
        nowMs = nowMs,
    )

    /**
     * Looks ahead for upcoming advisory speeds and limit drops. With a route, candidates are
     * projected onto the forward route geometry; otherwise onto the current heading.
     *
     * @param routeCoords Route points (lat, lon); the heading is used when there are fewer than two.
     * @param startSegmentIndex Index of the route segment to start from.
     */
    fun evaluateLookahead(
        lat: Double,
        lon: Double,
        headingDeg: Double?,
        speedKmh: Double,
        candidates: SpeedZoneCandidates,
        routeCoords: List<Pair<Double, Double>> = emptyList(),
        startSegmentIndex: Int = 0,
    ): SpeedLookaheadAlert {
        // Same invalid-fix rule as evaluate. The result is an empty alert, and no state is read or
        // changed beyond activeLimitKmh.
        if (lat.isNaN() || lon.isNaN() || (lat == 0.0 && lon == 0.0)) {
            return SpeedLookaheadAlert()
        }
        // Same heading filter as evaluate. A null heading disables the heading-based path, so with
        // no route no point or segment look-ahead happens.
        val hdg = headingDeg?.takeIf {
            !it.isNaN() && (speedKmh >= 4.0 || it != 0.0)
        }
        val currentLimit = activeLimitKmh
        // The route is cut to about 2400 m ahead of the user's projection. This is slightly more
        // than the 2200 m upper bound used for limit drops below.
        val forwardRoute = if (routeCoords.size >= 2) {
            extractForwardRouteSegments(
                userLat = lat,
                userLon = lon,
                routeCoords = routeCoords,
                startIdx = startSegmentIndex,
                maxMeters = 2400.0,
            )
        } else {
            emptyList()
        }

        var advisoryAheadM = Double.MAX_VALUE
        var advisoryKmh: Int? = null
        var advisoryId: Long? = null

        // If the fix already lies on an advisory segment slower than the held limit, that segment
        // wins. In that case the point and midpoint search below is skipped.
        val singleAdvisory = matchClosestAlignedSegment(lat, lon, hdg, candidates.advisorySegments)
        if (singleAdvisory != null && (currentLimit == null || singleAdvisory.speedKmh < currentLimit)) {
            advisoryKmh = singleAdvisory.speedKmh
            advisoryId = singleAdvisory.id
        }

        // Advisory points and segment midpoints count only between 15 and 450 m ahead. Only
        // candidates strictly slower than the held limit are considered, and the nearest one wins.
        // All advisory segments are scanned, not only the one matched above.
        if (advisoryKmh == null && (forwardRoute.isNotEmpty() || hdg != null)) {
            // Clamping cos(lat) at 0.2 keeps the east–west scale from shrinking toward zero near
            // the poles. The clamp takes effect above about 78° latitude.
            val cosLat = cos(Math.toRadians(lat)).coerceAtLeast(0.2)
            for (pt in candidates.advisoryPoints) {
                if (currentLimit != null && pt.speedKmh >= currentLimit) continue
                val headingM = if (forwardRoute.isNotEmpty()) {
                    projectOntoForwardRoute(forwardRoute, pt.lat, pt.lon, ROUTE_ADVISORY_CROSS_TRACK_M)?.alongMeters
                } else {
                    aheadDistanceMeters(lat, lon, hdg!!, cosLat, pt.lat, pt.lon, FREE_DRIVE_ADVISORY_CROSS_TRACK_M)
                } ?: continue
                if (headingM in 15.0..450.0 && headingM < advisoryAheadM) {
                    advisoryAheadM = headingM
                    advisoryKmh = pt.speedKmh
                    advisoryId = pt.id
                }
            }
            for (seg in candidates.advisorySegments) {
                if (currentLimit != null && seg.speedKmh >= currentLimit) continue
                if (seg.points.isEmpty()) continue
                // A segment is located by its middle point. For example, with 5 points the index
                // is 2, and with 4 points it is also 2.
                val midIdx = seg.points.size / 2
                val midPt = seg.points[midIdx]
                val headingM = if (forwardRoute.isNotEmpty()) {
                    projectOntoForwardRoute(forwardRoute, midPt.first, midPt.second, ROUTE_ADVISORY_CROSS_TRACK_M)?.alongMeters
                } else {
                    aheadDistanceMeters(lat, lon, hdg!!, cosLat, midPt.first, midPt.second, FREE_DRIVE_ADVISORY_CROSS_TRACK_M)
                } ?: continue
                if (headingM in 15.0..450.0 && headingM < advisoryAheadM) {
                    advisoryAheadM = headingM
                    advisoryKmh = seg.speedKmh
                    advisoryId = seg.id
                }
            }
        }

        var signAheadM = Double.MAX_VALUE
        var signKmh: Int? = null
        var signId: Long? = null

        val dropLimit = currentLimit
        // Drop alerts require a held limit of at least 70 km/h and a speed of at least 40 km/h.
        // They also need either a route or a usable heading.
        if (dropLimit != null && dropLimit >= 70 && speedKmh >= 40.0 && (forwardRoute.isNotEmpty() || hdg != null)) {
            val cosLat = cos(Math.toRadians(lat)).coerceAtLeast(0.2)

            for (sgn in candidates.signs) {
                if (sgn.isUnsigned || sgn.isSchoolZone) continue
                // Only drops of at least 20 km/h count. For example, with a held limit of 100,
                // signs of 80 or less qualify and a sign of 90 is skipped.
                if (sgn.speedKmh > dropLimit - 20) continue
                val alongMeters: Double
                val projection: RouteProjection?
                if (forwardRoute.isNotEmpty()) {
                    projection = projectOntoForwardRoute(forwardRoute, sgn.lat, sgn.lon, ROUTE_LOOKAHEAD_CROSS_TRACK_M)
                    alongMeters = projection?.alongMeters ?: continue
                } else {
                    projection = null
                    alongMeters = aheadDistanceMeters(lat, lon, hdg!!, cosLat, sgn.lat, sgn.lon, FREE_DRIVE_LOOKAHEAD_CROSS_TRACK_M) ?: continue
                }
                // Drops are announced only 400 to 2200 m ahead, and among signs the nearest wins.
                if (alongMeters !in 400.0..2200.0) continue
                // The route bearing at the projected point is used when routing, otherwise the
                // heading. A sign without its own bearing is accepted in any direction.
                val routeBearing = projection?.routeBearingDeg ?: hdg ?: continue
                val aheadLimit = if (forwardRoute.isNotEmpty()) ROUTE_LOOKAHEAD_MAX_ANGLE_DEG else FREE_DRIVE_LOOKAHEAD_MAX_ANGLE_DEG
                val signBearing = sgn.bearingDeg
                if (signBearing != null && angularDiffDeg(routeBearing, signBearing) > aheadLimit) continue
                if (alongMeters < signAheadM) {
                    signAheadM = alongMeters
                    signKmh = sgn.speedKmh
                    signId = sgn.id
                }
            }

            // Segments are tried after signs. Because of the signAheadM check, a segment replaces
            // the chosen sign only when its midpoint is strictly nearer.
            for (seg in candidates.segments) {
                if (seg.isSchoolZone || seg.isFallback) continue
                if (seg.points.size < 2) continue
                if (seg.speedKmh > dropLimit - 20) continue
                val midIdx = seg.points.size / 2
                val midPt = seg.points[midIdx]
                val alongMeters: Double
                val projection: RouteProjection?
                if (forwardRoute.isNotEmpty()) {
                    projection = projectOntoForwardRoute(forwardRoute, midPt.first, midPt.second, ROUTE_LOOKAHEAD_CROSS_TRACK_M)
                    alongMeters = projection?.alongMeters ?: continue
                } else {
                    projection = null
                    alongMeters = aheadDistanceMeters(lat, lon, hdg!!, cosLat, midPt.first, midPt.second, FREE_DRIVE_LOOKAHEAD_CROSS_TRACK_M) ?: continue
                }
                if (alongMeters !in 400.0..2200.0 || alongMeters >= signAheadM) continue
                val routeBearing = projection?.routeBearingDeg ?: hdg ?: continue
                val aheadLimit = if (forwardRoute.isNotEmpty()) ROUTE_LOOKAHEAD_MAX_ANGLE_DEG else FREE_DRIVE_LOOKAHEAD_MAX_ANGLE_DEG
                val first = seg.points.first()
                val last = seg.points.last()
                // The segment's overall direction runs from its first to its last point, ignoring
                // its interior shape. Segments under 1 cm long (squared length below 1e-4 m²) have
                // no usable bearing and are skipped.
                val segDx = (last.second - first.second) * METERS_PER_DEG_LAT * cosLat
                val segDy = (last.first - first.first) * METERS_PER_DEG_LAT
                if (segDx * segDx + segDy * segDy < 1e-4) continue
                val segmentBearing = (Math.toDegrees(atan2(segDx, segDy)) + 360) % 360
                // Two-way segments accept travel in either direction, so the smaller of the
                // differences to the bearing and to its reverse is used.
                val bearingOk = if (seg.isOneWay) {
                    angularDiffDeg(routeBearing, segmentBearing) <= aheadLimit
                } else {
                    min(
                        angularDiffDeg(routeBearing, segmentBearing),
                        angularDiffDeg(routeBearing, (segmentBearing + 180) % 360),
                    ) <= aheadLimit
                }
                if (!bearingOk) continue
                signAheadM = alongMeters
                signKmh = seg.speedKmh
                signId = seg.id
            }
        }

        // dropDistanceM is filled only when some sign or segment was chosen, truncated to whole
        // metres.
        return SpeedLookaheadAlert(
            advisorySpeedKmh = advisoryKmh,
            upcomingSpeedDropKmh = signKmh,
            upcomingSpeedDropMeters = if (signId == null) null else signAheadM.toInt(),
            advisoryId = advisoryId,
            upcomingSpeedDropId = signId,
        )
    }

    /**
     * Builds route segments from [startIdx] up to [maxMeters], with along-track distances measured
     * from the user's projection onto the first segment (so that point has along distance 0).
     */
    private fun extractForwardRouteSegments(
        userLat: Double,
        userLon: Double,
        routeCoords: List<Pair<Double, Double>>,
        startIdx: Int,
        maxMeters: Double,
    ): List<ForwardRouteSegment> {
        // Along-track distance starts negative on the first kept segment so that the user's foot
        // point is zero. Example: a 100 m first segment with the user projecting at t = 0.3 starts
        // at −30 m, and the next segment starts at 70 m. startIdx is clamped so at least one
        // segment exists. Segments shorter than 0.5 m are dropped, and building stops once the
        // running distance reaches maxMeters.
        if (routeCoords.size < 2) return emptyList()
        val beginIdx = startIdx.coerceIn(0, routeCoords.lastIndex - 1)
        val segments = ArrayList<ForwardRouteSegment>(32)
        var alongMeters = 0.0

        for (i in beginIdx until routeCoords.lastIndex) {
            val a = routeCoords[i]
            val b = routeCoords[i + 1]
            val latMid = (a.first + b.first) * 0.5
            val cosLat = cos(Math.toRadians(latMid)).coerceAtLeast(0.2)
            val eastM = (b.second - a.second) * METERS_PER_DEG_LAT * cosLat
            val northM = (b.first - a.first) * METERS_PER_DEG_LAT
            val lengthM = sqrt(eastM * eastM + northM * northM)
            if (lengthM < 0.5) continue
            val bearingDeg = (Math.toDegrees(atan2(eastM, northM)) + 360) % 360

            if (i == beginIdx) {
                val px = (userLon - a.second) * METERS_PER_DEG_LAT * cosLat
                val py = (userLat - a.first) * METERS_PER_DEG_LAT
                val t = (px * eastM + py * northM) / (lengthM * lengthM)
                val clamped = t.coerceIn(0.0, 1.0)
                alongMeters = -(clamped * lengthM)
            }

            val segment = ForwardRouteSegment(
                aLat = a.first,
                aLon = a.second,
                bLat = b.first,
                bLon = b.second,
                startAlongM = alongMeters,
                lengthM = lengthM,
                bearingDeg = bearingDeg,
            )
            segments.add(segment)
            alongMeters += lengthM
            if (alongMeters >= maxMeters) break
        }
        return segments
    }

    /**
     * Projects the target onto every forward segment in a local metre frame centred on the target.
     * Only foot points within maxCrossTrackM and strictly ahead of the user (along > 0) count, and
     * the one with the smallest cross-track wins. That winner supplies both the along distance and
     * the local route bearing.
     */
    private fun projectOntoForwardRoute(
        segments: List<ForwardRouteSegment>,
        targetLat: Double,
        targetLon: Double,
        maxCrossTrackM: Double,
    ): RouteProjection? {
        var best: RouteProjection? = null
        for (seg in segments) {
            val cosLat = cos(Math.toRadians((seg.aLat + seg.bLat) * 0.5)).coerceAtLeast(0.2)
            val ax = (seg.aLon - targetLon) * METERS_PER_DEG_LAT * cosLat
            val ay = (seg.aLat - targetLat) * METERS_PER_DEG_LAT
            val bx = (seg.bLon - targetLon) * METERS_PER_DEG_LAT * cosLat
            val by = (seg.bLat - targetLat) * METERS_PER_DEG_LAT
            val vx = bx - ax
            val vy = by - ay
            val len2 = vx * vx + vy * vy
            if (len2 < 1e-6) continue
            // The fraction t is clamped to the segment, so a target beyond an end measures to that
            // endpoint.
            val t = (-(ax * vx + ay * vy) / len2).coerceIn(0.0, 1.0)
            val projX = ax + t * vx
            val projY = ay + t * vy
            val crossTrack = sqrt(projX * projX + projY * projY)
            if (crossTrack > maxCrossTrackM) continue
            val alongMeters = seg.startAlongM + t * seg.lengthM
            if (alongMeters <= 0.0) continue
            if (best == null || crossTrack < best.crossTrackMeters) {
                best = RouteProjection(
                    alongMeters = alongMeters,
                    crossTrackMeters = crossTrack,
                    routeBearingDeg = seg.bearingDeg,
                )
            }
        }
        return best
    }

    /**
     * Splits the offset to the target into components along and across the heading. Example: a
     * target 100 m away at 20° off heading gives about 94 m forward and 34 m cross-track. That
     * passes both the 35 m look-ahead and 40 m advisory corridors. Targets within 1 m or behind
     * the user return null.
     */
    private fun aheadDistanceMeters(
        lat: Double,
        lon: Double,
        headingDeg: Double,
        cosLat: Double,
        targetLat: Double,
        targetLon: Double,
        maxCrossTrackM: Double,
    ): Double? {
        val dx = (targetLon - lon) * METERS_PER_DEG_LAT * cosLat
        val dy = (targetLat - lat) * METERS_PER_DEG_LAT
        val distM = sqrt(dx * dx + dy * dy)
        if (distM < 1.0) return null
        val bearingToSign = (Math.toDegrees(atan2(dx, dy)) + 360) % 360
        val angleFromHeading = Math.toRadians(angularDiffDeg(headingDeg, bearingToSign))
        val forward = distM * cos(angleFromHeading)
        if (forward <= 0.0) return null
        val crossTrack = distM * kotlin.math.abs(sin(angleFromHeading))
        if (crossTrack > maxCrossTrackM) return null
        return forward
    }

    /**
     * Chimes when enabled, the limit is positive and speed reaches limit + 5, outside the
     * cooldown. Example: at limit 60, 64.9 km/h is silent and 65 km/h chimes. A true result
     * records nowMs, so further chimes wait 25,000 ms.
     */
    private fun shouldTriggerOverspeedChime(
        currentSpeedKmh: Double,
        limitKmh: Int?,
        enabled: Boolean,
        nowMs: Long,
    ): Boolean {
        if (!enabled) return false
        val limit = limitKmh ?: return false
        if (limit <= 0) return false
        if (currentSpeedKmh < limit + OVERSPEED_MARGIN_KMH) return false
        if (nowMs - lastChimeEpochMs < OVERSPEED_CHIME_COOLDOWN_MS) return false
        lastChimeEpochMs = nowMs
        return true
    }

    /**
     * For each segment, keeps the nearest sub-segment whose direction fits the heading within 50°.
     * With no heading, direction is ignored. The segment's score is that distance plus a quarter
     * of its bearing difference, for example 10 m at 20° gives 15. The lowest score inside the
     * corridor wins, school-zone segments are never matched, and the heading passed to this method
     * is constant for the whole call.
     */
    private fun matchClosestAlignedSegment(
        lat: Double,
        lon: Double,
        headingDeg: Double?,
        segments: List<SpeedRoadSegment>,
    ): SpeedRoadSegment? {
        if (segments.isEmpty()) return null
        val cosLat = cos(Math.toRadians(lat)).coerceAtLeast(0.2)
        var best: SpeedRoadSegment? = null
        var bestScore = Double.MAX_VALUE

        for (seg in segments) {
            // Segments with fewer than two points have no sub-segment to measure.
            if (seg.isSchoolZone) continue
            if (seg.points.size < 2) continue

            var minDist = Double.MAX_VALUE
            var minBearingDiff = 0.0
            var i = 0
            while (i < seg.points.lastIndex) {
                val (aLat, aLon) = seg.points[i]
                val (bLat, bLon) = seg.points[i + 1]
                val ax = (aLon - lon) * METERS_PER_DEG_LAT * cosLat
                val ay = (aLat - lat) * METERS_PER_DEG_LAT
                val bx = (bLon - lon) * METERS_PER_DEG_LAT * cosLat
                val by = (bLat - lat) * METERS_PER_DEG_LAT
                val dx = bx - ax
                val dy = by - ay
                val len2 = dx * dx + dy * dy
                // Sub-segments with both ends within about 1 mm are skipped to avoid dividing by a
                // near-zero length.
                if (len2 < 1e-6) {
                    i++
                    continue
                }
                val t = (-(ax * dx + ay * dy) / len2).coerceIn(0.0, 1.0)
                val px = ax + t * dx
                val py = ay + t * dy
                val dist = sqrt(px * px + py * py)
                if (dist > corridorMaxMeters) {
                    i++
                    continue
                }
                val roadBearing = (Math.toDegrees(atan2(dx, dy)) + 360) % 360
                val bearingDiff = headingDeg?.let {
                    if (seg.isOneWay) {
                        angularDiffDeg(it, roadBearing)
                    } else {
                        min(
                            angularDiffDeg(it, roadBearing),
                            angularDiffDeg(it, (roadBearing + 180) % 360),
                        )
                    }
                } ?: 0.0

                // Only sub-segments aligned with the heading count towards the closest distance.
                if ((headingDeg == null || !(bearingDiff > MAX_HEADING_DIFF_DEG)) && dist < minDist) {
                    minDist = dist
                    minBearingDiff = bearingDiff
                }
                i++
            }

            // minDist is still MAX_VALUE when no aligned sub-segment fell inside the corridor, so
            // this also drops such segments.
            if (minDist > corridorMaxMeters) continue

            val score = minDist + minBearingDiff * 0.25
            if (score < bestScore) {
                bestScore = score
                best = seg
            }
        }

        return best
    }

    /**
     * Matches the closest point speed sign near the fix, skipping unsigned, school-zone and
     * G9- caution signs.
     */
    private fun matchClosestAlignedSign(
        lat: Double,
        lon: Double,
        headingDeg: Double?,
        speedKmh: Double,
        signs: List<SpeedSignPoint>,
    ): SpeedSignPoint? {
        if (signs.isEmpty()) return null
        val cosLat = cos(Math.toRadians(lat)).coerceAtLeast(0.2)
        var best: SpeedSignPoint? = null
        var bestScore = Double.MAX_VALUE

        for (sgn in signs) {
            if (sgn.isUnsigned || sgn.isSchoolZone) continue
            val isCaution = sgn.signCode.startsWith("G9-", ignoreCase = true)
            if (isCaution) continue

            // The offset runs from the sign to the fix. In the along value below, positive
            // therefore means the sign lies behind the fix.
            val dx = (lon - sgn.lon) * METERS_PER_DEG_LAT * cosLat
            val dy = (lat - sgn.lat) * METERS_PER_DEG_LAT
            val dist = sqrt(dx * dx + dy * dy)
            if (dist > corridorMaxMeters) continue

            val signBearing = sgn.bearingDeg
            if (headingDeg != null) {
                if (signBearing != null &&
                    angularDiffDeg(headingDeg, signBearing) > MAX_HEADING_DIFF_DEG
                ) {
                    continue
                }
                val angle = Math.toRadians(headingDeg)
                val along = dx * sin(angle) + dy * cos(angle)
                val crossTrack = kotlin.math.abs(dx * cos(angle) - dy * sin(angle))
                // Keep only signs within a narrow corridor along the heading.
                if (along < -25.0 || along > corridorMaxMeters || crossTrack > 30.0) {
                    continue
                }
                // A sign with no bearing gets a flat penalty of 5. Example score: along 20 m,
                // cross-track 5 m and a 10° bearing gap give 8 + 5 + 2 = 15.
                val bearingPenalty = if (signBearing != null) {
                    angularDiffDeg(headingDeg, signBearing) * 0.2
                } else {
                    5.0
                }
                val score = abs(along) * 0.4 + crossTrack + bearingPenalty
                if (score < bestScore) {
                    bestScore = score
                    best = sgn
                }
            } else if (speedKmh < 4.0 && dist <= 28.0) {
                if (dist < bestScore) {
                    bestScore = dist
                    best = sgn
                }
            }
        }

        return best
    }

    companion object {
        /**
         * An overspeed chime can sound at most once per this interval, and only at this margin or
         * more above the limit.
         */
        const val OVERSPEED_CHIME_COOLDOWN_MS = 25_000L
        const val OVERSPEED_MARGIN_KMH = 5.0
        /**
         * Held limits at or below this value expire after the short town distance; higher ones
         * expire after the highway distance.
         */
        const val TOWN_SPEED_THRESHOLD_KMH = 80
        /** Lateral corridor used for segment and sign matching. */
        const val CORRIDOR_MAX_METERS = 75.0
        /**
         * Largest heading difference accepted when matching segments and signs under the current
         * fix.
         */
        const val MAX_HEADING_DIFF_DEG = 50.0
        /** Default travel without a match before a town limit clears. */
        const val TOWN_ZONE_EXPIRY_METERS = 280.0
        /** Travel without a match before any active limit clears. */
        const val HIGHWAY_ZONE_EXPIRY_METERS = 15_000.0

        /**
         * Used for both axes. Longitude degrees are scaled by the clamped cosine of latitude,
         * giving a flat-earth approximation suited to short distances.
         */
        private const val METERS_PER_DEG_LAT = 111_132.0
        /**
         * Corridor widths and angle limits for look-ahead. FREE_DRIVE values apply when projecting
         * along the heading, ROUTE values when projecting onto route geometry.
         */
        const val FREE_DRIVE_LOOKAHEAD_CROSS_TRACK_M = 35.0
        const val FREE_DRIVE_LOOKAHEAD_MAX_ANGLE_DEG = 28.0
        const val FREE_DRIVE_ADVISORY_CROSS_TRACK_M = 40.0
        const val ROUTE_LOOKAHEAD_CROSS_TRACK_M = 25.0
        const val ROUTE_ADVISORY_CROSS_TRACK_M = 30.0
        const val ROUTE_LOOKAHEAD_MAX_ANGLE_DEG = 30.0

        /** Grid cell id: floor((lat + 90) * 20) * 10000 + floor((lon + 180) * 20). */
        fun computeGridCell(lat: Double, lon: Double): Int {
            // Cells are 0.05° on each side. Example: lat 10.0 and lon 20.0 give 2000 * 10000 +
            // 4000 = 20004000.
            val gridLat = floor((lat + 90.0) * 20.0).toInt()
            val gridLon = floor((lon + 180.0) * 20.0).toInt()
            return gridLat * 10000 + gridLon
        }

        /**
         * Fast planar distance for short spans. It uses the mean latitude's cosine, clamped at
         * 0.2.
         */
        fun equirectangularMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val meanLat = Math.toRadians((lat1 + lat2) * 0.5)
            val cosLat = cos(meanLat).coerceAtLeast(0.2)
            val dx = (lon2 - lon1) * METERS_PER_DEG_LAT * cosLat
            val dy = (lat2 - lat1) * METERS_PER_DEG_LAT
            return sqrt(dx * dx + dy * dy)
        }

        /**
         * Smallest angle between two bearings, in 0 to 180. Example: 350 and 10 give |340| = 340,
         * which folds to 20, and the reverse order gives the same result.
         */
        fun angularDiffDeg(a: Double, b: Double): Double {
            val d = abs((a - b) % 360)
            return if (d > 180) 360 - d else d
        }

        /**
         * Decode Google encoded polyline into WGS84 (lat, lng) pairs.
         */
        fun decodeGooglePolyline(encoded: String): List<Pair<Double, Double>> {
            // Each value is a run of characters whose code minus 63 carries 5 data bits, with bit
            // 0x20 marking that more follow. The low bit of the assembled number selects a
            // negative value through bit inversion. Values are deltas, alternating latitude and
            // longitude, summed and divided by 1e5. The inner loops stop at the end of the string,
            // so a truncated final value is still summed and emitted.
            if (encoded.isEmpty()) return emptyList()
            val coords = ArrayList<Pair<Double, Double>>(max(2, encoded.length / 4))
            var index = 0
            var lat = 0
            var lng = 0
            val len = encoded.length
            while (index < len) {
                var shift = 0
                var result = 0
                do {
                    if (index >= len) break
                    val b = encoded[index++].code - 63
                    result = result or ((b and 0x1F) shl shift)
                    shift += 5
                } while (b >= 0x20)
                val dLat = if ((result and 1) != 0) (result shr 1).inv() else result shr 1
                lat += dLat

                shift = 0
                result = 0
                do {
                    if (index >= len) break
                    val b = encoded[index++].code - 63
                    result = result or ((b and 0x1F) shl shift)
                    shift += 5
                } while (b >= 0x20)
                val dLng = if ((result and 1) != 0) (result shr 1).inv() else result shr 1
                lng += dLng

                coords.add(Pair(lat / 1E5, lng / 1E5))
            }
            return coords
        }
    }

    /**
     * One straight piece of the forward route. startAlongM is the along-track distance at point a,
     * measured from the user's foot point. The piece also stores its planar length and compass
     * bearing from a to b.
     */
    private data class ForwardRouteSegment(
        val aLat: Double,
        val aLon: Double,
        val bLat: Double,
        val bLon: Double,
        val startAlongM: Double,
        val lengthM: Double,
        val bearingDeg: Double,
    )

    /**
     * Best foot point of a target on the forward route: its distance ahead, its offset from the
     * route, and the bearing of the segment it fell on.
     */
    private data class RouteProjection(
        val alongMeters: Double,
        val crossTrackMeters: Double,
        val routeBearingDeg: Double,
    )
}

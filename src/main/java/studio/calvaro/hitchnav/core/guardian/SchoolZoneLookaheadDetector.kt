/*
 * Finds active school zones for a driver, either 500–750 m ahead or right where the driver is,
 * using sign pins, zone segments and raw markers. findUpcomingActiveSchoolZone works out how far
 * ahead each candidate lies. When the route has two or more points it measures along route
 * samples; otherwise it measures along the heading. It then hands each candidate to
 * considerCandidate, which filters it and adds an alert to a shared list, and the nearest alert in
 * that list wins. findCurrentActiveSchoolZone checks segments first and looks at sign pins only
 * when no segment qualifies. All geometry uses a local flat metre frame in which longitude is
 * scaled by the cosine of the latitude.
 */
package studio.calvaro.hitchnav.core.guardian

import java.time.ZonedDateTime
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Detects an active school zone 500–750 m ahead of the driver's current position.
 *
 * Strategy:
 *  - If [routeCoords] has at least two points → walk the polyline forward from the driver's
 *    segment and match candidates within [ROUTE_POI_PROXIMITY_METERS] of the sampled route.
 *  - Otherwise (pre-route guardian zone) → heading-based look-ahead:
 *    a candidate is "ahead" when the vector from driver to candidate is within 90°
 *    of the heading bearing. Signs and segments use a cross-track half-width of
 *    [FREE_DRIVE_CROSS_TRACK_METERS]; raw markers use [ROUTE_POI_PROXIMITY_METERS].
 *
 * All distance computation is equirectangular (metre-space).
 *
 * All logic is pure (no Android deps).
 */
object SchoolZoneLookaheadDetector {

  /** Minimum ahead-distance for a zone to be surfaced. */
  const val MIN_LOOKAHEAD_METERS = 500.0

  /** Maximum ahead-distance for a zone to be surfaced. */
  const val MAX_LOOKAHEAD_METERS = 750.0

  /** Cross-track tolerance for matching candidates against the sampled route. */
  const val ROUTE_POI_PROXIMITY_METERS = 45.0

  /** Cross-track tolerance for heading-based look-ahead when no route is active. */
  private const val FREE_DRIVE_CROSS_TRACK_METERS = 95.0

  /** Maximum radial and along-track distance for a sign pin to count as "inside" its zone. */
  private const val INSIDE_SCHOOL_SIGN_LENGTH_M = 220.0

  /** Lateral half-width of the corridor for being inside a school zone. */
  private const val INSIDE_SCHOOL_ZONE_CORRIDOR_M = 35.0

  /** Maximum heading difference to the zone direction for being inside a school zone. */
  private const val INSIDE_SCHOOL_ZONE_MAX_ANGLE_DEG = 45.0

  /** Walk-up resolution: sample the route every this many metres. */
  private const val ROUTE_WALK_STEP_METERS = 30.0

  /**
   * Used as metres per degree of latitude; multiplied by cosLat, the same factor converts
   * longitude degrees to metres in every local frame here.
   */
  private const val METERS_PER_DEG_LAT = 111_132.0

  /**
   * A point on the walked route and its distance from the start vertex of the driver's segment,
   * not from the driver's exact position.
   */
  private data class RouteSample(val lat: Double, val lon: Double, val distFromStartM: Double)

  /**
   * Returns the nearest upcoming active school zone 500–750 m ahead, or null.
   *
   * @param lat Driver latitude.
   * @param lon Driver longitude.
   * @param headingDeg Current heading bearing (0 = north). Pass null when unknown (fails gracefully).
   * @param routeCoords Active navigation route coords; empty for pre-route / guardian zone.
   * @param startSegmentIndex Index into [routeCoords] of the segment the driver is on.
   * @param candidates Pre-filtered [SpeedZoneCandidates].
   * @param extraMarkers Raw school markers (id-prefixed "sz-m:...").
   * @param zonedDateTime Current zoned time for active window check.
   * @param announcedZoneKeys Keys already announced in the current drive session (dedup).
   */
  fun findUpcomingActiveSchoolZone(
    lat: Double,
    lon: Double,
    headingDeg: Double?,
    routeCoords: List<Pair<Double, Double>> = emptyList(),
    startSegmentIndex: Int = 0,
    candidates: SpeedZoneCandidates = SpeedZoneCandidates.EMPTY,
    extraMarkers: List<SchoolZoneMetadataMarker> = emptyList(),
    zonedDateTime: ZonedDateTime = ZonedDateTime.now(),
    announcedZoneKeys: Set<String> = emptySet(),
  ): ActiveSchoolZoneAlert? {
    /**
     * Non-finite coordinates and the exact (0, 0) pair are treated as having no position fix, so
     * no alert is produced.
     */
    if (!lat.isFinite() || !lon.isFinite() || (lat == 0.0 && lon == 0.0)) return null
    /**
     * Shared accumulator that considerCandidate appends to; the nearest entry is picked at the
     * end.
     */
    val results = mutableListOf<ActiveSchoolZoneAlert>()

    if (routeCoords.size >= 2) {
      // Samples reach 100 m past the 750 m window, about 850 m, so candidates near the far edge
      // can still be matched.
      val driverOffset = driverOffsetAlongStartEdge(routeCoords, startSegmentIndex, lat, lon)
      val routeSamples = extractForwardRouteSamples(routeCoords, startSegmentIndex, MAX_LOOKAHEAD_METERS + 100 + driverOffset)
      candidates.signs.forEach { pt ->
        if (!pt.isSchoolZone) return@forEach
        // Returns the along-route distance of the closest sample within 45 m, or null when no
        // sample is that close.
        val d = routeDistanceToPoint(routeSamples, pt.lat, pt.lon, ROUTE_POI_PROXIMITY_METERS)
        // Keys are prefixed by source kind, so a sign and a segment that share an id stay separate
        // in dedup.
        if (d != null) considerCandidate(announcedZoneKeys, zonedDateTime, results, "sz-sign:${pt.id}", pt.lat, pt.lon, pt.speedKmh, null, pt.roadName, d - driverOffset)
      }
      candidates.segments.forEach { seg ->
        if (!seg.isSchoolZone || seg.points.isEmpty()) return@forEach
        // A segment is represented by its middle point, index size / 2. With 5 points this is
        // index 2, and with 4 points it is also index 2.
        val midPt = seg.points[seg.points.size / 2]
        val d = routeDistanceToPoint(routeSamples, midPt.first, midPt.second, ROUTE_POI_PROXIMITY_METERS)
        if (d != null) considerCandidate(announcedZoneKeys, zonedDateTime, results, "sz-seg:${seg.id}", midPt.first, midPt.second, seg.speedKmh, null, "", d - driverOffset)
      }
      extraMarkers.forEach { m ->
        if (!isSchoolMarkerTag(m)) return@forEach
        val d = routeDistanceToPoint(routeSamples, m.lat, m.lon, ROUTE_POI_PROXIMITY_METERS)
        if (d != null) considerCandidate(announcedZoneKeys, zonedDateTime, results, "sz-m:${m.id}", m.lat, m.lon, null, m.conditionalSpeed, m.name, d - driverOffset)
      }
    } else {
      // No route — look-ahead using heading bearing.
      if (headingDeg == null || !headingDeg.isFinite()) return null
      // Clamped at 0.2, which is reached near 78.5° latitude, so east–west metre scaling never
      // collapses towards zero near the poles.
      val cosLat = cos(Math.toRadians(lat)).coerceAtLeast(0.2)
      candidates.signs.forEach { pt ->
        if (!pt.isSchoolZone) return@forEach
        // Signs and segments get the wider 95 m corridor here, while raw markers below use the
        // tighter 45 m.
        val d = aheadDistanceMeters(lat, lon, headingDeg, cosLat, pt.lat, pt.lon, FREE_DRIVE_CROSS_TRACK_METERS)
        if (d != null) considerCandidate(announcedZoneKeys, zonedDateTime, results, "sz-sign:${pt.id}", pt.lat, pt.lon, pt.speedKmh, null, pt.roadName, d)
      }
      candidates.segments.forEach { seg ->
        if (!seg.isSchoolZone || seg.points.isEmpty()) return@forEach
        val midPt = seg.points[seg.points.size / 2]
        val d = aheadDistanceMeters(lat, lon, headingDeg, cosLat, midPt.first, midPt.second, FREE_DRIVE_CROSS_TRACK_METERS)
        if (d != null) considerCandidate(announcedZoneKeys, zonedDateTime, results, "sz-seg:${seg.id}", midPt.first, midPt.second, seg.speedKmh, null, "", d)
      }
      extraMarkers.forEach { m ->
        if (!isSchoolMarkerTag(m)) return@forEach
        val d = aheadDistanceMeters(lat, lon, headingDeg, cosLat, m.lat, m.lon, ROUTE_POI_PROXIMITY_METERS)
        if (d != null) considerCandidate(announcedZoneKeys, zonedDateTime, results, "sz-m:${m.id}", m.lat, m.lon, null, m.conditionalSpeed, m.name, d)
      }
    }

    /**
     * When several candidates qualify, the smallest truncated distance wins; if none qualify, the
     * result is null.
     */
    return results.minByOrNull { it.distanceMeters }
  }

  // ── Candidate validation ──────────────────────────────────────────────────

  private fun considerCandidate(
    announcedKeys: Set<String>,
    zonedDateTime: ZonedDateTime,
    results: MutableList<ActiveSchoolZoneAlert>,
    key: String,
    lat: Double,
    lon: Double,
    speedKmh: Int?,
    conditionalSpeed: String?,
    roadName: String,
    distanceM: Double,
  ) {
    // Candidates already announced this session are dropped before any schedule work is done.
    if (key in announcedKeys) return
    // The window is inclusive at both ends, so 500.0 and 750.0 both pass and 499.9 does not.
    if (distanceM !in MIN_LOOKAHEAD_METERS..MAX_LOOKAHEAD_METERS) return
    // Checked after the cheap key and distance filters because it depends on position, time,
    // conditional speed and the signed limit.
    val eval = SchoolZoneSchedule.evaluateActive(lat, lon, zonedDateTime, conditionalSpeed, speedKmh)
    if (!eval.isActive) return
    // A blank road name produces a schedule line with no road prefix.
    val roadDisplay = roadName.trim()
    val scheduleLine = buildString {
      if (roadDisplay.isNotEmpty()) append("$roadDisplay · ")
      append(eval.jurisdiction.scheduleSummary)
    }
    // Without a verified signed limit, the text asks the driver to check the sign instead of
    // stating km/h.
    val headline = if (eval.hasVerifiedSignedLimit) "Active School Zone Ahead — ${eval.limitKmh} km/h" else "School Zone Ahead — CHECK SIGN"
    val announcement = if (eval.hasVerifiedSignedLimit) {
      "Active school zone in ${distanceM.toInt()} metres. ${eval.limitKmh} kilometre per hour limit."
    } else {
      "Active school zone ahead. Check the posted school zone sign."
    }
    // distanceMeters is truncated by toInt, so 612.9 m is stored as 612.
    results.add(
      ActiveSchoolZoneAlert(
        id = key,
        jurisdiction = eval.jurisdiction,
        limitKmh = eval.limitKmh,
        distanceMeters = distanceM.toInt(),
        roadOrSchoolName = roadDisplay,
        headline = headline,
        detail = scheduleLine,
        spokenMessage = announcement,
        hasVerifiedSignedLimit = eval.hasVerifiedSignedLimit,
      ),
    )
  }

  // ── Current-segment school zone detection ────────────────────────────────

  /**
   * Detects whether the driver is currently inside a school zone and the zone is active.
   *
   * Unlike [findUpcomingActiveSchoolZone] (look-ahead 500–750 m), this checks the ±35 m
   * cross-track corridor of school-zone segments first, then falls back to school-zone
   * sign pins near the driver.
   */
  fun findCurrentActiveSchoolZone(
    lat: Double,
    lon: Double,
    headingDeg: Double?,
    candidates: SpeedZoneCandidates = SpeedZoneCandidates.EMPTY,
    zonedDateTime: ZonedDateTime = ZonedDateTime.now(),
  ): ActiveSchoolZoneAlert? {
    // The same no-fix guard as the look-ahead method.
    if (!lat.isFinite() || !lon.isFinite() || (lat == 0.0 && lon == 0.0)) return null
    // The same 0.2 floor on longitude scaling as in the look-ahead method.
    val cosLat = cos(Math.toRadians(lat)).coerceAtLeast(0.2)
    // A non-finite heading is treated as unknown, which turns off every direction check below.
    val headingRad = headingDeg?.let { if (it.isFinite()) it else null }

    // 1. Check all school segments — closest active qualifying zone wins.
    var segResult: ActiveSchoolZoneAlert? = null
    // The best cross-track distance so far; a later segment replaces the current result only if it
    // is strictly closer.
    var segBestDist = Double.MAX_VALUE
    candidates.segments.forEach { seg ->
      if (!seg.isSchoolZone || seg.points.size < 2) return@forEach
      // The smallest driver-to-edge distance over the edges that pass the corridor and heading
      // checks; it stays at MAX_VALUE if none pass.
      var minCrossTrack = Double.MAX_VALUE
      for (i in 0 until seg.points.size - 1) {
        val (aLat, aLon) = seg.points[i]
        val (bLat, bLon) = seg.points[i + 1]
        // Both edge endpoints are expressed relative to the driver, so the driver sits at the
        // origin (0, 0).
        val ax = (aLon - lon) * METERS_PER_DEG_LAT * cosLat
        val ay = (aLat - lat) * METERS_PER_DEG_LAT
        val bx = (bLon - lon) * METERS_PER_DEG_LAT * cosLat
        val by = (bLat - lat) * METERS_PER_DEG_LAT
        val dx = bx - ax
        val dy = by - ay
        val lenSq = dx * dx + dy * dy
        // Edges shorter than about 1 mm are skipped, which avoids dividing by zero when
        // projecting.
        if (lenSq < 1e-6) continue
        // t is the driver's projection onto the edge. Clamping it to [0, 1] picks the nearest
        // endpoint when the projection falls outside the edge.
        val t = (-(ax * dx + ay * dy) / lenSq).coerceIn(0.0, 1.0)
        val px = ax + t * dx
        val py = ay + t * dy
        val dist = sqrt(px * px + py * py)
        // A lateral distance over 35 m disqualifies this edge only; later edges of the same
        // segment are still checked.
        if (dist > INSIDE_SCHOOL_ZONE_CORRIDOR_M) continue
        if (headingRad != null) {
          // Arguments are (east, north), giving a compass bearing: an edge pointing north gives 0°
          // and one pointing east gives 90°.
          val segBearing = (Math.toDegrees(atan2(dx, dy)) + 360.0) % 360.0
          val isOneWaySegment = seg.isOneWay
          // A one-way segment must match its drawn direction. A two-way segment also accepts the
          // reverse bearing, so for an edge bearing of 90°, headings near 90° or 270° both pass.
          val angDiff = if (isOneWaySegment) {
            SpeedLimitZoneMatcher.angularDiffDeg(headingRad, segBearing)
          } else {
            // Two-way road: accept either travel direction.
            minOf(
              SpeedLimitZoneMatcher.angularDiffDeg(headingRad, segBearing),
              SpeedLimitZoneMatcher.angularDiffDeg(headingRad, (segBearing + 180.0) % 360.0),
            )
          }
          // Edges whose direction differs from the heading by more than 45° are ignored, which
          // avoids matching parallel or crossing roads.
          if (angDiff > INSIDE_SCHOOL_ZONE_MAX_ANGLE_DEG) continue
        }
        if (dist < minCrossTrack) minCrossTrack = dist
      }
      // Reached when no edge qualified, so minCrossTrack is still MAX_VALUE.
      if (minCrossTrack > INSIDE_SCHOOL_ZONE_CORRIDOR_M) return@forEach
      // On a tie the earlier segment is kept, and the schedule is never evaluated for segments
      // that cannot win.
      if (minCrossTrack >= segBestDist) return@forEach
      // The schedule is evaluated at the segment's middle point, not at the driver's position.
      val midPt = seg.points[seg.points.size / 2]
      val eval = SchoolZoneSchedule.evaluateActive(midPt.first, midPt.second, zonedDateTime, null, seg.speedKmh)
      if (!eval.isActive) return@forEach
      // The best distance is updated only for active zones, so an inactive closer segment does not
      // hide an active farther one.
      segBestDist = minCrossTrack
      segResult = ActiveSchoolZoneAlert(
        id = "sz-active-seg:${seg.id}",
        jurisdiction = eval.jurisdiction,
        limitKmh = eval.limitKmh,
        distanceMeters = 0,
        roadOrSchoolName = "",
        headline = if (eval.hasVerifiedSignedLimit) "Active School Zone — ${eval.limitKmh} km/h" else "Active School Zone — CHECK SIGN",
        detail = eval.jurisdiction.scheduleSummary,
        spokenMessage = if (eval.hasVerifiedSignedLimit) {
          "Active school zone, ${eval.limitKmh} kilometre per hour limit."
        } else {
          "Active school zone. Check the posted school zone sign."
        },
        hasVerifiedSignedLimit = eval.hasVerifiedSignedLimit,
      )
    }
    // Sign pins are never considered once an active segment has been found.
    if (segResult != null) return segResult

    // 2. Check all sign pins — closest active qualifying zone wins.
    //    With a bearing (the pin's own, else the driver's heading) the driver must lie
    //    in a corridor along it: projection in [-25 m, INSIDE_SCHOOL_SIGN_LENGTH_M] and
    //    lateral offset ≤ INSIDE_SCHOOL_ZONE_CORRIDOR_M; a pin bearing must also match the
    //    heading within INSIDE_SCHOOL_ZONE_MAX_ANGLE_DEG. Without a bearing the radial
    //    distance must be within INSIDE_SCHOOL_ZONE_CORRIDOR_M.
    var signResult: ActiveSchoolZoneAlert? = null
    var signBestDist = Double.MAX_VALUE
    candidates.signs.forEach signLoop@{ pt ->
      if (!pt.isSchoolZone) return@signLoop
      // Unlike the segment pass, this vector points from the pin to the driver.
      val ax = (lon - pt.lon) * METERS_PER_DEG_LAT * cosLat
      val ay = (lat - pt.lat) * METERS_PER_DEG_LAT
      val dist = sqrt(ax * ax + ay * ay)
      // Radial prefilter: a pin farther than 220 m can never pass the corridor test.
      if (dist > INSIDE_SCHOOL_SIGN_LENGTH_M) return@signLoop
      // The pin's own bearing is preferred; the driver's heading is used only when the pin has
      // none.
      val effectiveBearing = pt.bearingDeg ?: headingRad
      // Within 1 m the direction from the pin is unreliable, so the raw distance is used as the
      // lateral offset, and it always passes the 35 m corridor.
      val lateral = if (effectiveBearing != null && dist > 1.0) {
        val pinBearing = pt.bearingDeg
        val pinToDriverBearing = (Math.toDegrees(atan2(ax, ay)) + 360.0) % 360.0
        val angleFromBearingRad =
          Math.toRadians(SpeedLimitZoneMatcher.angularDiffDeg(effectiveBearing, pinToDriverBearing))
        // Example: at dist 100 and 15° off the bearing, the projection is 96.6 m and the lateral
        // offset is 25.9 m, so the pin passes. At 30° off, the lateral offset is 50 m, so it
        // fails.
        val projection = cos(angleFromBearingRad) * dist
        // Allows the driver to be up to 25 m behind the pin and up to 220 m past it along the
        // bearing.
        if (projection < -25.0 || projection > INSIDE_SCHOOL_SIGN_LENGTH_M) return@signLoop
        // The direction check applies only when both a heading and a pin bearing are known.
        if (headingRad != null && pinBearing != null && SpeedLimitZoneMatcher.angularDiffDeg(headingRad, pinBearing) > INSIDE_SCHOOL_ZONE_MAX_ANGLE_DEG ) return@signLoop
        kotlin.math.abs(sin(angleFromBearingRad) * dist)
      } else {
        dist
      }
      if (lateral > INSIDE_SCHOOL_ZONE_CORRIDOR_M) return@signLoop
      // Signs are ranked by radial distance, and on a tie the earlier sign is kept.
      if (dist >= signBestDist) return@signLoop
      // Inactive pins are skipped without changing signBestDist, so a farther active pin can still
      // win.
      val eval = SchoolZoneSchedule.evaluateActive(pt.lat, pt.lon, zonedDateTime, null, pt.speedKmh)
      if (!eval.isActive) return@signLoop
      val roadDisplay = pt.roadName.trim()
      signBestDist = dist
      signResult = ActiveSchoolZoneAlert(
        id = "sz-active-sign:${pt.id}",
        jurisdiction = eval.jurisdiction,
        limitKmh = eval.limitKmh,
        distanceMeters = 0,
        roadOrSchoolName = roadDisplay,
        headline = if (eval.hasVerifiedSignedLimit) "Active School Zone — ${eval.limitKmh} km/h" else "Active School Zone — CHECK SIGN",
        detail = buildString {
          if (roadDisplay.isNotEmpty()) append("$roadDisplay · ")
          append(eval.jurisdiction.scheduleSummary)
        },
        spokenMessage = if (eval.hasVerifiedSignedLimit) {
          "Active school zone, ${eval.limitKmh} kilometre per hour limit."
        } else {
          "Active school zone. Check the posted school zone sign."
        },
        hasVerifiedSignedLimit = eval.hasVerifiedSignedLimit,
      )
    }
    // Null when no segment matched and no sign pin is both in its corridor and active.
    return signResult
  }

  // ── Geometry helpers ──────────────────────────────────────────────────────

  /** Distance from the start vertex of the driver's edge to the driver's projection onto it. */
  private fun driverOffsetAlongStartEdge(
    coords: List<Pair<Double, Double>>,
    startIdx: Int,
    lat: Double,
    lon: Double,
  ): Double {
    val start = startIdx.coerceIn(0, coords.lastIndex)
    if (start >= coords.lastIndex) return 0.0
    val (aLat, aLon) = coords[start]
    val (bLat, bLon) = coords[start + 1]
    val cosLat = cos(Math.toRadians(aLat)).coerceAtLeast(0.2)
    val dx = (bLon - aLon) * METERS_PER_DEG_LAT * cosLat
    val dy = (bLat - aLat) * METERS_PER_DEG_LAT
    val px = (lon - aLon) * METERS_PER_DEG_LAT * cosLat
    val py = (lat - aLat) * METERS_PER_DEG_LAT
    val lenSq = dx * dx + dy * dy
    if (lenSq < 1e-6) return 0.0
    val t = ((px * dx + py * dy) / lenSq).coerceIn(0.0, 1.0)
    return t * SpeedLimitZoneMatcher.equirectangularMeters(aLat, aLon, bLat, bLon)
  }

  private fun extractForwardRouteSamples(
    coords: List<Pair<Double, Double>>,
    startIdx: Int,
    maxMeters: Double,
  ): List<RouteSample> {
    // The start index is clamped into range, and the start vertex becomes sample 0 at distance 0.
    val start = startIdx.coerceIn(0, coords.lastIndex)
    val samples = ArrayList<RouteSample>(32)
    var distAccum = 0.0
    samples.add(RouteSample(coords[start].first, coords[start].second, 0.0))
    for (i in start + 1..coords.lastIndex) {
      val prev = coords[i - 1]
      val cur = coords[i]
      val segDist = SpeedLimitZoneMatcher.equirectangularMeters(prev.first, prev.second, cur.first, cur.second)
      // Long edges are split into equal steps of at most 30 m. For example, a 95 m edge gives
      // steps = 3, with samples at about 31.7, 63.3 and 95 m.
      if (segDist > ROUTE_WALK_STEP_METERS) {
        // Edges of 30 m or less add only their end point.
        val steps = (segDist / ROUTE_WALK_STEP_METERS).toInt().coerceAtLeast(1)
        for (j in 1..steps) {
          val f = j.toDouble() / steps
          samples.add(RouteSample(prev.first + (cur.first - prev.first) * f, prev.second + (cur.second - prev.second) * f, distAccum + f * segDist))
        }
      } else {
        samples.add(RouteSample(cur.first, cur.second, distAccum + segDist))
      }
      distAccum += segDist
      // The check happens after the whole edge is added, so the last samples can lie past
      // maxMeters.
      if (distAccum > maxMeters) break
    }
    return samples
  }

  private fun routeDistanceToPoint(
    samples: List<RouteSample>,
    targetLat: Double,
    targetLon: Double,
    maxCrossTrackM: Double,
  ): Double? {
    var bestCt = Double.MAX_VALUE
    var bestDist: Double? = null
    // Scans every sample; the match is the sample nearest the target, not the first one in range.
    for (s in samples) {
      val ct = SpeedLimitZoneMatcher.equirectangularMeters(s.lat, s.lon, targetLat, targetLon)
      // A point-to-sample distance is used as the cross-track measure. Ties keep the earlier,
      // nearer-along-route sample.
      if (ct <= maxCrossTrackM && ct < bestCt) {
        bestCt = ct
        bestDist = s.distFromStartM
      }
    }
    return bestDist
  }

  private fun aheadDistanceMeters(
    lat: Double,
    lon: Double,
    headingDeg: Double,
    cosLat: Double,
    targetLat: Double,
    targetLon: Double,
    maxCrossTrackM: Double,
  ): Double? {
    // Target offset from the driver in metres: x is east, y is north.
    val dx = (targetLon - lon) * METERS_PER_DEG_LAT * cosLat
    val dy = (targetLat - lat) * METERS_PER_DEG_LAT
    val dist = sqrt(dx * dx + dy * dy)
    // Targets within 1 m have no usable bearing and are rejected.
    if (dist < 1.0) return null
    // Compass bearing from the driver to the target, in the range 0–360°.
    val candidateBearing = (Math.toDegrees(atan2(dx, dy)) + 360) % 360
    // Wraps the difference into 0–180°. Example: heading 350° and bearing 10° give |((880 % 360) −
    // 180)| = 20°.
    val angDiff = kotlin.math.abs((headingDeg - candidateBearing + 540) % 360 - 180)
    val angRad = Math.toRadians(angDiff)
    val alongTrack = dist * cos(angRad)
    // Targets abeam or behind (90° or more off the heading) have no positive along-track distance
    // and are rejected.
    if (alongTrack <= 0) return null
    val perpTrack = dist * sin(angRad)
    // sin is non-negative for 0–180°, so this is the lateral offset from the heading line.
    if (kotlin.math.abs(perpTrack) > maxCrossTrackM) return null
    return alongTrack
  }

  /**
   * Walks [routeCoords] from [startSegmentIndex] accumulating [targetAheadMeters]
   * and returns a [Pair(lat, lon)] interpolated on the segment that crosses the
   * target distance. Returns null for an empty route, and the last point when the
   * route is shorter than [targetAheadMeters] from the start segment onwards.
   */
  fun pointAlongRouteAhead(
    routeCoords: List<Pair<Double, Double>>,
    startSegmentIndex: Int,
    targetAheadMeters: Double = 600.0,
  ): Pair<Double, Double>? {
    // A one-point route returns that point itself.
    if (routeCoords.isEmpty()) return null
    if (routeCoords.size == 1) return routeCoords[0]
    // The start is clamped to lastIndex − 1, so routeCoords[i + 1] always exists.
    val start = startSegmentIndex.coerceIn(0, routeCoords.lastIndex - 1)
    var accumulated = 0.0
    for (i in start until routeCoords.lastIndex) {
      val (aLat, aLon) = routeCoords[i]
      val (bLat, bLon) = routeCoords[i + 1]
      val segDist = SpeedLimitZoneMatcher.equirectangularMeters(aLat, aLon, bLat, bLon)
      // Edges of 1 m or less are never chosen for interpolation, but their length still counts
      // toward the total.
      if (accumulated + segDist >= targetAheadMeters && segDist > 1.0) {
        // Example: with edges of 400 m and 300 m and a target of 600 m, the second edge is chosen
        // and frac = 200/300 ≈ 0.667.
        val frac = ((targetAheadMeters - accumulated) / segDist).coerceIn(0.0, 1.0)
        return Pair(aLat + (bLat - aLat) * frac, aLon + (bLon - aLon) * frac)
      }
      accumulated += segDist
    }
    // Reached when the remaining route is shorter than the target, or when only edges of 1 m or
    // less crossed it.
    return routeCoords.last()
  }

  /**
   * Returns true when a raw marker passed as [extraMarkers] carries school-zone evidence:
   * a school POI, a school zone/traffic tag, or a school-like conditional speed.
   */
  fun isSchoolMarkerTag(marker: SchoolZoneMetadataMarker): Boolean {
    if (marker.isSchoolPoi) return true
    // Null tags become empty strings, which match none of the checks below.
    val tz = marker.zoneTrafficTag?.lowercase().orEmpty()
    val ftz = marker.schoolZoneTag?.lowercase().orEmpty()
    val cs = marker.conditionalSpeed?.lowercase().orEmpty()
    // All checks are substring matches on lowercased text. "mo-fr" catches weekday conditions, and
    // an "@" condition counts when it contains 40 or 25 anywhere.
    return tz.contains("school") ||
      ftz == "yes" || ftz.contains("school") ||
      cs.contains("school") ||
      cs.contains("mo-fr") ||
      (cs.contains("@") && (cs.contains("40") || cs.contains("25")))
  }
}

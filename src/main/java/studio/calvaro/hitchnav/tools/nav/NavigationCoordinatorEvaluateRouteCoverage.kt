/*
 * Builds a spoken and visual coverage briefing for a calculated route, off the main thread. It
 * picks which carriers to check, syncs truth data once for the route's bounding box, then samples
 * points along the route by distance. Each sample is scored by the coverage engine against the
 * carriers' truth cells. Runs of blackspot and patchy samples are added up as distances, and the
 * totals feed the grade inferred by `RouteCoverageBriefing`.
 */
package studio.calvaro.hitchnav.tools.nav

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import studio.calvaro.hitchnav.core.data.MobileCarrier
import studio.calvaro.hitchnav.tools.coverage.MobileCoverageEngine
import studio.calvaro.hitchnav.tools.coverage.PointCoverageTruth
import studio.calvaro.hitchnav.tools.coverage.PointTruthEval
import studio.calvaro.hitchnav.tools.coverage.TruthCellVerdict
import studio.calvaro.hitchnav.tools.trip.RouteCoverageBriefing
import studio.calvaro.hitchnav.tools.trip.RouteCoverageGrade

/**
 * Summarise offline coverage along a route, point-by-point, using the carrier
 * truth available at each sampled location.
 *
 * Returns null when the route is empty or the coverage engine cannot load —
 * the caller must treat coverage as UNKNOWN, never as clean.
 */
internal suspend fun NavigationCoordinator.evaluateRouteCoverageBody(
  route: CalculatedRoute,
  hasExternalAntennaOverride: Boolean?,
): RouteCoverageBriefing? = withContext(Dispatchers.Default) {
  val coords = route.coordinates
  if (coords.isEmpty()) return@withContext null

  // Counts as ready if the engine is already loaded or the optional loader reports success; a
  // thrown error or a missing loader both count as not ready.
  val engineReady = runCatching {
    MobileCoverageEngine.isLoaded() || (ensureCoverageLoadedFn?.invoke() ?: false)
  }.getOrDefault(false)
  if (!engineReady) return@withContext null

  val detected = detectedPhoneCarrier
  val primary = detected?.carrier
  // Carriers are picked in order: the detected phone carrier alone, then configured SIMs, then
  // fallback overlays, and finally every known carrier.
  val carriers: Set<MobileCarrier> = when {
    primary != null -> setOf(primary)
    configuredSimCarriers.isNotEmpty() -> configuredSimCarriers
    fallbackOverlayCarriers.isNotEmpty() -> fallbackOverlayCarriers
    else -> MobileCarrier.entries.toSet()
  }
  // A network is named only when a single carrier is known; several configured carriers fall back
  // to the generic phrase.
  val carrierSpoken = when {
    detected?.carrier != null -> detected.spokenLabel
    configuredSimCarriers.size == 1 -> "your ${configuredSimCarriers.first().displayName} network"
    fallbackOverlayCarriers.size == 1 -> "your ${fallbackOverlayCarriers.first().displayName} network"
    else -> "mobile coverage"
  }
  val carrierShort = detected?.carrier?.let { detected.shortLabel }
    ?: configuredSimCarriers.takeIf { it.size == 1 }?.first()?.displayName
    ?: fallbackOverlayCarriers.takeIf { it.size == 1 }?.first()?.displayName
    ?: "Mobile"
  // A null override defers to the coordinator's stored external-antenna flag.
  val hasExternal = hasExternalAntennaOverride ?: hasExternalAntennaFlag

  // Sync truth data for the whole route bounding box once; failures are ignored.
  runCatching {
    // `coords` is non-empty here, so `min()` and `max()` cannot fail on an empty list.
    val lats = coords.map { it.first }
    val lons = coords.map { it.second }
    val truthSyncFn = syncTruthRegionFn
    if (truthSyncFn != null) truthSyncFn(
      lats.min(), lats.max(), lons.min(), lons.max(),
      carriers.firstOrNull(), hasExternal,
    )
  }

  val dm = NavPolylineUtils.cumulativeMeters(coords)
  val totalM = dm.lastOrNull() ?: 0.0
  // Routes longer than 1 km get between 12 and 90 evenly spaced samples,
  // plus both endpoints.
  val samples = buildList {
    add(0)
    if (coords.size > 2 && totalM > 1000.0) {
      // For example, 50 km gives 25 steps of 2000 m, 10 km is raised to 12 steps of about 833 m,
      // and 300 km is capped at 90 steps of about 3333 m. At most one vertex is added per step
      // crossing, so sparse vertices can yield fewer samples.
      val stepEvery = totalM / (totalM / 2000.0).toInt().coerceIn(12, 90)
      var nextAt = stepEvery
      for (i in 1 until coords.lastIndex) {
        if (dm[i] >= nextAt) {
          add(i)
          nextAt += stepEvery
        }
      }
    }
    // A one-point route has `lastIndex` 0, so only index 0 is sampled.
    if (coords.lastIndex > 0) add(coords.lastIndex)
  }.distinct()

  var blackspots = 0
  var patchy = 0
  var spotStarts = 0
  var spotActive = false
  var worst = 0.0
  var blackspotTotal = 0.0
  var blackspotRun = 0.0
  var patchyRun = 0.0
  var firstSpotKm: Double? = null
  var firstPatchyKm: Double? = null
  var endBlackspot = false
  var claimed = false
  val lookupCell = lookupTruthCellFn

  for ((rank, i) in samples.withIndex()) {
    val pt = coords[i]
    val lat = pt.first
    val lon = pt.second
    // A failed evaluation skips the sample, but it still counts in `samples.size` for confidence
    // and grading.
    val ev: PointTruthEval = runCatching {
      MobileCoverageEngine.evaluatePointWithTruth(lat, lon, carriers, hasExternal) { c ->
        lookupCell?.invoke(c, hasExternal, lat, lon) ?: TruthCellVerdict.UNKNOWN
      }
    }.getOrNull() ?: continue
    if (ev.isVerifiedDropout) claimed = true

    val isBH = ev.coverage == PointCoverageTruth.BLACKSPOT
    val isPh = ev.coverage == PointCoverageTruth.PATCHY
    val atM = dm.getOrElse(i) { 0.0 }
    // Each sample represents the span between its neighbours (within route).
    val prevM = if (rank > 0) dm.getOrElse(samples[rank - 1]) { atM } else atM
    val nextM = if (rank < samples.lastIndex) dm.getOrElse(samples[rank + 1]) { atM } else atM
    // For samples at 0, 2000 and 4000 m, the middle one covers (4000−0)/2 = 2000 m and each end
    // covers 1000 m.
    val spanM = ((nextM - prevM) / 2.0).coerceAtLeast(0.0)

    // Set only when the final sample is actually evaluated.
    if (rank == samples.lastIndex) endBlackspot = isBH
    if (isBH) {
      blackspots++
      if (!spotActive) {
        spotStarts++
        if (firstSpotKm == null) firstSpotKm = atM / 1000.0
        spotActive = true
        blackspotRun = 0.0
      }
      blackspotTotal += spanM
      blackspotRun += spanM
      // `worst` keeps the longest run of consecutive blackspot samples in metres.
      if (blackspotRun > worst) worst = blackspotRun
    } else {
      if (isPh) {
        patchy++
        patchyRun += spanM
        if (firstPatchyKm == null) firstPatchyKm = atM / 1000.0
      }
      // Any non-blackspot sample, patchy included, ends the current blackspot run, so the next
      // blackspot starts a new spot.
      spotActive = false
      blackspotRun = 0.0
    }
  }

  val sampled = samples.size.coerceAtLeast(1)
  val confidence =
    ((sampled - blackspots - patchy).coerceAtLeast(0) + patchy * 0.5) / sampled
  val grade: RouteCoverageGrade = RouteCoverageBriefing.inferGrade(
    sampled, blackspots, patchy, spotStarts, worst / 1000.0, endBlackspot, claimed,
  )
  // A missing check or one that throws both count as not covered offline.
  val coveredOffline = runCatching { isRouteCoveredOfflineFn?.invoke(coords) }.getOrDefault(false) ?: false

  RouteCoverageBriefing(
    carrierLabel = carrierSpoken,
    shortCarrierName = carrierShort,
    totalSamples = samples.size,
    blackspotSamples = blackspots,
    blackspotStretchCount = spotStarts,
    estimatedBlackspotKm = blackspotTotal / 1000.0,
    firstBlackspotAtKm = firstSpotKm,
    isDestinationBlackspot = endBlackspot,
    hasOfflineMapForRoute = coveredOffline,
    patchySamples = patchy,
    estimatedPatchyKm = patchyRun / 1000.0,
    firstPatchyAtKm = firstPatchyKm,
    longestBlackspotKm = worst / 1000.0,
    coveredRatio = confidence,
    hasVerifiedDropouts = claimed,
    grade = grade,
  )
}

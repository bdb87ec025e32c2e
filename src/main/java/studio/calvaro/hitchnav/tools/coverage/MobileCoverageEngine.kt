/*
 * Classifies each selected mobile carrier at a coordinate into a signal tier by querying
 * CoverageRepository with its network group's profiles, then folds those tiers into a
 * multi-carrier verdict and a summary sentence. isPatchyAt reuses evaluateLocation at four nearby
 * probe points. evaluatePointWithTruth blends per-carrier truth verdicts with the model, falling
 * back to tiers and probes when a verdict is unknown. Whether an external antenna counts is
 * decided per carrier, by combining the caller's flag with the group's supportsExternalAntenna.
 * Coverage data is loaded through ensureLoaded; isPatchyAt and compactCoverageNote check isLoaded
 * first.
 */
package studio.calvaro.hitchnav.tools.coverage

import android.content.Context
import kotlin.math.cos
import studio.calvaro.hitchnav.core.data.MobileCarrier

/**
 * Mobile coverage evaluation across the selected carriers.
 *
 * - A carrier is connected when it has outdoor 4G coverage, or external-antenna-only coverage
 *   while an external antenna is in use and supported by the carrier's network group.
 * - A location is a total blackspot when none of the selected carriers is connected.
 */
object MobileCoverageEngine {

    /**
     * Used as a guard by isPatchyAt and compactCoverageNote; evaluateLocation and tierForCarrier
     * do not check it.
     */
    fun isLoaded(): Boolean = CoverageRepository.isReady()

    suspend fun ensureLoaded(context: Context): Boolean = CoverageRepository.ensureInitialized(context)

    /**
     * Connectivity tier rules:
     * - [SignalTier.OUTDOOR_4G] always “connected”.
     * - [SignalTier.EXTERNAL_ANTENNA_ONLY] only when [hasExternalAntenna] is true.
     * - [SignalTier.NO_SIGNAL] never connected.
     */
    fun isTierConnected(tier: SignalTier, hasExternalAntenna: Boolean): Boolean = when (tier) {
        SignalTier.OUTDOOR_4G -> true
        // Callers pass the antenna flag already ANDed with the carrier group's
        // supportsExternalAntenna, so true here means the antenna is both in use and usable on
        // that network.
        SignalTier.EXTERNAL_ANTENNA_ONLY -> hasExternalAntenna
        SignalTier.NO_SIGNAL -> false
    }

    /**
     * Outdoor coverage is checked first, so a point covered by both profiles reports OUTDOOR_4G,
     * and a group with no extProfile can never yield EXTERNAL_ANTENNA_ONLY.
     */
    fun tierForCarrier(lat: Double, lon: Double, carrier: MobileCarrier): SignalTier {
        val group = CoverageNetworkGroup.fromCarrier(carrier)
        if (CoverageRepository.hasCoverageBlocking(group.outdoorProfile, lat, lon)) {
            return SignalTier.OUTDOOR_4G
        }
        val ext = group.extProfile
        if (ext != null && CoverageRepository.hasCoverageBlocking(ext, lat, lon)) {
            return SignalTier.EXTERNAL_ANTENNA_ONLY
        }
        return SignalTier.NO_SIGNAL
    }

    /**
     * Builds per-carrier tiers, then splits the carriers into those usable under the current
     * antenna settings and those that would need an antenna they lack, and picks one summary
     * sentence.
     */
    fun evaluateLocation(
        lat: Double,
        lon: Double,
        carriers: Set<MobileCarrier> = MobileCarrier.entries.toSet(),
        hasExternalAntenna: Boolean = false,
    ): MultiCarrierCoverageResult {
        // With nothing selected, the point is reported as not a blackspot, whereas
        // evaluatePointWithTruth returns BLACKSPOT for an empty set.
        if (carriers.isEmpty()) {
            return MultiCarrierCoverageResult(
                perCarrier = emptyMap(),
                anyConnected = false,
                allConnected = false,
                isTotalBlackSpot = false,
                summaryText = "No mobile networks selected",
            )
        }

        // Iterating MobileCarrier.entries rather than the set keeps the map, and so every joined
        // name list, in enum declaration order.
        val perCarrier = MobileCarrier.entries
            .filter { it in carriers }
            .associateWith { tierForCarrier(lat, lon, it) }

        val connectedOnline = perCarrier.filter { (carrier, tier) ->
            val ext = hasExternalAntenna && CoverageNetworkGroup.fromCarrier(carrier).supportsExternalAntenna
            isTierConnected(tier, ext)
        }.keys
        // These are carriers whose only coverage is antenna-grade but for which the antenna
        // doesn't count, because it is off or their group doesn't support it; they feed the
        // blackspot summary.
        val connectedAntennaOnly = perCarrier.filter { (carrier, tier) ->
            val ext = hasExternalAntenna && CoverageNetworkGroup.fromCarrier(carrier).supportsExternalAntenna
            tier == SignalTier.EXTERNAL_ANTENNA_ONLY && !ext
        }.keys

        val anyConnected = connectedOnline.isNotEmpty()
        // Compared against perCarrier rather than the whole enum, so this means every selected
        // carrier is usable.
        val allConnected = connectedOnline.size == perCarrier.size
        // Blackspot: no tier that counts as usable for the current antenna settings.
        val isTotalBlackSpot = !anyConnected

        val summary = when {
            isTotalBlackSpot -> {
                val withoutAntenna = connectedAntennaOnly.toList()
                if (withoutAntenna.isNotEmpty()) {
                    "Blackspot on handset — external antenna needed (" +
                        withoutAntenna.joinToString(" / ") { it.displayName } + ")"
                } else {
                    "Mobile blackspot — no signal on selected networks"
                }
            }
            // Example: carrier A at OUTDOOR_4G and carrier B at EXTERNAL_ANTENNA_ONLY with a
            // supporting antenna gives allConnected but fails this check, so it falls through to
            // 'Signal with external antenna (A & B)'.
            allConnected && connectedOnline.all { perCarrier[it] == SignalTier.OUTDOOR_4G } ->
                "4G signal on " + connectedOnline.joinToString(" & ") { it.displayName }
            allConnected ->
                "Signal with external antenna (" + connectedOnline.joinToString(" & ") { it.displayName } + ")"
            else -> {
                // Example: A connected and B at NO_SIGNAL gives 'Signal on A (No B)'.
                val off = perCarrier.keys - connectedOnline
                "Signal on " + connectedOnline.joinToString(" & ") { it.displayName } +
                    " (No " + off.joinToString(" / ") { it.displayName } + ")"
            }
        }

        return MultiCarrierCoverageResult(
            perCarrier = perCarrier,
            anyConnected = anyConnected,
            allConnected = allConnected,
            isTotalBlackSpot = isTotalBlackSpot,
            summaryText = summary,
        )
    }

    /**
     * Reports patchy when any of four probes, north, south, east and west at probeRadiusKm, is a
     * total blackspot; the centre point itself is not evaluated here.
     */
    fun isPatchyAt(
        lat: Double,
        lon: Double,
        carriers: Set<MobileCarrier>,
        hasExternalAntenna: Boolean = false,
        probeRadiusKm: Double = 1.5,
    ): Boolean {
        if (carriers.isEmpty()) return false
        // Returns false rather than evaluating when coverage data isn't loaded or the coordinates
        // are NaN or infinite.
        if (!isLoaded()) return false
        if (!lat.isFinite() || !lon.isFinite()) return false

        // There are 111.32 km per degree of latitude, so 1.5 km gives about 0.01347 degrees.
        val latStep = probeRadiusKm / 111.32
        // Longitude degrees shrink with cos(latitude), so clamping at 0.2 caps the east-west step
        // at five times the latitude step near the poles. At 60° cos is 0.5, so 1.5 km becomes
        // about 0.02695 degrees.
        val cosLat = cos(Math.toRadians(lat)).coerceAtLeast(0.2)
        val lonStep = probeRadiusKm / (111.32 * cosLat)
        val probes = listOf(
            (lat + latStep) to lon,
            (lat - latStep) to lon,
            lat to (lon + lonStep),
            lat to (lon - lonStep),
        )

        return probes.any { (pLat, pLon) ->
            evaluateLocation(pLat, pLon, carriers, hasExternalAntenna).isTotalBlackSpot
        }
    }

    /**
     * Truth overlay: per-cell verdicts from the truth store combined with the coverage model.
     */
    fun evaluatePointWithTruth(
        context: Context?,
        lat: Double,
        lon: Double,
        carriers: Set<MobileCarrier>,
        hasExternalAntenna: Boolean = false,
    ): PointTruthEval {
        // Without a context, every carrier's verdict is UNKNOWN, so the result comes purely from
        // the coverage model and probes.
        return evaluatePointWithTruth(lat, lon, carriers, hasExternalAntenna) { carrier ->
            if (context != null) {
                CoverageTruthStore.lookupCell(context, carrier, hasExternalAntenna, lat, lon)
            } else {
                TruthCellVerdict.UNKNOWN
            }
        }
    }

    /**
     * Keeps the best outcome across carriers, ranked SOLID over PATCHY over BLACKSPOT. anyVerified
     * records any carrier with a confirmed failure, even when another carrier is SOLID.
     */
    fun evaluatePointWithTruth(
        lat: Double,
        lon: Double,
        carriers: Set<MobileCarrier>,
        hasExternalAntenna: Boolean = false,
        verdictProvider: (MobileCarrier) -> TruthCellVerdict,
    ): PointTruthEval {
        // An empty selection counts as a blackspot, but not a verified one.
        if (carriers.isEmpty()) return PointTruthEval(PointCoverageTruth.BLACKSPOT, false)
        var best = PointCoverageTruth.BLACKSPOT
        var anyVerified = false
        for (carrier in carriers) {
            val ext = hasExternalAntenna && CoverageNetworkGroup.fromCarrier(carrier).supportsExternalAntenna
            val verdict = verdictProvider(carrier)
            val contribution = when (verdict) {
                TruthCellVerdict.CONFIRMED_DEAD -> {
                    anyVerified = true
                    PointCoverageTruth.BLACKSPOT
                }
                TruthCellVerdict.CONFIRMED_OK -> PointCoverageTruth.SOLID
                // This verdict is a verified dropout only when the antenna doesn't count for the
                // carrier; with a usable antenna it becomes PATCHY and is not marked verified.
                TruthCellVerdict.NAMC_NON_ALIGNED -> {
                    if (!ext) {
                        anyVerified = true
                        PointCoverageTruth.BLACKSPOT
                    } else {
                        PointCoverageTruth.PATCHY
                    }
                }
                // With no truth data, the model decides, using a wider 2.0 km probe for this
                // carrier alone. isPatchyAt returns false when data is unloaded, so a connected
                // tier then reads as SOLID.
                TruthCellVerdict.UNKNOWN -> {
                    val tier = tierForCarrier(lat, lon, carrier)
                    when {
                        !isTierConnected(tier, ext) -> PointCoverageTruth.BLACKSPOT
                        isPatchyAt(lat, lon, setOf(carrier), hasExternalAntenna, probeRadiusKm = 2.0) ->
                            PointCoverageTruth.PATCHY
                        else -> PointCoverageTruth.SOLID
                    }
                }
            }
            // Merging only ever upgrades: SOLID wins outright and PATCHY replaces only BLACKSPOT,
            // so carrier order doesn't change the result.
            when (contribution) {
                PointCoverageTruth.SOLID -> best = PointCoverageTruth.SOLID
                PointCoverageTruth.PATCHY -> {
                    if (best == PointCoverageTruth.BLACKSPOT) best = PointCoverageTruth.PATCHY
                }
                PointCoverageTruth.BLACKSPOT -> {}
            }
        }
        return PointTruthEval(best, anyVerified)
    }

    fun compactCoverageNote(
        lat: Double,
        lon: Double,
        hasExternalAntenna: Boolean = false,
    ): String {
        // Returns a placeholder instead of evaluating when coverage data isn't loaded.
        if (!isLoaded()) return "Offline coverage checking..."
        val result = evaluateLocation(lat, lon, MobileCarrier.entries.toSet(), hasExternalAntenna)
        // not holds the display names of carriers usable under the antenna settings, in enum
        // order; an empty list means a blackspot.
        val not = result.perCarrier.entries.filter { (carrier, tier) ->
            val ext = hasExternalAntenna && CoverageNetworkGroup.fromCarrier(carrier).supportsExternalAntenna
            isTierConnected(tier, ext)
        }.map { it.key.displayName }
        if (not.isEmpty()) return "No mobile signal (blackspot)"
        // Example: two usable carriers A and B give 'Signal: A, B'.
        return "Signal: " + not.joinToString(", ")
    }
}

/*
 * Puts several radar sites' frame histories on one time axis. Sites that are inactive, have no
 * frame bounds or have no positive-time frames are listed as unavailable. The rest become
 * time-sorted timelines. The timeline ending latest supplies the slot times, and each site gets
 * its nearest frame per slot within the tolerance.
 */
package studio.calvaro.hitchnav.tools.weather

import kotlin.math.abs
import studio.calvaro.hitchnav.core.data.RadarCoverageSite
import studio.calvaro.hitchnav.core.data.RadarFrameMeta
import studio.calvaro.hitchnav.core.data.RadarSiteStatus

/**
 * Aligns per-station radar history to a shared absolute time axis (master = latest overall).
 */
object MultiRadarTimelineAligner {
    const val MAX_SLOTS = 6
    const val MAX_TOLERANCE_MS = 8 * 60_000L

    fun align(
        sites: List<RadarCoverageSite>,
        maxSlots: Int = MAX_SLOTS,
        maxToleranceMs: Long = MAX_TOLERANCE_MS,
    ): AlignedMultiRadarTimeline {
        if (sites.isEmpty()) {
            return AlignedMultiRadarTimeline(emptyList(), emptyList(), emptyList())
        }
        val perSite = linkedMapOf<String, List<RadarFrameMeta>>()
        val active = mutableListOf<String>()
        val unavailable = mutableListOf<String>()
        for (site in sites) {
            val frames = site.frames
                .filter { it.obsTimeEpochMs > 0L }
                .sortedBy { it.obsTimeEpochMs }
            if (site.status != RadarSiteStatus.ACTIVE || site.frameBounds == null || frames.isEmpty()) {
                unavailable += site.productId
                continue
            }
            perSite[site.productId] = frames
            active += site.productId
        }
        if (perSite.isEmpty()) {
            return AlignedMultiRadarTimeline(emptyList(), emptyList(), unavailable)
        }
        // The latest final frame wins, and on a tie the longer timeline wins. The non-null
        // assertion holds because perSite is non-empty here.
        val master = perSite.values.maxWithOrNull(
            compareBy<List<RadarFrameMeta>> { it.last().obsTimeEpochMs }
                .thenBy { it.size },
        )!!
        // A maxSlots of zero or less still yields one slot.
        val slotCount = maxSlots.coerceAtLeast(1)
        val masterTimes = master.takeLast(slotCount).map { it.obsTimeEpochMs }
        val slots = masterTimes.map { masterMs ->
            val framesByProduct = sites.associate { site ->
                val timeline = perSite[site.productId].orEmpty()
                val best = timeline.minByOrNull { abs(it.obsTimeEpochMs - masterMs) }
                val aligned = best?.takeIf {
                    abs(it.obsTimeEpochMs - masterMs) <= maxToleranceMs
                }
                site.productId to aligned
            }
            AlignedRadarSlot(masterEpochMs = masterMs, framesByProductId = framesByProduct)
        }
        return AlignedMultiRadarTimeline(
            slots = slots,
            activeProductIds = active,
            unavailableProductIds = unavailable,
        )
    }
}

/*
 * One slot: the master frame time and each product's matched frame, or null.
 */
package studio.calvaro.hitchnav.tools.weather

import studio.calvaro.hitchnav.core.data.RadarFrameMeta

data class AlignedRadarSlot(
    val masterEpochMs: Long,
    val framesByProductId: Map<String, RadarFrameMeta?>,
)

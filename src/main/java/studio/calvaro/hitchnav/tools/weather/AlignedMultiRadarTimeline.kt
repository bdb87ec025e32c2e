/*
 * Result of aligning several radar products onto one shared slot sequence.
 */
package studio.calvaro.hitchnav.tools.weather

data class AlignedMultiRadarTimeline(
    val slots: List<AlignedRadarSlot>,
    val activeProductIds: List<String>,
    val unavailableProductIds: List<String>,
)

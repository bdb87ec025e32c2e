/*
 * Holds resolved rig heights and lengths in whole millimetres plus the spec source and
 * confirmation flag; the getters convert to metres by dividing by 1000.0, so 2850 mm reads as
 * 2.85.
 */
package studio.calvaro.hitchnav.core.data

data class CalculatedRigDimensions(
    val towEffectiveHeightMm: Int,
    val towEffectiveLengthMm: Int,
    val towedEffectiveHeightMm: Int?,
    val towedEffectiveLengthMm: Int?,
    val combinedHeightMm: Int,
    val combinedLengthMm: Int,
    val effectiveSpecSource: RigSpecSource,
    val dimensionsConfirmedByUser: Boolean,
) {
    val combinedHeightMeters: Double get() = combinedHeightMm / 1000.0
    val combinedLengthMeters: Double get() = combinedLengthMm / 1000.0
    val soloHeightMeters: Double get() = towEffectiveHeightMm / 1000.0
    val soloLengthMeters: Double get() = towEffectiveLengthMm / 1000.0
    /**
     * Null towed values stay null instead of becoming zero metres.
     */
    val towedHeightMeters: Double? get() = towedEffectiveHeightMm?.let { it / 1000.0 }
    val towedLengthMeters: Double? get() = towedEffectiveLengthMm?.let { it / 1000.0 }
}

/*
 * Immutable result describing a corridor's map chunks, estimated tile and megabyte cost, and
 * covered distance.
 */
package studio.calvaro.hitchnav.core.data

data class CorridorPlan(
    val corridorGroupId: String,
    val tripTitle: String,
    val chunks: List<AustralianMapRegion>,
    val estimatedTiles: Long,
    val estimatedMb: Int,
    val isCappedToInitialSegment: Boolean,
    val coveredKm: Double,
)

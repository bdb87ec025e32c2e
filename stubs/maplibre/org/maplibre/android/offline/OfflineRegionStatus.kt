/*
 * Stand-in for MapLibre's offline region status (stubs/maplibre).
 */
package org.maplibre.android.offline

class OfflineRegionStatus(
    val downloadState: Int,
    val completedResourceCount: Long,
    val completedResourceSize: Long,
    val requiredResourceCount: Long,
    val isRequiredResourceCountPrecise: Boolean,
) {
    val isComplete: Boolean get() = completedResourceCount >= requiredResourceCount
}

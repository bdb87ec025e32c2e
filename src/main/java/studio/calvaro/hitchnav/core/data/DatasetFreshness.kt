/*
 * Immutable freshness snapshot for one dataset, carrying its age in minutes, formatted and spoken
 * text, and level.
 */
package studio.calvaro.hitchnav.core.data

data class DatasetFreshness(
    val dataset: FreshnessDataset,
    val lastUpdatedEpochMs: Long,
    val level: FreshnessLevel,
    val ageMinutes: Long,
    val ageFormatted: String,
    val spokenAge: String,
) {
    val compactBadge: String get() = level.compactBadge
}

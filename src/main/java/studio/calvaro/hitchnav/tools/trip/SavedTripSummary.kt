package studio.calvaro.hitchnav.tools.trip

/** Summary of a saved trip. */
data class SavedTripSummary(
    val id: String,
    val title: String,
    val stops: List<PlannedTripStop>,
    val updatedAtMs: Long,
)

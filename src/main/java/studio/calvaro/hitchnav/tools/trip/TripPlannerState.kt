/*
 * An immutable trip planner snapshot; every field defaults to empty or null, except the preset
 * title.
 */
package studio.calvaro.hitchnav.tools.trip

import studio.calvaro.hitchnav.core.data.MarkedSpotRecord

data class TripPlannerState(
    val tripTitle: String = "My Outback Trip",
    val stops: List<PlannedTripStop> = emptyList(),
    val savedTrips: List<SavedTripSummary> = emptyList(),
    val markedSpots: List<MarkedSpotRecord> = emptyList(),
    val lastBanner: String? = null,
)

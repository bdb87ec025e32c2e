/*
 * Holds the computed figures for one trip leg between two named stops, with data-class equality
 * and copy.
 */
package studio.calvaro.hitchnav.tools.trip

data class PlannedTripLegSummary(
    val legIndex: Int,
    val fromName: String,
    val toName: String,
    val distanceKm: Double,
    val estimatedTowMinutes: Int,
    val clearanceWarnings: List<String>,
    val signalSummary: String,
    val isBlackspotAtDestination: Boolean,
)

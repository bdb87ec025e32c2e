/*
 * Holds one marked spot as an immutable value; only id, timestamp, label and coordinates lack
 * defaults.
 */
package studio.calvaro.hitchnav.core.data

data class MarkedSpotRecord(
    val id: String,
    val timestampMs: Long,
    val label: String,
    val lat: Double,
    val lon: Double,
    val category: String = "CAMP",
    val notes: String = "",
    val accuracyMeters: Double = 0.0,
    val outgoingTrailJson: String = "[]",
    val travelMode: String = "WALK"
)

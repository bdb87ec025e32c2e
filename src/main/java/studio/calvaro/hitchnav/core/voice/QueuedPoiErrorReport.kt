/*
 * Holds one error report about a POI as an immutable value whose equality compares every field.
 */
package studio.calvaro.hitchnav.core.voice

/**
 * Reported coordinates may be null, and state defaults to empty when omitted.
 */
data class QueuedPoiErrorReport(
    val id: String,
    val poiId: String,
    val poiName: String,
    val dataset: String,
    val category: String,
    val issueType: String,
    val userNote: String,
    val reportedLat: Double?,
    val reportedLon: Double?,
    val town: String,
    val state: String = "",
    val createdAtMs: Long
)

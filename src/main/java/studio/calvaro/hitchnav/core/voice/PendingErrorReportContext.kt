/*
 * Holds the point of interest an error report concerns, its optional coordinates, and its start
 * time.
 */
package studio.calvaro.hitchnav.core.voice

data class PendingErrorReportContext(
    val poiId: String,
    val poiName: String,
    val dataset: String,
    val category: String,
    val town: String,
    val lat: Double?,
    val lon: Double?,
    val startedAtMs: Long
)

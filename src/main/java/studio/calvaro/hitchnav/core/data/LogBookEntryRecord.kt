/*
 * Holds one log book entry as an immutable value that is compared field by field.
 */
package studio.calvaro.hitchnav.core.data

/**
 * Only id and timestampMs are required; entryType defaults to FUEL_FILLUP and the nullable
 * measurements default to null.
 */
data class LogBookEntryRecord(
    val id: String,
    val timestampMs: Long,
    val vehicleId: String = "",
    val vehicleModelName: String = "",
    val entryType: String = "FUEL_FILLUP",
    val stationName: String? = null,
    val fuelType: String? = null,
    val effectivePriceCents: Double? = null,
    val totalCostDollars: Double? = null,
    val volumeLitres: Double? = null,
    val odometerKm: Double? = null,
    val notes: String? = null,
)

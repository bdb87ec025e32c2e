/*
 * Formats a log book entry as a title and a one-line metrics string, joining the parts with a
 * middle dot. Trip recordings get a distance title, and their metrics show only the vehicle name.
 */
package studio.calvaro.hitchnav.tools.fuel

import java.util.Locale
import studio.calvaro.hitchnav.core.data.LogBookEntryRecord

internal object LogBookFormatter {
    fun titleFor(entry: LogBookEntryRecord): String {
        // Trip recordings use odometerKm as the trip distance, so 12.34 gives "Free-Drive Trip ·
        // 12.3 km".
        if (entry.entryType == "TRIP_RECORDING") {
            val distance = entry.odometerKm?.let { String.format(Locale.US, "%.1f km", it) } ?: "Trip"
            return "Free-Drive Trip \u00b7 $distance"
        }
        val volume = entry.volumeLitres?.let { String.format(Locale.US, "%.1f L", it) }
        val fuel = entry.fuelType?.takeIf { it.isNotBlank() } ?: "Fuel"
        val station = entry.stationName?.takeIf { it.isNotBlank() }
        // listOfNotNull drops a missing station. An entry with no data gives just "Fuel Fill-Up".
        return listOfNotNull(
            if (volume != null) "$volume $fuel" else "$fuel Fill-Up",
            station,
        ).joinToString(" \u00b7 ")
    }

    fun metricsFor(entry: LogBookEntryRecord): String =
        buildList {
            // This early return leaves the list empty for trips, so only the vehicle name can
            // follow.
            if (entry.entryType == "TRIP_RECORDING") return@buildList
            // Zero or negative values are skipped, so an unpriced fill-up shows no cost.
            entry.totalCostDollars?.takeIf { it > 0 }?.let { add(String.format(Locale.US, "$%.2f", it)) }
            entry.effectivePriceCents?.takeIf { it > 0 }?.let { add(String.format(Locale.US, "%.1fc/L", it)) }
            entry.odometerKm?.takeIf { it > 0 }?.let { add(String.format(Locale.US, "Odo %.0f km", it)) }
        }.let { parts ->
            if (entry.vehicleModelName.isNullOrBlank()) {
                parts
            } else {
                parts + entry.vehicleModelName
            }
        }.joinToString(" \u00b7 ")
}

/*
 * Holds a snapshot of what lies ahead within a route horizon and turns it into one spoken briefing
 * string. formatRoadAheadBriefing filters by topic. A null topic or "all" includes everything,
 * "hazards" or "closures" includes only the clearance warning and heavy-vehicle notice, and
 * "shelters" or "weather" includes only the weather note. Parts are joined in a fixed order:
 * clearance, heavy notice, weather, fuel, blackspot, rest or water.
 */
package studio.calvaro.hitchnav.core.codriver

import java.util.Locale

data class CorridorLookaheadSnapshot(
    val builtAtMs: Long,
    val horizonKm: Double,
    val cheaperFuelAhead: CorridorFuelOption? = null,
    val fuelSavingsCents: Double = 0.0,
    val clearanceWarnings: List<CorridorClearanceWarning> = emptyList(),
    val upcomingBlackspotNote: String? = null,
    val nextRestOrWaterNote: String? = null,
    val weatherNote: String? = null,
    val nhvrHeavyNotice: String? = null,
) {
    fun formatRoadAheadBriefing(topic: String? = null): String {
        // The topic is trimmed and lowercased so " Weather " still matches. An unrecognised topic
        // collects no parts and falls through to the clear-road sentence.
        val lower = topic?.trim()?.lowercase()
        val parts = mutableListOf<String>()
        if (lower == null || lower == "all" || lower == "hazards" || lower == "closures") {
            // Only the first warning in the list is spoken, so the list's order decides which one
            // is heard.
            clearanceWarnings.firstOrNull()?.let { w ->
                val note =
                    if (w.usingEstimatedHeight) {
                        " (using estimated rig height — watch clearance signs)"
                    } else {
                        ""
                    }
                // Locale.US keeps the decimal separator a dot. For example, 4.1 m and 12.6 km
                // render as "at 4.10 metres, 13 km ahead".
                parts +=
                    String.format(
                        Locale.US,
                        "Low clearance ahead: %s at %.2f metres, %.0f km ahead%s.",
                        w.name,
                        w.clearanceMeters,
                        w.distanceAheadKm,
                        note,
                    )
            }
            nhvrHeavyNotice?.let { parts += it }
        }
        if (lower == null || lower == "all" || lower == "shelters" || lower == "weather") {
            weatherNote?.let { parts += it }
        }
        if (lower == null || lower == "all") {
            // A blank town is spoken as "the next town".
            cheaperFuelAhead?.let { f ->
                val town = f.town.ifBlank { "the next town" }
                parts +=
                    String.format(
                        Locale.US,
                        "Cheaper fuel ahead at %s in %s, %.0f km away.",
                        f.name,
                        town,
                        f.distanceAheadKm,
                    )
            }
            upcomingBlackspotNote?.let { parts += it }
            nextRestOrWaterNote?.let { parts += it }
        }
        if (parts.isEmpty()) {
            // toInt truncates, so a horizon of 49.9 km is spoken as 49 kilometres.
            return "Road ahead looks clear across the next ${horizonKm.toInt()} kilometres."
        }
        return parts.joinToString(" ")
    }
}

/*
 * Renders a scrollable storm and wind dashboard for a camp, driven entirely by the coordinator's
 * observed state. Each recomposition reads one state snapshot, then builds five cards in order:
 * sync status with refresh and radar entry points, storm cells, live wind with a 12-hour outlook,
 * filtered warnings, and camp-watch preferences. User actions never change local state; they call
 * coordinator setters or refreshNow, and the screen updates only when the coordinator publishes a
 * new state. Private helpers at the end turn coordinates and headings into compass labels and
 * epoch times into local clock text.
 */
package studio.calvaro.hitchnav.tools.weather

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.background
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import studio.calvaro.hitchnav.core.guardian.RadarCoverageStatus
import studio.calvaro.hitchnav.core.guardian.StormAndWindRiskEngine
import studio.calvaro.hitchnav.core.guardian.WeatherAlertAnnouncer
import studio.calvaro.hitchnav.core.guardian.WeatherRiskCoordinator
import studio.calvaro.hitchnav.core.guardian.WindDataSource
import studio.calvaro.hitchnav.ui.ScreenTopBar
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * Top-level screen that only reads coordinator state and forwards user intent back to it.
 * onOpenStormRadar defaults to a no-op, so the radar button still renders but does nothing unless
 * a caller supplies navigation; onBack is required and is wired to the top bar.
 */
@Composable
fun StormTrackerScreen(
    coordinator: WeatherRiskCoordinator,
    onOpenStormRadar: () -> Unit = {},
    onBack: () -> Unit
) {
    // collectAsState with no initial value only exists for a StateFlow, so a value is always
    // present and every emission recomposes the whole screen, including the alert filtering
    // further down.
    val uiState by coordinator.state.collectAsState()
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes

    // Both the assessment and the 12-hour outlook may be null before any data arrives, and every
    // card below has a separate branch for that case rather than assuming either exists.
    val assessment = uiState.campAssessment
    val outlook = uiState.camp12hOutlook

    Scaffold(
        topBar = { ScreenTopBar(title = "Storm Tracker", onBack = onBack) },
        containerColor = colors.canvas
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Live Sync & Refresh Status Card
            Surface(
                shape = shapes.card,
                color = colors.surfaceCard,
                border = BorderStroke(1.dp, colors.borderSubtle)
            ) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            val ageMin = uiState.oldestSnapshotAgeMinutes
                            // Branch order sets priority: an in-flight refresh wins even when no
                            // snapshot exists yet, a null age means nothing has been fetched, and
                            // staleness is checked before the live label. Example: age 7 with
                            // isOfflineOrStale true gives "Offline cache · 7 min old"; age 0 and
                            // fresh gives "Live · just now".
                            val statusText = when {
                                uiState.isRefreshing -> "Refreshing live feeds..."
                                ageMin == null -> "No weather snapshot yet"
                                uiState.isOfflineOrStale -> "Offline cache · $ageMin min old"
                                else -> "Live · ${if (ageMin == 0L) "just now" else "$ageMin min ago"}"
                            }

                            // The warning colour follows isOfflineOrStale alone, so a stale state
                            // keeps the warning colour even while the text says refreshing.
                            Text(
                                text = statusText,
                                style = MaterialTheme.typography.labelSmall,
                                color = if (uiState.isOfflineOrStale) colors.warnText else colors.textPrimary,
                                fontWeight = FontWeight.Bold
                            )

                            // Radar coverage indicator
                            val coverageText = when (assessment?.radarCoverageStatus) {
                                // A null assessment falls through to the else branch and shows the
                                // outside-range text, but the colour check below matches only the
                                // explicit OUTSIDE_RADAR_COVERAGE value, so that null case is
                                // drawn in the secondary colour, not the warning colour.
                                RadarCoverageStatus.FULL -> "Radar Active (200 km)"
                                RadarCoverageStatus.PARTIAL -> "Partial Radar Coverage"
                                else -> "Outside Radar Range (200 km)"
                            }
                            Text(
                                text = coverageText,
                                style = MaterialTheme.typography.bodySmall,
                                color = if (assessment?.radarCoverageStatus == RadarCoverageStatus.OUTSIDE_RADAR_COVERAGE) colors.warnText else colors.textSecondary
                            )
                        }

                        // Disabled while isRefreshing is true, so this button cannot start a
                        // second refresh until the coordinator reports the current one finished.
                        Button(
                            onClick = { coordinator.refreshNow() },
                            enabled = !uiState.isRefreshing,
                            modifier = Modifier.heightIn(min = 48.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = colors.brandOrange)
                        ) {
                            Text(if (uiState.isRefreshing) "Checking..." else "Refresh")
                        }
                    }

                    // Open storm radar button
                    Button(
                        onClick = onOpenStormRadar,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = colors.forestEucalyptus)
                    ) {
                        Text(
                            text = "Open Storm Radar (6-Frame Loop)",
                            fontWeight = FontWeight.Bold,
                            color = colors.onChrome
                        )
                    }
                }
            }

            // Severe Storm Cell Tracking Results
            Surface(
                shape = shapes.card,
                color = colors.surfaceCard,
                border = BorderStroke(1.dp, colors.borderSubtle)
            ) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = "Incoming Severe Storm Cells",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = colors.textPrimary
                    )

                    // Two storm sources with different roles: projected storms from the assessment
                    // are listed whenever any exist, and raw tracked storms from the snapshot are
                    // consulted only when no projection is present.
                    val projectedStorms = assessment?.approachingStorms ?: emptyList()
                    val stormsSnapshot = uiState.stormsSnapshot
                    val trackedStorms = stormsSnapshot?.storms ?: emptyList()

                    if (projectedStorms.isNotEmpty()) {
                        projectedStorms.forEach { storm ->
                            val leadText = if (storm.leadMinutes == 0) "Overhead now" else "Projected +${storm.leadMinutes} min"
                            // The tier is lowercased so matching ignores case; any tier other than
                            // the two named ones, including an empty string, gets the third
                            // colour.
                            val stormColor = when (storm.tier.lowercase()) {
                                "hail" -> Color(0xFF7C3AED)
                                "severe" -> Color(0xFFDC2626)
                                else -> Color(0xFFD97706)
                            }
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(stormColor.copy(alpha = 0.12f), shapes.card)
                                    .padding(10.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = "${storm.tier.uppercase()} cell · $leadText",
                                        style = MaterialTheme.typography.titleSmall,
                                        fontWeight = FontWeight.Bold,
                                        color = stormColor
                                    )
                                    // Distance is rounded to whole kilometres, and a blank
                                    // confidence string is displayed as "Tracked" instead of
                                    // leaving an empty label.
                                    Text(
                                        text = "${storm.distanceKm.roundToInt()} km from camp · Confidence: ${storm.confidence.ifBlank { "Tracked" }}",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = colors.textSecondary
                                    )
                                }
                            }
                        }
                    } else {
                        // Closest storm summary
                        if (assessment != null && trackedStorms.isNotEmpty()) {
                            // Picks the tracked cell nearest the assessed camp position by
                            // great-circle distance; the list is known to be non-empty here, and
                            // the winner's distance is then computed again for display.
                            val closest = trackedStorms.minByOrNull {
                                StormAndWindRiskEngine.haversineKm(assessment.lat, assessment.lon, it.centerLat, it.centerLon)
                            }
                            val dist = closest?.let {
                                StormAndWindRiskEngine.haversineKm(assessment.lat, assessment.lon, it.centerLat, it.centerLon)
                            }
                            // Only a nearest cell within 150 km is described; if even the closest
                            // is farther, the generic no-threat message is shown. Example: a
                            // nearest cell at 180 km produces the "No tracked severe storm cells"
                            // text.
                            if (closest != null && dist != null && dist <= 150.0) {
                                // Direction is the bearing from camp to the cell, saying where the
                                // cell sits, while movement labels the cell's own heading.
                                // Example: a cell due east of camp moving toward 270 degrees reads
                                // "E, moving W".
                                val bearing = bearingFromTo(assessment.lat, assessment.lon, closest.centerLat, closest.centerLon)
                                val direction = compassLabel(bearing)
                                val movement = compassLabel(closest.headingDeg)
                                val closestSummary = "Nearest tracked ${closest.tier} cell is ${dist.roundToInt()} km $direction, moving $movement at ${closest.speedKmh.roundToInt()} km/h (not projected to hit camp in the next 45 min)."
                                Text(
                                    text = closestSummary,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = colors.textPrimary
                                )
                            } else {
                                Text(
                                    text = "No tracked severe storm cells heading toward camp in the next 45 minutes.",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = colors.textSecondary
                                )
                            }
                        } else {
                            // Reached when there is no assessment or no tracked cells; the
                            // out-of-range message appears only when the assessment explicitly
                            // reports OUTSIDE_RADAR_COVERAGE, so a null assessment gets the plain
                            // no-cells text.
                            val defaultText = if (assessment?.radarCoverageStatus == RadarCoverageStatus.OUTSIDE_RADAR_COVERAGE) {
                                "Outside BOM 200 km radar range — live storm cell tracking is unavailable here. Watch sky conditions and BOM warnings."
                            } else {
                                "No severe storm cells tracked near camp."
                            }
                            Text(
                                text = defaultText,
                                style = MaterialTheme.typography.bodyMedium,
                                color = colors.textSecondary
                            )
                        }
                    }
                }
            }

            // Live Wind Reading & 12H Outlook Card
            Surface(
                shape = shapes.card,
                color = colors.surfaceCard,
                border = BorderStroke(1.dp, colors.borderSubtle)
            ) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = "Live Wind & Next 12-Hour Gust Outlook",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = colors.textPrimary
                    )

                    // The live wind block needs both an assessment and a sustained speed; a
                    // missing direction yields an empty label, and a missing gust is reported in
                    // words instead of being hidden.
                    if (assessment != null && assessment.windSpeedKmh != null) {
                        val windDir = assessment.windFromDeg?.let { compassLabel(it) } ?: ""
                        // Only BOM_AWS_LIVE gets the station label, with an empty name when
                        // stationName is null; every other wind source is described with the
                        // Open-Meteo fallback text.
                        val sourceTag = if (assessment.windSource == WindDataSource.BOM_AWS_LIVE) {
                            "BOM AWS Live · ${assessment.stationName ?: ""}"
                        } else {
                            "Open-Meteo Forecast (no fresh BOM station within 45 km)"
                        }

                        Text(
                            text = sourceTag,
                            style = MaterialTheme.typography.bodyLarge,
                            color = colors.textSecondary
                        )
                        val gustText = if (assessment.windGustKmh != null) {
                            "Gusts ${assessment.windGustKmh!!.roundToInt()} km/h"
                        } else {
                            "Gusts not reported"
                        }
                        // Sustained speed is rounded to whole km/h; when windDir is empty the
                        // double space before the separator remains in the text.
                        Text(
                            text = "Sustained ${assessment.windSpeedKmh!!.roundToInt()} km/h $windDir  ·  $gustText",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = colors.textPrimary
                        )
                    } else {
                        Text(
                            text = "No live wind reading available near camp yet.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.textSecondary
                        )
                    }

                    HorizontalDivider(color = colors.borderSubtle)

                    if (outlook != null) {
                        // The peak time is rendered in the device's default locale and time zone
                        // through formatLocalHour.
                        val peakTime = formatLocalHour(outlook.peakTimeEpochMs)
                        // Peak gust is preferred when present; otherwise the outlook falls back to
                        // peak sustained speed, which the code treats as always available.
                        val peakValStr = if (outlook.peakGustKmh != null) {
                            "Peak gusts up to ${outlook.peakGustKmh!!.roundToInt()} km/h around $peakTime"
                        } else {
                            "Peak sustained wind ${outlook.peakSustainedKmh.roundToInt()} km/h around $peakTime"
                        }
                        // The outlook direction uses the same eight-point compass rounding as the
                        // live reading.
                        val outlookDir = compassLabel(outlook.peakWindDirDeg)
                        Text(
                            text = "Next 12h Outlook (Open-Meteo): $peakValStr ($outlookDir)",
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.textPrimary
                        )
                    } else {
                        Text(
                            text = "Next 12-hour gust outlook unavailable offline.",
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.textSecondary
                        )
                    }
                }
            }

            // Active CAP Warnings Card
            val activeAlertsTracked = assessment?.activeAlerts ?: emptyList()
            // Only alerts passing the announcer's camp-relevance filter are listed, and the filter
            // reruns on every recomposition; with no assessment the input is empty, so the
            // no-warnings text is shown.
            val filteredAlerts = WeatherAlertAnnouncer.filterCampRelevantAlerts(activeAlertsTracked)
            Surface(
                shape = shapes.card,
                color = colors.surfaceCard,
                border = BorderStroke(1.dp, colors.borderSubtle)
            ) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = "Severe Storm & Wind Warnings",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = colors.textPrimary
                    )

                    if (filteredAlerts.isEmpty()) {
                        Text(
                            text = "No active BOM severe thunderstorm, damaging wind, or flash-flood warnings for your camp.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.textSecondary
                        )
                    } else {
                        filteredAlerts.forEach { correlated ->
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(Color(0xFFDC2626).copy(alpha = 0.1f), shapes.card)
                                    .padding(10.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // A blank headline falls back to the alert's event name so each
                                // row always has a title.
                                val titleText = correlated.alert.headline.ifBlank { correlated.alert.event }
                                Text(
                                    text = titleText,
                                    style = MaterialTheme.typography.titleSmall,
                                    fontWeight = FontWeight.Bold,
                                    color = Color(0xFFDC2626)
                                )
                                // The area line is omitted entirely when areaDesc is blank rather
                                // than leaving an empty text row.
                                if (correlated.alert.areaDesc.isNotBlank()) {
                                    Text(
                                        text = correlated.alert.areaDesc,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = colors.textSecondary
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // Camp Watch Preferences & Map Overlays Card
            Surface(
                shape = shapes.card,
                color = colors.surfaceCard,
                border = BorderStroke(1.dp, colors.borderSubtle)
            ) {
                Column(
                    modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "Awning / Camp Storm Watch",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                                color = colors.textPrimary
                            )
                            Text(
                                text = "Watch alerts run while HitchNav stays open or active in the background.",
                                style = MaterialTheme.typography.bodySmall,
                                color = colors.textSecondary
                            )
                        }
                        // Controlled switch: checked mirrors coordinator state, and a toggle only
                        // calls the setter, so the visual state flips once the coordinator
                        // publishes the new value.
                        Switch(
                            checked = uiState.campWatchEnabled,
                            onCheckedChange = { coordinator.setCampWatchEnabled(it) }
                        )
                    }

                    // Gust Alert Threshold Chips
                    Text(
                        text = "Awning Gust Alert Threshold",
                        style = MaterialTheme.typography.labelLarge,
                        color = colors.textPrimary
                    )
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The threshold choices are fixed at 35, 40 and 50 km/h, and selection is
                        // exact equality with the stored value. Example: a stored threshold of 45
                        // leaves no chip highlighted, while tapping any chip sends its value to
                        // the coordinator.
                        listOf(35, 40, 50).forEach { spd ->
                            val selected = uiState.campGustThresholdKmh == spd
                            FilterChip(
                                selected = selected,
                                onClick = { coordinator.setCampGustThresholdKmh(spd) },
                                label = { Text("$spd km/h") },
                                modifier = Modifier.heightIn(min = 48.dp)
                            )
                        }
                    }

                    HorizontalDivider(color = colors.borderSubtle)

                    // Overlay Switch
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "Show Storm & Wind Map Overlay",
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.Medium,
                                color = colors.textPrimary
                            )
                            Text(
                                text = "Displays tracked storm cones, CAP warning areas, and high-wind route legs on the map.",
                                style = MaterialTheme.typography.bodySmall,
                                color = colors.textSecondary
                            )
                        }
                        // Same controlled pattern as the camp-watch switch, bound to the weather
                        // overlay flag.
                        Switch(
                            checked = uiState.weatherOverlayEnabled,
                            onCheckedChange = { coordinator.setWeatherOverlayEnabled(it) }
                        )
                    }
                }
            }

            // Extra bottom space after the last card, added on top of the column's own padding and
            // spacing.
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

/**
 * Formats an epoch millisecond time as a 12-hour clock string in the JVM default zone and locale.
 * Example: 15:05 local time gives "3:05 PM" in an English locale; a new formatter is built on
 * every call.
 */
private fun formatLocalHour(epochMs: Long): String {
    val format = SimpleDateFormat("h:mm a", Locale.getDefault())
    return format.format(Date(epochMs))
}

/**
 * Computes the initial great-circle bearing from the first point to the second, in degrees
 * clockwise from north. atan2 returns -180 to 180, so adding 360 and taking the remainder maps it
 * into [0, 360). Example: from (0, 0) to (0, 1), y is sin(1°) and x is 0, so atan2 gives 90 and
 * the label becomes "E".
 */
private fun bearingFromTo(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val phi1 = Math.toRadians(lat1)
    val phi2 = Math.toRadians(lat2)
    val deltaLambda = Math.toRadians(lon2 - lon1)
    val y = kotlin.math.sin(deltaLambda) * kotlin.math.cos(phi2)
    val x = kotlin.math.cos(phi1) * kotlin.math.sin(phi2) - kotlin.math.sin(phi1) * kotlin.math.cos(phi2) * kotlin.math.cos(deltaLambda)
    return (Math.toDegrees(kotlin.math.atan2(y, x)) + 360.0) % 360.0
}

/**
 * Maps any angle, including negative or above 360, to one of eight 45-degree sectors centred on
 * the labels. The double modulo normalises into [0, 360), rounding picks the nearest sector, and
 * the final % 8 wraps values near 360 back to "N". Example: 350 gives 7.78, rounds to 8, wraps to
 * 0, "N"; -100 normalises to 260, gives 5.78, rounds to 6, "W". A value exactly halfway, such as
 * 22.5, rounds up to the next sector clockwise, "NE".
 */
private fun compassLabel(deg: Double): String {
    val directions = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
    val norm = ((deg % 360.0) + 360.0) % 360.0
    val idx = ((norm / 45.0).roundToInt() % 8)
    return directions[idx]
}

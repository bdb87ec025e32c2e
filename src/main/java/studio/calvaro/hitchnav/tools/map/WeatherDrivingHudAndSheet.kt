/*
 * Draws the in-map weather pill and the route weather briefing sheet from one WeatherRiskUiState
 * and its optional route assessment. The pill reduces correlated alerts, storm interceptions and
 * the peak wind band to one colour and one line of text, and its onClick lets the caller open the
 * sheet. The sheet reads the same assessment and adds snapshot freshness, radar coverage, the
 * worst crosswind leg, storms crossing the route and alerts ordered hazard first. Neither
 * composable keeps state of its own; refreshing and opening the storm tracker are left to the
 * caller's callbacks.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.util.Locale

import kotlin.math.roundToInt

import studio.calvaro.hitchnav.core.guardian.AlertActionLevel
import studio.calvaro.hitchnav.core.guardian.RadarCoverageStatus
import studio.calvaro.hitchnav.core.guardian.RouteWindLegAssessment
import studio.calvaro.hitchnav.core.guardian.WeatherAlertAnnouncer
import studio.calvaro.hitchnav.core.guardian.WeatherRiskUiState
import studio.calvaro.hitchnav.core.guardian.WindDataSource
import studio.calvaro.hitchnav.core.guardian.WindRiskBand
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * In-map weather HUD pill + briefing bottom sheet built on
 * [WeatherRiskUiState]:
 *
 * • [WeatherDrivingHudPill] renders a compact pill-shaped overlay that
 *   tints by risk (red / orange / amber). Tapping opens
 *   [DrivingWeatherBriefingSheet]. Hidden when not actively routing or when
 *   there is no route assessment.
 *
 * • [DrivingWeatherBriefingSheet] is a modal bottom sheet that shows the
 *   peak crosswind summary, storm interceptions along the route and BOM
 *   alerts sorted hazard-first, plus a combined refresh + Storm Tracker button.
 */
@Composable
fun WeatherDrivingHudPill(
    state: WeatherRiskUiState,
    isActivelyRouting: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The pill draws nothing unless both conditions hold; a null routeAssessment also returns
    // before any layout.
    if (!isActivelyRouting || !state.shouldShowDrivingHudPill) return

    val assessment = state.routeAssessment ?: return
    val shapes = HitchNavTheme.shapes

    // One ROUTE_HAZARD alert is enough to make the pill red, whatever the wind band is.
    val isRouteHazard = assessment.correlatedAlerts.any {
        it.actionLevel == AlertActionLevel.ROUTE_HAZARD
    }
    // Only interceptions whose maxRank is at least 2 count here. A storm with a lower rank still
    // makes the pill orange through isCaution.
    val hasSevereStorm = assessment.stormInterceptions.any { it.maxRank >= 2 }
    val isHigh = isRouteHazard || hasSevereStorm ||
        assessment.peakWindRiskBand == WindRiskBand.SEVERE
    val isCaution = assessment.peakWindRiskBand == WindRiskBand.HIGH ||
        assessment.stormInterceptions.isNotEmpty()

    // The first true branch wins, so red outranks orange. Amber covers every other case, for
    // example a pill shown when the peak band is only CAUTION.
    val containerColor = when {
        isHigh -> Color(0xFFDC2626)
        isCaution -> Color(0xFFEA580C)
        else -> Color(0xFFD97706)
    }

    // The text order is not the colour order. A rank-1 storm with a SEVERE wind band gives a red
    // pill, because the band makes isHigh true, but the storm text, because storms are checked
    // before wind bands.
    val pillText = when {
        assessment.correlatedAlerts.any { it.actionLevel == AlertActionLevel.ROUTE_HAZARD } -> {
            "Route Weather Hazard — Tap"
        }
        assessment.stormInterceptions.isNotEmpty() -> {
            // Only the first interception in the list is shown. A leadMinutes of 0 reads "now" and
            // 12 reads "+12m".
            val leadMins = assessment.stormInterceptions.first().leadMinutes
            "Storm Ahead (${if (leadMins == 0) "now" else "+${leadMins}m"}) — Tap"
        }
        assessment.peakWindRiskBand == WindRiskBand.SEVERE -> {
            "Severe Crosswind Ahead — Tap"
        }
        assessment.peakWindRiskBand == WindRiskBand.HIGH -> {
            "Strong Crosswind Ahead — Tap"
        }
        assessment.peakWindRiskBand == WindRiskBand.CAUTION -> {
            "Crosswind Caution — Tap"
        }
        else -> "Check Road Conditions — Tap"
    }

    // The whole Surface is the tap target, and heightIn keeps it at least 40 dp tall even when the
    // text is short.
    Surface(
        onClick = onClick,
        modifier = modifier.heightIn(min = 40.dp),
        color = containerColor,
        shape = shapes.pill,
        border = BorderStroke(1.dp, Color(0xFF000000).copy(alpha = 0.55f)),
        shadowElevation = 4.dp
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The text is kept to one line and ends in an ellipsis, so a narrow screen cannot make
            // the pill wrap.
            Text(
                text = pillText,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                color = Color.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Briefing bottom sheet: peak wind summary + storm crossings + BOM warnings
 * along the route. The bottom button invokes [onRefresh] and
 * [onOpenStormTracker] together.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DrivingWeatherBriefingSheet(
    state: WeatherRiskUiState,
    onRefresh: () -> Unit,
    onOpenStormTracker: () -> Unit,
    onDismiss: () -> Unit
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    // The assessment may be null. The sheet still opens with its header, radar line and button,
    // and every route section below is skipped.
    val assessment = state.routeAssessment

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = colors.surfaceCard
    ) {
        // The sheet scrolls, so a long alert list stays reachable on short screens.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // ── Header + refresh CTA ─────────────────────────────────────
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // weight(1f) gives the title column all width left over, so the Refresh button
                // stays at the trailing edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Route Weather & Wind Briefing",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = colors.textPrimary
                    )
                    // Refreshing takes priority over any age. A null age means no snapshot exists.
                    // An age of 0 reads "just now" and 7 reads "7 min ago".
                    val freshnessStr = when {
                        state.isRefreshing -> "Refreshing..."
                        state.oldestSnapshotAgeMinutes == null -> "No weather snapshot yet"
                        state.isOfflineOrStale -> "Offline cache · ${state.oldestSnapshotAgeMinutes} min old"
                        else -> "Live · ${if (state.oldestSnapshotAgeMinutes == 0L) "just now" else "${state.oldestSnapshotAgeMinutes} min ago"}"
                    }
                    
                    // A null assessment or any status other than FULL or PARTIAL falls through to
                    // "Outside Radar Range".
                    val radarStr = when (assessment?.radarCoverageStatus) {
                        RadarCoverageStatus.FULL -> "Radar Active (200 km)"
                        RadarCoverageStatus.PARTIAL -> "Partial Radar Coverage"
                        else -> "Outside Radar Range"
                    }
                    
                    Text(
                        text = "$freshnessStr  ·  $radarStr",
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.textSecondary
                    )
                }
                // Disabled while a refresh runs, so repeated taps do not start overlapping
                // refreshes from this button.
                FilledTonalButton(
                    onClick = onRefresh,
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = !state.isRefreshing
                ) {
                    Text("Refresh")
                }
            }

            HorizontalDivider(color = colors.borderSubtle)

            // Highest-risk leg first, then strongest gust (or sustained speed).
            val peakWind = assessment?.windLegs?.let { legs ->
                legs.filter { leg ->
                    leg.crosswindSpeedKmh != null
                }.maxWithOrNull(
                    compareBy<RouteWindLegAssessment> { 
                        // The bands are mapped to 0 through 4 so that maxWithOrNull picks the
                        // worst band. Among HIGH legs with gusts of 60 and 70, the 70 wins, and a
                        // SEVERE leg with no gust beats both.
                        when (it.effectiveRiskBand) {
                            WindRiskBand.SEVERE -> 4
                            WindRiskBand.HIGH -> 3
                            WindRiskBand.CAUTION -> 2
                            WindRiskBand.LOW -> 1
                            WindRiskBand.UNKNOWN -> 0
                        }
                    }.thenBy { it.crosswindGustKmh ?: it.crosswindSpeedKmh ?: 0.0 }
                )
            }

            // peakWind is null when there is no assessment, no legs, or no leg with a sustained
            // crosswind speed, and then this section is omitted.
            if (peakWind != null) {
                Text(
                    text = "Peak Crosswind Ahead",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = colors.textPrimary
                )
                // A missing gust is stated as not reported rather than shown as zero.
                val gustStr = if (peakWind.crosswindGustKmh != null) {
                    "Crosswind gusts ${peakWind.crosswindGustKmh!!.roundToInt()} km/h"
                } else {
                    "Gusts not reported"
                }
                // The non-null assertion holds because the filter above kept only legs with a
                // crosswind speed. roundToInt turns 47.5 into 48.
                val sustainedStr = "Sustained crosswind ${peakWind.crosswindSpeedKmh!!.roundToInt()} km/h"
                // A null spoken label falls back to "Standard terrain". Otherwise its first
                // character is titlecased with Locale.ROOT, so the result does not depend on the
                // device locale.
                val className = WeatherAlertAnnouncer.exposureSpokenLabel(peakWind.exposureMatch.sourceType)
                    ?.replaceFirstChar { it.titlecase(Locale.ROOT) } ?: "Standard terrain"
                // A null station name leaves empty parentheses after the live source name.
                val ds = if (peakWind.windSource == WindDataSource.BOM_AWS_LIVE) 
                    "BOM AWS Live (${peakWind.stationName ?: ""})" 
                else 
                    "Open-Meteo Forecast"
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            color = colors.canvas,
                            shape = shapes.card
                        )
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The raw enum name is shown, giving for example "HIGH · Sustained crosswind
                    // 48 km/h · Crosswind gusts 71 km/h".
                    Text(
                        text = "${peakWind.effectiveRiskBand.name} · $sustainedStr · $gustStr",
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = colors.textPrimary
                    )
                    // A blank road name becomes "Route corridor". The rig label and its separator
                    // are added only when that label is not blank.
                    val roadName = peakWind.exposureMatch.roadName.takeIf { it.isNotBlank() } ?: "Route corridor"
                    val rigStr = state.activeRigLabel.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""
                    Text(
                        text = "$roadName ($className)$rigStr",
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.textSecondary
                    )
                    Text(
                        text = "Source: $ds",
                        style = MaterialTheme.typography.labelSmall,
                        color = colors.textSecondary
                    )
                }
            }

            // ── Storms along driving route ────────────────────────────────
            val storms = assessment?.stormInterceptions.orEmpty()
            // orEmpty above turns a null assessment into an empty list, so this header appears
            // only when there is at least one interception.
            if (storms.isNotEmpty()) {
                Text(
                    text = "Tracked Storms Crossing Route",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = colors.textPrimary
                )
                // A lead of 0 reads "On route now". A blank confidence is shown as "Tracked", and
                // the tier is uppercased with Locale.ROOT.
                storms.forEach { s ->
                    val label = if (s.leadMinutes == 0) "On route now" 
                                else "ETA match +${s.leadMinutes} min"
                    Text(
                        text = "• ${s.tier.uppercase(Locale.ROOT)} storm ($label, ${s.confidence.ifBlank { "Tracked" }})",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFFDC2626)
                    )
                }
            }

            val alerts = assessment?.correlatedAlerts.orEmpty()
            if (alerts.isNotEmpty()) {
                Text(
                    text = "BOM Warnings Along Route",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = colors.textPrimary
                )
                // sortedBy is stable, so alerts with the same action level keep their incoming
                // order. The when has no else branch, so a new action level will not compile until
                // it is ranked here.
                val sorted = alerts.sortedBy {
                    when (it.actionLevel) {
                        AlertActionLevel.ROUTE_HAZARD -> 0
                        AlertActionLevel.ADVISORY_CHECK_ROADS -> 1
                        AlertActionLevel.INFO_ONLY -> 2
                    }
                }
                sorted.forEach { a ->
                    val (tag, alertColor) = when (a.actionLevel) {
                        AlertActionLevel.ROUTE_HAZARD -> "ROUTE HAZARD" to Color(0xFFDC2626)
                        AlertActionLevel.ADVISORY_CHECK_ROADS -> "CHECK ROADS" to Color(0xFFD97706)
                        AlertActionLevel.INFO_ONLY -> "INFO ONLY" to colors.textSecondary
                    }
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                color = alertColor.copy(alpha = 0.08f),
                                shape = shapes.card
                            )
                            .padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        // A blank headline falls back to the alert's event name.
                        Text(
                            text = "$tag · ${a.alert.headline.takeIf { it.isNotBlank() } ?: a.alert.event}",
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = alertColor
                        )
                        // plainAdvice is shown as given, under the title line.
                        Text(
                            text = a.plainAdvice,
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.textPrimary
                        )
                    }
                }
            }

            // onRefresh runs before onOpenStormTracker. Unlike the header button, this one stays
            // enabled during a refresh, so it can call onRefresh again while one is already
            // running.
            Button(
                onClick = {
                    // Refresh and open the Storm Tracker together.
                    onRefresh()
                    onOpenStormTracker()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.brandOrange
                )
            ) {
                Text("Refresh Wind + Open Storm Tracker")
            }
            // The bottom spacer keeps the last button clear of the sheet's lower edge when
            // scrolled to the end.
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

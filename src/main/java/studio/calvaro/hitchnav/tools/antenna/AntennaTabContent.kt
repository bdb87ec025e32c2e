/*
 * The antenna director's tab chips and the list items of its two working tabs: the Free-to-Air
 * towers near the target (the locked tower with its compass dial, then the others by rank) and the
 * VAST dish solution (elevation, magnetic azimuth, sky-sight helper and LNB skew).
 */
package studio.calvaro.hitchnav.tools.antenna

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.theme.HitchNavExtendedColors
import studio.calvaro.hitchnav.ui.theme.HitchNavShapeTokens

/**
 * Draws one chip per AntennaTab entry in declaration order and marks the one equal to activeTab. A
 * null activeTab leaves every chip unselected. The row scrolls sideways instead of wrapping.
 */
@Composable
internal fun AntennaTabSelector(activeTab: AntennaTab?, onTabChange: (AntennaTab) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        AntennaTab.entries.forEach { tab -> AntennaChipButton(tab.label, tab == activeTab, { onTabChange(tab) }) }
    }
}

/** The towers tab; with no tower in range it points at the VAST dish instead. */
internal fun LazyListScope.towersList(
    lat: Double?,
    lon: Double?,
    colors: HitchNavExtendedColors,
    towers: List<RankedTvTransmitter>,
    selectedTowerId: String?,
    shapes: HitchNavShapeTokens,
    vastSolution: VastPointingSolution?,
) {
    // Both coordinates are needed. If either is null, the list shows the waiting line and returns
    // before the towers are read.
    if (lat == null || lon == null) {
        item(key = "fta_waiting") { Text("Waiting for a position: use GPS or set a target town.", color = colors.textSecondary) }
        return
    }
    // The locked tower is the one whose id matches selectedTowerId. If nothing matches, or the id
    // is null, the first tower is used. An empty list gives null.
    val locked = towers.firstOrNull { it.tower.id == selectedTowerId } ?: towers.firstOrNull()
    if (locked == null) {
        item(key = "fta_none") {
            HitchCard {
                Text("No free-to-air towers within range of this spot.", color = colors.textPrimary)
                // The VAST hint appears only when a solution exists. For example, an elevation of
                // 34.56 prints as "34.6°".
                vastSolution?.let {
                    Text(
                        String.format(Locale.US, "VAST satellite instead: dish %.1f° up, %s", it.elevationDeg, it.magneticAzimuthSummary),
                        color = colors.textSecondary,
                    )
                }
            }
        }
        return
    }
    // The orientation sensors are remembered inside this item, so their state belongs to the
    // locked tower's card.
    item(key = "fta_locked") {
        val sensors = rememberAntennaOrientation()
        HitchCard { FtaTvReceptionContent(locked, colors, sensors) }
    }
    // The remaining towers keep their list order. Lazy keys must be unique, so tower ids must not
    // repeat within the list.
    items(towers.filter { it != locked }, key = { "fta_" + it.tower.id }) { ranked ->
        HitchCard {
            Text("${ranked.tower.name} (${ranked.tower.state})", color = colors.textPrimary)
            // Distance and bearing are rounded to whole numbers. For example, 12.4 km and 87.6°
            // print as "12 km" and "88° magnetic".
            Text(
                String.format(Locale.US, "%.0f km %s · %.0f° magnetic · %s", ranked.distanceKm, ranked.cardinal, ranked.magneticBearingDeg, ranked.signalHint),
                color = colors.textSecondary,
            )
        }
    }
}

/** The VAST tab: where to point the dish from the target, and the live sky-sight helper. */
internal fun LazyListScope.vastDishItems(solution: VastPointingSolution?, sensors: AntennaSensorState, colors: HitchNavExtendedColors) {
    if (solution == null) {
        item(key = "vast_waiting") { Text("Waiting for a position: use GPS or set a target town.", color = colors.textSecondary) }
        return
    }
    // The two metric cards each take weight 1, so they share the row's width equally.
    item(key = "vast_metrics") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            VastMetricCard("ELEVATION", String.format(Locale.US, "%.1f°", solution.elevationDeg), "above the horizon", Modifier.weight(1f))
            VastMetricCard(
                "AZIMUTH", solution.magneticAzimuthSummary,
                String.format(Locale.US, "%s · %.0f° true", solution.cardinalDirection, solution.trueAzimuthDeg), Modifier.weight(1f),
            )
        }
    }
    item(key = "vast_sky") {
        // The target magnetic azimuth and elevation go in alongside the live heading and tilt, in
        // that order, so the helper can compare where the dish should point with where the device
        // points.
        VastSkySightHelper(solution.magneticAzimuthDeg, solution.elevationDeg, sensors.magneticHeadingDeg, sensors.elevationTiltDeg)
    }
    item(key = "vast_lnb") { LnbSkewDialGraphic(solution.lnbSkewDeg, solution.lnbTwistSummary) }
}

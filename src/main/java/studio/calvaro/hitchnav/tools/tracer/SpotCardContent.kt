/*
 * Lays out one marked spot as three stacked rows inside the caller's column: the title and details
 * with an optional distance, then Backtrack and Delete, then the Map, Share and trip actions. It
 * keeps no state of its own. Button clicks either write into the caller's MutableState holders
 * (banner text, share target) or call the repository and callbacks. The caller reacts by observing
 * those holders.
 */
package studio.calvaro.hitchnav.tools.tracer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import studio.calvaro.hitchnav.core.data.MarkedSpotRecord
import studio.calvaro.hitchnav.ui.theme.HitchNavExtendedColors

/**
 * ColumnScope as the receiver lets the three rows stack inside the caller's column.
 */
@Composable
internal fun ColumnScope.SpotCardContent(
    distStr: String?,
    colors: HitchNavExtendedColors,
    spot: MarkedSpotRecord,
    spotMode: TracerTravelMode,
    dateStr: String,
    pointsCount: Int,
    tracerRepository: TracerRepository,
    localBanner: MutableState<String?>,
    onShowOnMap: (MarkedSpotRecord) -> Unit,
    canShareTrail: Boolean,
    onAddToTrip: (MarkedSpotRecord) -> String?,
    shareTargetSpot: MutableState<MarkedSpotRecord?>,
) {
    // Row 1: title + optional distance pill
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width the distance pill leaves over, so long
        // labels wrap instead of pushing the pill off the card.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = spot.label,
                color = colors.textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
            // The subtitle joins the mode label, the category label looked up from the stored
            // code, the date and the point count with middle dots, so a count of 12 ends in "12
            // pts".
            Text(
                text = spotMode.label + " \u00b7 " +
                    MarkedSpotCategory.fromCode(spot.category).label + " \u00b7 " + dateStr +
                    " \u00b7 " + pointsCount + " pts",
                color = colors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // A null distance leaves out the pill, and the title column then takes the whole row.
        if (distStr != null) {
            Text(
                text = distStr,
                color = colors.forestEucalyptus,
                fontWeight = FontWeight.Bold,
                // Tabular digits keep the distance width stable
                style = MaterialTheme.typography.labelLarge.copy(fontFeatureSettings = "tnum"),
            )
        }
    }
    // Row 2: backtrack and delete
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The string that startBacktrack returns replaces the local banner. Weights 1 and 0.45
        // give Backtrack about 69% of the row, since 1 / 1.45 ≈ 0.69, less the 6dp gap.
        TracerActionButton(
            "Backtrack",
            colors.forestEucalyptus,
            colors.onChrome,
            Modifier.weight(1f),
            56,
            onClick = { localBanner.value = tracerRepository.startBacktrack(spot) },
        )
        // Delete only calls the repository, so nothing from it reaches the banner.
        TracerActionButton(
            "Del",
            Color(0xFFB71C1C).copy(alpha = 0.14f),
            Color(0xFFC62828),
            Modifier.weight(0.45f),
            48,
            onClick = { tracerRepository.deleteSpot(spot.id) },
        )
    }
    // Row 3: map, share and trip actions
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The Map button appears only for DRIVE spots. In other modes the remaining buttons split
        // the row equally.
        if (spotMode == TracerTravelMode.DRIVE) {
            TracerActionButton(
                "Map",
                colors.mutedWell,
                colors.textPrimary,
                Modifier.weight(1f),
                48,
                onClick = { onShowOnMap(spot) },
            )
        }
        // Share only stores the spot as the share target, and whoever observes that holder does
        // the sharing.
        if (canShareTrail) {
            TracerActionButton(
                "Share",
                colors.mutedWell,
                colors.textPrimary,
                Modifier.weight(1f),
                48,
                onClick = { shareTargetSpot.value = spot },
            )
        }
        // Add to Trip is always shown. Whatever the callback returns, including null, is stored in
        // the banner.
        TracerActionButton(
            "Add to Trip",
            colors.mutedWell,
            colors.textPrimary,
            Modifier.weight(1f),
            48,
            onClick = { localBanner.value = onAddToTrip(spot) },
        )
    }
}

/*
 * Draws the map's data freshness UI in Compose: a small tappable pill for one FreshnessLevel, and
 * a full-screen sheet that lists datasets with their age and a status badge. Both pick colors from
 * HitchNavTheme by mapping FRESH, STALE and EXPIRED onto the good, warn and muted palettes.
 * Neither composable holds state. The caller owns the dataset list, the refresh flag and the
 * status note, and receives taps through onClick, onRefreshNow and onClose. It must also set and
 * clear isRefreshing itself to lock and unlock the refresh button.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import studio.calvaro.hitchnav.core.data.DatasetFreshness
import studio.calvaro.hitchnav.core.data.FreshnessLevel
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.outbackMinTap

/**
 * A small freshness badge shown on the map. Calls [onClick] when tapped.
 */
@Composable
fun MapDataFreshnessPill(
    level: FreshnessLevel,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    // The when has no else branch, so a new FreshnessLevel constant will not compile until a color
    // triple is chosen here. EXPIRED uses the plain card surface and subtle border instead of a
    // warning tint.
    val (background, border, text) = when (level) {
        FreshnessLevel.FRESH -> Triple(colors.goodBg, colors.priceEmerald, colors.goodText)
        FreshnessLevel.STALE -> Triple(colors.warnBg, colors.cautionAmber, colors.warnText)
        FreshnessLevel.EXPIRED -> Triple(colors.surfaceCard, colors.borderSubtle, colors.textSecondary)
    }
    // Modifier order matters here: clip comes before background, border and clickable, so the fill
    // and the ripple stay inside the pill shape. Padding comes last, so the whole padded area
    // takes taps. heightIn keeps the pill at least 36 dp tall.
    Box(
        modifier = modifier
            .heightIn(min = 36.dp)
            .clip(shapes.pill)
            .background(background)
            .border(1.dp, border, shapes.pill)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // softWrap false with maxLines 1 keeps the badge on a single line, so the pill's height
        // does not change with the label.
        Text(
            text = level.compactBadge,
            color = text,
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * The data freshness sheet. Lists each dataset with its age and a status badge,
 * an optional status note, and a refresh button. Tapping the scrim or CLOSE
 * calls [onClose].
 */
@Composable
fun DataFreshnessSheet(
    datasets: List<DatasetFreshness>,
    isRefreshing: Boolean,
    statusNote: String?,
    onRefreshNow: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes

    // A translucent dark scrim covers the whole screen. Because clickable comes before padding,
    // taps in the 14 dp margin around the card also call onClose.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xB30F1A13))
            .clickable(role = Role.Button, onClick = onClose)
            .padding(14.dp),
        contentAlignment = Alignment.Center,
    ) {
        HitchCard(
            modifier = Modifier
                .fillMaxWidth()
                .pointerInput(Unit) { detectTapGestures { } },
        ) {
            // verticalScroll lets a long dataset list scroll inside the card instead of running
            // past the screen, and spacedBy puts 10 dp between every child, including the optional
            // note.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(text = "DATA FRESHNESS", color = colors.sectionLabel, style = MaterialTheme.typography.labelLarge)
                    Text(
                        text = "CLOSE",
                        modifier = Modifier
                            .clip(shapes.pill)
                            .clickable(role = Role.Button, onClick = onClose)
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        color = colors.forestEucalyptus,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                Text(
                    text = "HitchNav works offline with your saved maps, servos, and camps. " +
                        "Refresh whenever you pass through town.",
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )

                // Adds one row per dataset, in list order. An empty list adds no rows and leaves
                // only the header, the intro text, the optional note and the button.
                datasets.forEach { dataset ->
                    val pair = when (dataset.level) {
                        FreshnessLevel.FRESH -> colors.goodBg to colors.goodText
                        FreshnessLevel.STALE -> colors.warnBg to colors.warnText
                        // This mapping repeats the pill's colors, except that EXPIRED uses
                        // mutedWell for its badge. That is the same color as the row background,
                        // so an expired badge sits on the row with no visible fill.
                        FreshnessLevel.EXPIRED -> colors.mutedWell to colors.textSecondary
                    }
                    val pillBg = pair.first
                    val pillText = pair.second
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(shapes.control)
                            .background(colors.mutedWell)
                            .border(1.dp, colors.borderSubtle, shapes.control)
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        // weight(1f) gives the name and age column all the width left after the 8
                        // dp spacer and the badge. Long names then wrap inside the column instead
                        // of pushing the badge off the row.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(dataset.dataset.displayName, color = colors.textPrimary, style = MaterialTheme.typography.titleSmall)
                            Text(dataset.ageFormatted, color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
                        }
                        Spacer(Modifier.width(8.dp))
                        Box(
                            modifier = Modifier.clip(shapes.pill).background(pillBg).padding(horizontal = 9.dp, vertical = 4.dp),
                        ) {
                            Text(
                                dataset.compactBadge,
                                color = pillText,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }

                // A null note adds nothing to the column, so it also adds no extra spacing.
                statusNote?.let {
                    Text(
                        it,
                        color = colors.forestEucalyptus,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // While isRefreshing is true, the button is muted and its clickable is disabled,
                // so onRefreshNow cannot fire again during a refresh that is already running. The
                // caller must set the flag back to false to re-enable the button. outbackMinTap
                // sets the minimum tap height.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = outbackMinTap)
                        .clip(shapes.control)
                        .background(if (isRefreshing) colors.mutedWell else colors.brandOrange)
                        .border(1.dp, if (isRefreshing) colors.borderSubtle else colors.brandOrangeLip, shapes.control)
                        .clickable(enabled = !isRefreshing, role = Role.Button, onClick = onRefreshNow)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label follows the same flag as the button's background, border and
                    // enabled state, so all four change together when isRefreshing flips.
                    Text(
                        text = if (isRefreshing) "REFRESHING DATASETS..." else "REFRESH NOW WHEN ONLINE",
                        color = if (isRefreshing) colors.textSecondary else colors.onBrandOrange,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
    }
}

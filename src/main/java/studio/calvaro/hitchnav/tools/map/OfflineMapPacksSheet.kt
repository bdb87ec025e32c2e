/*
 * Draws a full-screen sheet for managing offline map packs, built entirely from one
 * OfflineMapsSnapshot passed in by the caller. It keeps no state of its own. Every tap is
 * forwarded through a callback, so the screen only changes when the caller supplies a new
 * snapshot. The layout is a header bar with check and close controls, then a lazy list: a storage
 * and freshness card, an optional warning banner, and one RegionPackCard per region. Each region
 * card turns its download state into a status label, a colour, an optional progress bar and a set
 * of buttons, all drawn with the shared PackButton.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import studio.calvaro.hitchnav.core.data.OfflineMapStorage
import studio.calvaro.hitchnav.core.data.OfflineMapsSnapshot
import studio.calvaro.hitchnav.core.data.OfflineRegionDownloadState
import studio.calvaro.hitchnav.core.data.OfflineRegionUiState
import studio.calvaro.hitchnav.ui.CloseGlyphIcon
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.outbackMinTap

/**
 * Entry point for the sheet. onDownloadOrResume receives the whole OfflineRegionUiState, while
 * pause, update and delete receive only the region id string taken from region.region.id.
 */
@Composable
fun OfflineMapPacksSheet(
    snapshot: OfflineMapsSnapshot,
    onCheckFreshness: () -> Unit,
    onToggleWifiOnly: (Boolean) -> Unit,
    onDownloadOrResume: (OfflineRegionUiState) -> Unit,
    onPause: (String) -> Unit,
    onUpdateRegion: (String) -> Unit,
    onDeleteRegion: (String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes

    // The outer column fills the given modifier's bounds with the canvas colour. It stacks a fixed
    // header above a list that takes the remaining height.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.canvas)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.forestEucalyptus)
        ) {
            // The title takes weight 1f, so the check and close controls keep their natural width
            // at the right edge and a long title cannot push them off screen.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp)
            ) {
                Text(
                    text = "Offline Map Packs",
                    style = MaterialTheme.typography.titleLarge,
                    color = colors.onChrome,
                    modifier = Modifier.weight(1f)
                )
                // Only the label changes while snapshot.isRefreshing is true. The button stays
                // clickable in both states and still calls onCheckFreshness.
                PackButton(
                    label = if (snapshot.isRefreshing) "CHECKING..." else "CHECK",
                    bgColor = colors.brandOrange,
                    borderColor = colors.brandOrangeLip,
                    textColor = colors.onBrandOrange,
                    onClick = onCheckFreshness
                )
                Spacer(Modifier.width(8.dp))
                // The close target is square, sized to outbackMinTap, with a translucent white
                // fill and border so it sits over the header colour. Clip comes before background
                // and clickable, so both the fill and the ripple follow shapes.control.
                Box(
                    modifier = Modifier
                        .size(outbackMinTap)
                        .clip(shapes.control)
                        .background(Color(0x26FFFFFF))
                        .border(1.dp, Color(0x38FFFFFF), shapes.control)
                        .clickable(role = Role.Button, onClick = onClose),
                    contentAlignment = Alignment.Center
                ) {
                    CloseGlyphIcon(
                        tint = colors.onChrome,
                        size = 20.dp
                    )
                }
            }
            // A one-dp hairline drawn under the header row, inside the header column, so it spans
            // the full width.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(colors.sunsetGoldHairline)
            )
        }

        // The list order is fixed: the storage card first, the banner second when present, then
        // regions in the order snapshot.regions gives them. Items are spaced 12.dp apart with
        // 14.dp outer padding.
        LazyColumn(
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.fillMaxSize()
        ) {
            item {
                StorageAndFreshnessCard(
                    snapshot = snapshot,
                    onToggleWifiOnly = onToggleWifiOnly
                )
            }
            // The banner item is only added when statusBanner is non-null and not blank.
            // isNullOrBlank lets Kotlin smart-cast statusBanner to a non-null String for the Text
            // below.
            if (!snapshot.statusBanner.isNullOrBlank()) {
                item {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(shapes.control)
                            .background(colors.warnBg)
                            .border(1.dp, colors.brandOrange, shapes.control)
                            .padding(12.dp)
                    ) {
                        Text(
                            text = snapshot.statusBanner,
                            style = MaterialTheme.typography.bodyMedium,
                            color = colors.warnText
                        )
                    }
                }
            }
            // Keying by region.id keeps each card's identity across snapshot updates. Compose's
            // lazy lists throw if two items share a key, so region ids must be unique within the
            // list. Each lambda captures its own region, so a tap always reports the card it came
            // from.
            items(
                items = snapshot.regions,
                key = { it.region.id }
            ) { region ->
                RegionPackCard(
                    item = region,
                    onDownloadOrResume = { onDownloadOrResume(region) },
                    onPause = { onPause(region.region.id) },
                    onUpdate = { onUpdateRegion(region.region.id) },
                    onDelete = { onDeleteRegion(region.region.id) }
                )
            }
        }
    }
}

/**
 * Summary card for the base archive, storage figures and the Wi-Fi-only preference. It reads
 * snapshot.storageSummary and snapshot.wifiOnly only.
 */
@Composable
private fun StorageAndFreshnessCard(
    snapshot: OfflineMapsSnapshot,
    onToggleWifiOnly: (Boolean) -> Unit
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    val summary = snapshot.storageSummary
    // A missing archive path takes precedence over the stale flag. A summary with a null path and
    // pmTilesIsStale true shows "NO ARCHIVE", not "UPDATE DUE".
    val archiveStatus = when {
        summary.pmTilesArchivePath == null -> "NO ARCHIVE"
        summary.pmTilesIsStale -> "UPDATE DUE"
        else -> "FRESH"
    }
    // Uses the same branch order as archiveStatus, so each label keeps its colour: grey for no
    // archive, amber for stale, emerald for fresh.
    val archiveColor = when {
        summary.pmTilesArchivePath == null -> colors.textSecondary
        summary.pmTilesIsStale -> colors.cautionAmber
        else -> colors.priceEmerald
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shapes.card)
            .background(colors.surfaceCard)
            .border(1.dp, colors.borderSubtle, shapes.card)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "STORAGE & FRESHNESS",
                style = MaterialTheme.typography.labelLarge,
                color = colors.sectionLabel
            )
            Text(
                text = archiveStatus,
                style = MaterialTheme.typography.labelMedium,
                color = archiveColor
            )
        }

        // Three equal-weight metric boxes with 8.dp spacers between them. Each box gets a third of
        // the width left after the spacers, whatever its text length.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            MetricBox(
                label = "SAVED PACKS",
                value = summary.completedRegionCount.toString(),
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(8.dp))
            // Both byte counts go through OfflineMapStorage.formatBytes, the same formatter
            // RegionPackCard uses for completed packs, so sizes read the same way across the
            // sheet.
            MetricBox(
                label = "MAP SIZE",
                value = OfflineMapStorage.formatBytes(summary.totalOfflineMapBytes),
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(8.dp))
            MetricBox(
                label = "FREE SPACE",
                value = OfflineMapStorage.formatBytes(summary.availableDeviceBytes),
                modifier = Modifier.weight(1f)
            )
        }

        // take(10) keeps the first ten characters. For an ISO-8601 timestamp that is the
        // yyyy-MM-dd date part. A string shorter than ten characters is shown whole.
        if (!summary.pmTilesBuildIso.isNullOrBlank()) {
            Text(
                text = "Base pack built: ${summary.pmTilesBuildIso.take(10)}",
                style = MaterialTheme.typography.labelMedium,
                color = colors.textSecondary
            )
        }

        val toggleShape = shapes.control
        // The whole row acts as the switch, with Role.Switch for accessibility. A tap sends the
        // inverse of the current snapshot.wifiOnly, and the border, subtitle and ON/OFF text only
        // change once a new snapshot arrives with the new value.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = outbackMinTap)
                .clip(toggleShape)
                .background(colors.mutedWell)
                .border(
                    1.dp,
                    if (snapshot.wifiOnly) colors.priceEmerald else colors.borderSubtle,
                    toggleShape
                )
                .clickable(role = Role.Switch) { onToggleWifiOnly(!snapshot.wifiOnly) }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "WI-FI ONLY DOWNLOADS",
                    style = MaterialTheme.typography.labelLarge,
                    color = colors.textPrimary
                )
                Text(
                    text = if (snapshot.wifiOnly) {
                        "Protects your mobile data"
                    } else {
                        "Allows mobile data downloads"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.textSecondary
                )
            }
            // ON is shown in emerald, matching the row border. OFF is shown in amber, since that
            // setting allows mobile data.
            Text(
                text = if (snapshot.wifiOnly) "ON" else "OFF",
                style = MaterialTheme.typography.labelLarge,
                color = if (snapshot.wifiOnly) colors.priceEmerald else colors.cautionAmber
            )
        }
    }
}

/**
 * Small labelled tile used for the three storage figures. The caller's modifier comes first so the
 * weight applies before clip, background and padding.
 */
@Composable
private fun MetricBox(
    label: String,
    value: String,
    modifier: Modifier = Modifier
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    Column(
        modifier = modifier
            .clip(shapes.control)
            .background(colors.mutedWell)
            .border(1.dp, colors.borderSubtle, shapes.control)
            .padding(10.dp)
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = colors.textSecondary
        )
        Text(
            text = value,
            style = MaterialTheme.typography.titleMedium,
            color = colors.textPrimary
        )
    }
}

/**
 * One card per region, driven by item.state. It is internal rather than private, so it can be used
 * outside this file within the module.
 */
@Composable
internal fun RegionPackCard(
    item: OfflineRegionUiState,
    onDownloadOrResume: () -> Unit,
    onPause: () -> Unit,
    onUpdate: () -> Unit,
    onDelete: () -> Unit
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    // This when is exhaustive over OfflineRegionDownloadState, so a new enum value fails
    // compilation here until it gets a label. For example, DOWNLOADING with progressPercent 42
    // reads "DOWNLOADING 42%", and NOT_DOWNLOADED shows the region's estimate as "~N MB".
    val stateLabel = when (item.state) {
        OfflineRegionDownloadState.NOT_DOWNLOADED -> "NOT SAVED • ~${item.region.estimatedSizeMb} MB"
        OfflineRegionDownloadState.DOWNLOADING -> "DOWNLOADING ${item.progressPercent}%"
        OfflineRegionDownloadState.PAUSED -> "PAUSED ${item.progressPercent}%"
        OfflineRegionDownloadState.COMPLETED -> "SAVED • ${OfflineMapStorage.formatBytes(item.downloadedBytes)}"
        OfflineRegionDownloadState.FAILED -> "FAILED"
    }
    // Colours follow the same states as the labels: emerald for saved, red for failed, blue for
    // active, amber for paused, grey for not saved.
    val stateColor = when (item.state) {
        OfflineRegionDownloadState.COMPLETED -> colors.priceEmerald
        OfflineRegionDownloadState.FAILED -> colors.alertRed
        OfflineRegionDownloadState.DOWNLOADING -> colors.skyBlue
        OfflineRegionDownloadState.PAUSED -> colors.cautionAmber
        OfflineRegionDownloadState.NOT_DOWNLOADED -> colors.textSecondary
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shapes.card)
            .background(colors.surfaceCard)
            .border(1.dp, colors.borderSubtle, shapes.card)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The name is limited to one line with an ellipsis and takes weight 1f, so the status
            // label on the right always keeps its full width.
            Text(
                text = item.region.name,
                style = MaterialTheme.typography.titleMedium,
                color = colors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = stateLabel,
                style = MaterialTheme.typography.labelMedium,
                color = stateColor
            )
        }

        Text(
            text = item.region.coverageSubtitle,
            style = MaterialTheme.typography.bodySmall,
            color = colors.textSecondary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )

        // The progress bar appears only while a download is active or paused. In the other states
        // progressFraction is never read.
        if (item.state == OfflineRegionDownloadState.DOWNLOADING ||
            item.state == OfflineRegionDownloadState.PAUSED
        ) {
            // The track is a pill-shaped, full-width, 8.dp bar. The inner box's width is a
            // fraction of the track, so a progressFraction of 0.5 fills half of it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .clip(shapes.pill)
                    .background(colors.mutedWell)
                    .border(1.dp, colors.borderSubtle, shapes.pill)
            ) {
                // A small minimum keeps the bar visible at 0%.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(item.progressFraction.coerceIn(0.02f, 1f))
                        .fillMaxHeight()
                        .background(
                            if (item.state == OfflineRegionDownloadState.DOWNLOADING) {
                                // Blue fill while downloading, matching the DOWNLOADING state
                                // colour.
                                colors.skyBlue
                            } else {
                                // Orange fill while paused, matching the RESUME button rather than
                                // the amber PAUSED label.
                                colors.brandOrange
                            }
                        )
                )
            }
        }

        // The error text is shown whenever it is non-blank, whatever the state, between the
        // progress area and the buttons.
        if (!item.errorMessage.isNullOrBlank()) {
            Text(
                text = item.errorMessage,
                style = MaterialTheme.typography.bodySmall,
                color = colors.alertRed
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Buttons are chosen per state by another exhaustive when. PAUSED and FAILED share the
            // same onDownloadOrResume callback and differ only in the label. DOWNLOADING offers
            // only PAUSE, with no DELETE. The primary button takes weight 1f, while DELETE keeps
            // its natural width at the end of the row.
            when (item.state) {
                OfflineRegionDownloadState.NOT_DOWNLOADED -> {
                    PackButton(
                        label = "DOWNLOAD",
                        bgColor = colors.brandOrange,
                        borderColor = colors.brandOrangeLip,
                        textColor = colors.onBrandOrange,
                        onClick = onDownloadOrResume,
                        modifier = Modifier.weight(1f)
                    )
                }
                OfflineRegionDownloadState.DOWNLOADING -> {
                    PackButton(
                        label = "PAUSE",
                        bgColor = colors.secondaryActionBg,
                        borderColor = colors.deepEucalyptus,
                        textColor = colors.secondaryActionText,
                        onClick = onPause,
                        modifier = Modifier.weight(1f)
                    )
                }
                OfflineRegionDownloadState.PAUSED, OfflineRegionDownloadState.FAILED -> {
                    PackButton(
                        label = if (item.state == OfflineRegionDownloadState.FAILED) "RETRY" else "RESUME",
                        bgColor = colors.brandOrange,
                        borderColor = colors.brandOrangeLip,
                        textColor = colors.onBrandOrange,
                        onClick = onDownloadOrResume,
                        modifier = Modifier.weight(1f)
                    )
                    PackButton(
                        label = "DELETE",
                        bgColor = colors.badBg,
                        borderColor = colors.alertRed,
                        textColor = colors.badText,
                        onClick = onDelete
                    )
                }
                // A saved pack can be updated or deleted. UPDATE uses the secondary action style,
                // because the pack is already usable offline.
                OfflineRegionDownloadState.COMPLETED -> {
                    PackButton(
                        label = "UPDATE",
                        bgColor = colors.secondaryActionBg,
                        borderColor = colors.deepEucalyptus,
                        textColor = colors.secondaryActionText,
                        onClick = onUpdate,
                        modifier = Modifier.weight(1f)
                    )
                    PackButton(
                        label = "DELETE",
                        bgColor = colors.badBg,
                        borderColor = colors.alertRed,
                        textColor = colors.badText,
                        onClick = onDelete
                    )
                }
            }
        }
    }
}

/**
 * Shared tappable label used in the header and in every region card. The caller's modifier is
 * applied first, so a weight from a Row applies to the whole button. The minimum height of
 * outbackMinTap keeps short labels at a full tap size. Padding comes after clickable, so the
 * padded area also responds to taps.
 */
@Composable
private fun PackButton(
    label: String,
    bgColor: Color,
    borderColor: Color,
    textColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val shapes = HitchNavTheme.shapes
    Box(
        modifier = modifier
            .heightIn(min = outbackMinTap)
            .clip(shapes.control)
            .background(bgColor)
            .border(1.dp, borderColor, shapes.control)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelLarge,
            color = textColor
        )
    }
}

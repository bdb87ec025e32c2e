/*
 * Draws the app's frame around the screen content: a top bar with the destination title, an
 * offline-readiness sign, a truck-stop count, pending-submission and sync text, and a
 * hazard-report link and sheet, plus a bottom dock and a side rail for navigation. Every value
 * comes in as a parameter and every tap goes out through a callback, so this code holds no state
 * of its own. The top bar picks one of two layouts from the window width size class. The dock and
 * the rail both loop over DOCK_NAV_ITEMS, so they always show the same destinations in the same
 * order, each marking the item equal to the current destination.
 */
package studio.calvaro.hitchnav.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * Builds the top bar from the caller's state and picks the dense or the roomy layout from
 * sizeClass. The offline, camp and pending values feed the sign chips and the text lines, and the
 * three hazard callbacks go to the link and the sheet. The hazard sheet sits at the bottom of the
 * same column, so while it is open it pushes the bar taller instead of floating over the content.
 */
@Composable
private fun HitchNavTopBar(
    destination: CockpitDestination,
    hazardReport: HazardReportUiState?,
    hazardSent: Boolean,
    sizeClass: WindowWidthSizeClass,
    offlineReady: Boolean,
    offlineProgress: Float?,
    campCount: Int,
    pendingSubmissionCount: Int,
    syncStatus: String?,
    onOpenHazardReport: () -> Unit,
    onSubmitHazardReport: () -> Unit,
    onDismissHazardReport: () -> Unit,
    onToggleOfflineReady: () -> Unit,
) {
    // The gradient is drawn on the outer Box, and the muted overlay on the inner Column is laid on
    // top of it, so the two colours mix.
    val gradient = highwayRampGradient()
    // True only for Compact and Medium widths. It is read only in the roomy layout, where it
    // decides whether the sync status line appears.
    val compactSecondaryControls =
        sizeClass == WindowWidthSizeClass.Compact || sizeClass == WindowWidthSizeClass.Medium
    // True only for Compact widths. It picks the dense layout and the smaller
    // bottom padding of 6dp instead of 8dp.
    val crampedTopBar =
        sizeClass == WindowWidthSizeClass.Compact

    // background comes before statusBarsPadding, so the gradient also fills the area behind the
    // status bar while the content starts below it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(gradient)
            .statusBarsPadding()
            .testTag(HitchNavTestTags.HighwayRampTopBar)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(HitchNavColors.HitchOverlayMuted)
                .padding(bottom = if (crampedTopBar) 6.dp else 8.dp)
        ) {
            // The dense layout uses tighter padding and spacing, a short "Sent" label and a
            // combined meta row. Both branches tag their link HazardReportButton, and only one
            // branch is composed at a time, so the tag stays unique.
            if (crampedTopBar) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 10.dp, end = 8.dp, top = 3.dp, bottom = 1.dp),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                ) {
                    // The "Enable" link appears only when the model is not ready and no
                    // preparation has started (offlineProgress is null). Once progress is
                    // reported, the sign chip shows the preparation state instead.
                    TopBarHeadlineRow(
                        destination = destination,
                        showOfflineToggle = !offlineReady && offlineProgress == null,
                        onToggleOfflineReady = onToggleOfflineReady,
                    )
                    // Shows the sent note only after the sheet has closed and finished submitting.
                    // The full rule is in hasSubmittedHazardReport.
                    if (hasSubmittedHazardReport(hazardReport, hazardSent)) {
                        Text(
                            text = "Sent",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = HitchNavColors.HitchAmber,
                            ),
                        )
                    }
                    // Puts the sign chip, the camp count, the pending count and the sync text on
                    // one line, in place of the separate lines the roomy layout uses.
                    TopBarOperationalMetaRow(
                        offlineReady = offlineReady,
                        offlineProgress = offlineProgress,
                        campCount = campCount,
                        pendingSubmissionCount = pendingSubmissionCount,
                        syncStatus = syncStatus,
                        onToggleOfflineReady = onToggleOfflineReady,
                    )
                    // Arranging with spacedBy and Alignment.End pushes the single link to the
                    // right edge of the full-width row.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CockpitTextLink(
                            text = "Report hazard",
                            onClick = onOpenHazardReport,
                            modifier = Modifier.testTag(HitchNavTestTags.HazardReportButton),
                            textStyle = MaterialTheme.typography.labelSmall.copy(
                                fontWeight = FontWeight.SemiBold,
                                color = HitchNavColors.HitchMapWarningText,
                            ),
                        )
                    }
                }
            } else {
                // The roomy layout spreads the same information over several lines with wider
                // padding. It spells out the pending count and the sent note in full words.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = 14.dp,
                            end = 12.dp,
                            top = 6.dp,
                        ),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    TopBarHeadlineRow(
                        destination = destination,
                        showOfflineToggle = !offlineReady && offlineProgress == null,
                        onToggleOfflineReady = onToggleOfflineReady,
                    )
                    // Uses the same rule as the dense branch, with a longer message.
                    if (hasSubmittedHazardReport(hazardReport, hazardSent)) {
                        Text(
                            text = "Hazard report sent (offline-first)",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = HitchNavColors.HitchAmber,
                            ),
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) makes the inner row take the whole width, and its End
                        // alignment packs both chips to the right with 10dp between them.
                        Row(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // expandedLayout gives the sign a minimum width of 120dp so its text
                            // has room in this wider row.
                            OfflineHighwaySignChip(
                                offlineReady = offlineReady,
                                offlineProgress = offlineProgress,
                                expandedLayout = true,
                                onToggle = onToggleOfflineReady,
                                modifier = Modifier.testTag(HitchNavTestTags.TopBarHighwayOfflineSign)
                            )
                            OfflineSignCampsCountChip(
                                campCount = campCount,
                                modelReady = offlineReady,
                            )
                        }
                    }
                    // Adds a plural ending to the word: a count of 1 gives "1 submission pending"
                    // and 3 gives "3 submissions pending". Nothing is shown at zero.
                    if (pendingSubmissionCount > 0) {
                        Text(
                            text = "$pendingSubmissionCount submission${if (pendingSubmissionCount == 1) "" else "s"} pending",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = HitchNavColors.HitchNightSecondaryText,
                            ),
                        )
                    }
                    // Shows the sync status only when compactSecondaryControls is true and the
                    // text is not null or blank. The smart cast from isNullOrBlank lets syncStatus
                    // be passed as a non-null String.
                    if (compactSecondaryControls && !syncStatus.isNullOrBlank()) {
                        Text(
                            text = syncStatus,
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = HitchNavColors.HitchNightSecondaryText,
                            ),
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CockpitTextLink(
                            text = "Report hazard",
                            onClick = onOpenHazardReport,
                            modifier = Modifier.testTag(HitchNavTestTags.HazardReportButton),
                            textStyle = MaterialTheme.typography.labelMedium.copy(
                                fontWeight = FontWeight.Medium,
                                color = HitchNavColors.HitchMapWarningText,
                            ),
                        )
                    }
                }
            }

            // A null report or one with isOpen false shows no sheet. The comparison with true
            // handles both cases without a separate null check.
            if (hazardReport?.isOpen == true) {
                HazardReportSheet(
                    state = hazardReport,
                    onSubmit = onSubmitHazardReport,
                    onDismiss = onDismissHazardReport,
                )
            }
        }
    }
}

/**
 * Runs top to bottom through three stops from the HitchNav palette. The top bar uses it as the
 * base under its muted overlay.
 */
@Composable
private fun highwayRampGradient(): Brush = Brush.verticalGradient(
    colors = listOf(
        HitchNavColors.HitchNavy700,
        HitchNavColors.HitchHighwayBannerDeep,
        HitchNavColors.HitchNightMountain,
    ),
)

/**
 * Puts the screen title on the left and an optional "Enable" link on the right. The caller decides
 * whether the link is shown.
 */
@Composable
private fun TopBarHeadlineRow(
    destination: CockpitDestination,
    showOfflineToggle: Boolean,
    onToggleOfflineReady: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // weight(1f) lets the title take all width the link does not use, which keeps the link at
        // the end of the row.
        Text(
            text = destination.screenTitle,
            style = MaterialTheme.typography.labelMedium,
            color = HitchNavColors.HitchHighwaySignWhite,
            modifier = Modifier.weight(1f),
        )
        if (showOfflineToggle) {
            CockpitTextLink(
                text = "Enable",
                onClick = onToggleOfflineReady,
                textStyle = MaterialTheme.typography.labelSmall.copy(
                    color = HitchNavColors.HitchAmber,
                ),
            )
        }
    }
}

/**
 * Splits the dense meta line into two halves of equal weight. The sign chip takes the left half,
 * and the camp chip with the pending and sync text takes the right half.
 */
@Composable
private fun TopBarOperationalMetaRow(
    offlineReady: Boolean,
    offlineProgress: Float?,
    campCount: Int,
    pendingSubmissionCount: Int,
    syncStatus: String?,
    onToggleOfflineReady: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        OfflineHighwaySignChip(
            offlineReady = offlineReady,
            offlineProgress = offlineProgress,
            onToggle = onToggleOfflineReady,
            modifier = Modifier
                .weight(1f)
                .testTag(HitchNavTestTags.TopBarHighwayOfflineSign)
        )
        // Pending and sync text are added only when they have something to say, so this half
        // shrinks to just the camp chip when the count is zero and the status is blank.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            OfflineSignCampsCountChip(
                campCount = campCount,
                modelReady = offlineReady,
            )
            // The count is shown as a bare number in brackets, such as "(2)", to save space
            // compared with the roomy layout's wording.
            if (pendingSubmissionCount > 0) {
                Text(
                    text = "($pendingSubmissionCount)",
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = HitchNavColors.HitchNightSecondaryText,
                    ),
                )
            }
            // Kept to a single line so a long status cannot make the top bar taller.
            if (!syncStatus.isNullOrBlank()) {
                Text(
                    text = syncStatus,
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = HitchNavColors.HitchNightSecondaryText,
                    ),
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Returns true only when hazardSent is true and the report is non-null, closed and not submitting.
 * A null report always gives false. Elvis binds tighter than &&, so the trailing "?: false"
 * applies only to the isSubmitting check. For example, sent true, isOpen false and isSubmitting
 * false gives true, while the same values with isSubmitting true give false.
 */
@Composable
private fun hasSubmittedHazardReport(
    hazardReport: HazardReportUiState?,
    hazardSent: Boolean
): Boolean {
    // Despite its name, this value checks only that the report exists and is not open. A null
    // report gives false.
    val isNotOpenAndHasDetails = hazardReport?.isOpen?.not() ?: false
    val isSent = hazardSent
    return isSent && isNotOpenAndHasDetails && hazardReport?.isSubmitting?.not() ?: false
}

/**
 * Draws the tappable offline sign, with an optional progress bar and percentage below it. The
 * whole sign calls onToggle when tapped. Its border, its status word and the progress area all
 * come from offlineReady and offlineProgress.
 */
@Composable
private fun OfflineHighwaySignChip(
    offlineReady: Boolean,
    offlineProgress: Float?,
    expandedLayout: Boolean = false,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Preparing means progress has been reported but the model is not yet ready. A ready flag
    // always wins over any leftover progress value.
    val isPreparing = offlineProgress != null && !offlineReady
    // Null counts as 0, and values outside 0 to 1 are clamped before scaling and truncating. For
    // example, 0.437 gives 43, 1.4 gives 100, and -0.2 gives 0.
    val progressPct = ((offlineProgress ?: 0f).coerceIn(0f, 1f) * 100).toInt()
    val pillEdge = 3.dp
    val signShape = RoundedCornerShape(pillEdge)
    // The border is more opaque when the model is ready, at 0.72 alpha against 0.52.
    val signBorder = if (offlineReady) {
        HitchNavColors.HitchHighwaySignWhite.copy(alpha = 0.72f)
    } else {
        HitchNavColors.HitchHighwaySignWhite.copy(alpha = 0.52f)
    }

    // The caller's modifier comes first, so its weight and test tag stay in effect, and the
    // minimum width is added after it only for the wider layout.
    Column(
        modifier = modifier.then(
            if (expandedLayout) Modifier.widthIn(min = 120.dp) else Modifier
        ),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Surface with onClick makes the whole sign one tap target, tagged OfflineToggle, and
        // gives the content a white colour by default.
        Surface(
            onClick = onToggle,
            shape = signShape,
            color = HitchNavColors.HitchNightMountain,
            contentColor = HitchNavColors.HitchHighwaySignWhite,
            border = BorderStroke(1.dp, signBorder),
            modifier = Modifier
                .fillMaxWidth()
                .testTag(HitchNavTestTags.OfflineToggle),
        ) {
            Column(modifier = Modifier.padding(6.dp)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    HorseshoeMark(modifier = Modifier.size(14.dp))
                    Text(
                        text = "HORSESHOE",
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.ExtraBold,
                    )
                }
                Spacer(modifier = Modifier.width(2.dp))
                Text(
                    text = "RT-66 OFFLINE",
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = HitchNavColors.HitchAmber,
                    ),
                    maxLines = 1,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 1.dp)
                        .background(
                            HitchNavColors.HitchNightSurface,
                            RoundedCornerShape(2.dp),
                        )
                        .padding(horizontal = 4.dp),
                    textAlign = TextAlign.Center,
                )
                // Preparing is checked before ready, but isPreparing already requires offlineReady
                // to be false, so the order does not change the result. For example, progress 0.5
                // with ready false gives "PREPARING CAMP INTEL", ready true gives "OFFLINE MODEL
                // READY", and null progress with ready false gives "OFF".
                val readoutText = when {
                    isPreparing -> "PREPARING CAMP INTEL"
                    offlineReady -> "OFFLINE MODEL READY"
                    else -> "OFF"
                }
                Spacer(modifier = Modifier.width(2.dp))
                Text(
                    text = readoutText,
                    style = MaterialTheme.typography.labelSmall,
                    color = when {
                        isPreparing -> HitchNavColors.HitchAmber
                        offlineReady -> HitchNavColors.HitchHighwaySignWhite
                        else -> HitchNavColors.HitchNightSecondaryText
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // The bar and the percentage appear whenever progress is below 1, even if offlineReady is
        // already true. At exactly 1 they disappear, although the readout still says preparing
        // while ready is false.
        if (offlineProgress != null && offlineProgress < 1f) {
            // The lambda clamps the value again, because the check above only limits the upper end
            // and a negative value would otherwise reach the indicator.
            LinearProgressIndicator(
                progress = { offlineProgress.coerceIn(0f, 1f) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .testTag(HitchNavTestTags.OfflineDownloadProgress),
                color = HitchNavColors.HitchAmber,
                trackColor = HitchNavColors.HitchNightSurface.copy(alpha = 0.35f),
            )
            // Uses the truncated percentage, so 0.999 shows as 99%.
            Text(
                text = "Preparing camp intel $progressPct%",
                style = MaterialTheme.typography.labelSmall.copy(
                    color = HitchNavColors.HitchNightSecondaryText,
                ),
            )
        }
    }
}

/**
 * Shows an "OFFLINE" header, the truck-stop count and a ready or loading line. modelReady only
 * changes the last line's wording and colour.
 */
@Composable
private fun OfflineSignCampsCountChip(
    campCount: Int,
    modelReady: Boolean,
    modifier: Modifier = Modifier,
) {
    // Only a count of exactly 1 takes the singular word, so 0 and every other number read "truck
    // stops".
    val truckStopLabel = if (campCount == 1) "truck stop" else "truck stops"
    // Zero shows as "--" instead of a number. For example, 0 gives "-- truck stops", 1 gives "1
    // truck stop" and 12 gives "12 truck stops".
    val countLabel = if (campCount != 0) campCount.toString() else "--"
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(2.dp),
        color = HitchNavColors.HitchHighwaySignWhite.copy(alpha = 0.18f),
        border = BorderStroke(
            1.dp,
            HitchNavColors.HitchHighwaySignWhite.copy(alpha = 0.6f),
        ),
    ) {
        Column(
            modifier = Modifier.padding(
                horizontal = 7.dp,
                vertical = 5.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                HorseshoeMark(modifier = Modifier.size(12.dp))
                Text(
                    text = "OFFLINE",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.ExtraBold,
                    color = HitchNavColors.HitchHighwaySignWhite.copy(alpha = 0.96f),
                    maxLines = 1,
                )
            }
            Text(
                text = "$countLabel $truckStopLabel",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                color = HitchNavColors.HitchHighwaySignWhite,
                textAlign = TextAlign.Center,
            )
            // The last line reads "Offline ready" in near-white when the model is ready, and
            // otherwise "Loading..." in the secondary text colour. It is cut with an ellipsis if
            // it is too long.
            Text(
                text = if (modelReady) "Offline ready" else "Loading...",
                style = MaterialTheme.typography.labelSmall,
                color = if (modelReady) {
                    HitchNavColors.HitchHighwaySignWhite.copy(alpha = 0.82f)
                } else {
                    HitchNavColors.HitchNightSecondaryText
                },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Draws the bottom dock and reports taps through onSelect. The highlight follows the selected
 * parameter passed in, not the tap, so the caller must pass the new destination back for the
 * highlight to move.
 */
@Composable
private fun HitchNavBottomNav(
    selected: CockpitDestination,
    onSelect: (CockpitDestination) -> Unit,
) {
    val extended = HitchNavTheme.colors
    val textStyles = HitchNavTheme.textStyles
    val offlinePillShape = RoundedCornerShape(12.dp)

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(HitchNavTestTags.DockNavigation),
        color = extended.darkMoss,
        contentColor = extended.navInactive,
        border = BorderStroke(
            width = 1.dp,
            color = extended.borderOrange.copy(alpha = 0.18f),
        ),
    ) {
        // navigationBarsPadding comes first, so the Surface colour extends behind the system
        // navigation bar while the 60dp minimum height and the 4dp padding apply inside the inset.
        Row(
            modifier = Modifier
                .navigationBarsPadding()
                .fillMaxWidth()
                .heightIn(min = 60.dp)
                .padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Each item gets weight(1f), so the five entries share the width equally. The item's
            // itemId, a HitchNavTestTags value, and its label go to BottomNavDockItem, and only
            // the matching item is tinted brandOrange.
            DOCK_NAV_ITEMS.forEach { item ->
                BottomNavDockItem(
                    label = item.label,
                    itemId = item.itemId,
                    glyph = {
                        DockItemIcon(
                            dest = item.destination,
                            tint = if (selected == item.destination) {
                                extended.brandOrange
                            } else {
                                extended.navInactive
                            },
                        )
                    },
                    selected = selected == item.destination,
                    modifier = Modifier.weight(1f),
                    onClick = { onSelect(item.destination) },
                )
            }
        }
    }
}

/**
 * A vertical rail that shows the same items as the bottom dock. The compact flag narrows the rail
 * and tightens its heights and spacing. Selection comes only from current, and taps are reported
 * through onSelect.
 */
@Composable
private fun HitchSideNavRail(
    current: CockpitDestination,
    compact: Boolean = false,
    onSelect: (CockpitDestination) -> Unit,
) {
    val extended = HitchNavTheme.colors
    val styles = HitchNavTheme.textStyles
    val shapes = HitchNavTheme.shapes
    val layout = HitchNavTheme.layout

    // The system bar insets are applied outside verticalScroll, so the scrolling area stays clear
    // of the status and navigation bars. The scroll keeps all items reachable when the window is
    // too short to fit them.
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(if (compact) 68.dp else 84.dp)
            .background(extended.darkMoss)
            .windowInsetsPadding(WindowInsets.systemBars.only(WindowInsetsSides.Vertical))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 4.dp, vertical = if (compact) 8.dp else 12.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        DOCK_NAV_ITEMS.forEach { item ->
            val selected = current == item.destination
            val tint = if (selected) extended.brandOrange else extended.navInactive

            // clip comes before the background and clickable, so both the tinted highlight and the
            // touch ripple follow shapes.control. The padding comes last, so the whole padded area
            // responds to taps. Role.Tab tells accessibility services that the item works as a
            // tab.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = if (compact) 46.dp else layout.primaryTouchTarget)
                    .clip(shapes.control)
                    .background(
                        if (selected) extended.brandOrange.copy(alpha = 0.16f) else Color.Transparent
                    )
                    .clickable(
                        role = Role.Tab,
                        onClick = { onSelect(item.destination) }
                    )
                    .padding(horizontal = 2.dp, vertical = if (compact) 4.dp else 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // The icon and the label share one tint, and the selected item also gets a bold
                // label. The label stays on one line, because softWrap is false and long text ends
                // with an ellipsis.
                DockItemIcon(dest = item.destination, tint = tint)
                Text(
                    text = item.label,
                    style = styles.bottomNavLabel,
                    color = tint,
                    textAlign = TextAlign.Center,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Maps each destination to its glyph at 20dp. HOME and the fallback take a size argument, while
 * the others take the shared modifier. MORE and any other destination not listed fall through to
 * the dots icon.
 */
@Composable
private fun DockItemIcon(
    dest: CockpitDestination,
    tint: Color
) {
    val iconModifier = Modifier.size(20.dp)

    when (dest) {
        CockpitDestination.HOME -> CompassGlyphIcon(color = tint, size = 20.dp)
        CockpitDestination.MAP -> MapFoldIcon(color = tint, modifier = iconModifier)
        CockpitDestination.FUEL_LOGBOOK -> FuelPumpIcon(color = tint, modifier = iconModifier)
        CockpitDestination.CAMPS_STOPS -> CampTentIcon(color = tint, modifier = iconModifier)
        else -> MoreDotsIcon(color = tint, size = 20.dp)
    }
}

/**
 * One dock or rail entry. itemId holds the HitchNavTestTags value passed on as the item's
 * identifier.
 */
private data class DockNavItem(
    val destination: CockpitDestination,
    val itemId: String,
    val label: String
)

/**
 * The order of this list sets the order of entries in both the bottom dock and the side rail.
 * Adding a destination here adds it to both, and its icon falls back to the dots glyph unless
 * DockItemIcon gains a case for it.
 */
private val DOCK_NAV_ITEMS = listOf(
    DockNavItem(CockpitDestination.HOME, HitchNavTestTags.DockItemHome, "Home"),
    DockNavItem(CockpitDestination.MAP, HitchNavTestTags.DockItemMap, "Map"),
    DockNavItem(CockpitDestination.FUEL_LOGBOOK, HitchNavTestTags.DockItemFuel, "Fuel"),
    DockNavItem(CockpitDestination.CAMPS_STOPS, HitchNavTestTags.DockItemCamps, "Camps"),
    DockNavItem(CockpitDestination.MORE, HitchNavTestTags.DockItemMore, "More"),
)

/*
 * Renders the home cockpit as one lazy vertical list built entirely from state and callbacks
 * passed in by the caller, so it keeps no state of its own. Sections appear top to bottom: an
 * optional update banner, an optional first-run rig banner, the Free Drive strip, the primary tool
 * cards, a TOOLS label with utility rows, the beta report card, and a SAFETY & COMMUNITY label
 * with its cards. When metrics.useSplitPane is set, each card section is split into rows of two
 * equal-width cells; otherwise each card is its own list item. Every tap goes back out through a
 * callback, and destination cards all report through onDestinationSelected.
 */
package studio.calvaro.hitchnav.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import studio.calvaro.hitchnav.core.community.CommunitySettingsState
import studio.calvaro.hitchnav.core.data.AppUpdateUiState
import studio.calvaro.hitchnav.core.guardian.GuardianState
import studio.calvaro.hitchnav.core.location.FreeDriveRecordingState
import studio.calvaro.hitchnav.ui.theme.HitchLayoutMetrics
import studio.calvaro.hitchnav.ui.theme.HitchNavExtendedColors
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * Because nothing is remembered here, banners and cards only change when the caller passes new
 * values, such as a cleared showFirstRunRigWizard or a new appUpdateState.
 */
@Composable
private fun HomeCockpitScreen(
    appUpdateState: AppUpdateUiState,
    onAppUpdateClick: () -> Unit,
    onAppUpdateDismiss: () -> Unit,
    showFirstRunRigWizard: Boolean,
    onSetupRigClick: () -> Unit,
    onRigSetupDismiss: () -> Unit,
    freeDriveState: FreeDriveRecordingState,
    onFreeDriveAction: () -> Unit,
    telemetryState: CockpitTelemetryState,
    onDestinationSelected: (CockpitDestination) -> Unit,
    metrics: HitchLayoutMetrics,
    colors: HitchNavExtendedColors,
    onBetaReportClick: () -> Unit,
    communitySettings: CommunitySettingsState,
    guardianState: GuardianState,
) {
    // The content lambda decides on each pass which items exist, so optional sections just add or
    // leave out items. Keys must be unique across the whole list; the tool_ prefix keeps utility
    // keys apart from the plain route-id keys used by the primary and safety sections.
    LazyColumn(
        content = {
            // App update banner: stays visible while a download runs, even after dismissal
            val availableUpdate = appUpdateState.availableUpdate
            if (availableUpdate != null &&
                (!appUpdateState.dismissedBannerThisSession || appUpdateState.isDownloading)
            ) {
                // Worked cases with an update available: dismissed and downloading shows the
                // banner, dismissed and not downloading hides it, and not dismissed always shows
                // it. Without an available update nothing is added.
                item(key = "app_update_banner") {
                    AppUpdateBannerCard(
                        availableUpdate,
                        appUpdateState,
                        onAppUpdateClick,
                        onAppUpdateDismiss,
                    )
                }
            }

            // First-run rig setup banner
            if (showFirstRunRigWizard) {
                // Dismissal only takes effect once the caller clears showFirstRunRigWizard in
                // response to onRigSetupDismiss.
                item(key = "first_run_rig_wizard_banner") {
                    FirstRunRigSetupBanner(onSetupRigClick, onRigSetupDismiss)
                }
            }

            // Free Drive quick strip
            item(key = "free_drive_quick_strip") {
                // This strip is always present under a fixed key, whatever the recording state.
                FreeDriveQuickStrip(
                    state = freeDriveState,
                    onAction = onFreeDriveAction,
                )
            }

            // Section: Primary tool cards
            if (metrics.useSplitPane) {
                // Tablet: side-by-side within each row
                items(
                    items = CockpitDestination.primaryHomeTools.chunked(2),
                    key = { row -> row.joinToString("_") { it.routeId } },
                ) { rowDestinations ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 0.dp, vertical = 4.dp),
                    ) {
                        // Each cell is a Box with weight 1f, so two cards split the row evenly.
                        // The row key joins the route ids with underscores, so a pair [a, b]
                        // becomes "a_b" and keeps its identity while the pair stays the same.
                        rowDestinations.forEach { destination ->
                            Box(modifier = Modifier.weight(1f)) {
                                destination.CockpitToolCard(
                                    telemetryState = telemetryState,
                                    onClick = { onDestinationSelected(destination) },
                                )
                            }
                        }
                        // Pad grid when odd number in a row
                        if (rowDestinations.size == 1) {
                            // chunked(2) on five tools gives rows of two, two and one. The spacer
                            // takes the empty half, so a lone last card stays half width instead
                            // of stretching across the row.
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            } else {
                // The phone layout gives one card per list item, keyed by its routeId alone.
                items(
                    items = CockpitDestination.primaryHomeTools,
                    key = { it.routeId },
                ) { destination ->
                    destination.CockpitToolCard(
                        telemetryState = telemetryState,
                        onClick = { onDestinationSelected(destination) },
                    )
                }
            }

            // Section: Navigation utilities label
            item(key = "section_tools") {
                // The label is its own keyed item, so it scrolls with the cards instead of staying
                // pinned.
                Text(
                    text = "TOOLS",
                    style = MaterialTheme.typography.labelSmall,
                    color = colors.sectionLabel,
                    modifier = Modifier
                        .padding(start = 4.dp, top = 10.dp, bottom = 2.dp),
                )
            }

            // Utility tool cards
            // Tablet: side-by-side within each row
            if (metrics.useSplitPane) {
                // This is the same two-up layout as the primary section, but keys carry the tool_
                // prefix, so a row [a, b] becomes "tool_a_b".
                items(
                    items = CockpitDestination.utilityTools.chunked(2),
                    key = { row -> "tool_${row.joinToString("_") { it.routeId }}" },
                ) { rowDestinations ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 0.dp, vertical = 4.dp),
                    ) {
                        rowDestinations.forEach { destination ->
                            Box(modifier = Modifier.weight(1f)) {
                                // Utility rows receive only a click handler and no telemetry
                                // state.
                                destination.CockpitUtilityRow(
                                    onClick = { onDestinationSelected(destination) },
                                )
                            }
                        }
                        // This pads a single trailing utility cell to half width, as in the
                        // primary grid.
                        if (rowDestinations.size == 1) {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            } else {
                // On phones each utility row is keyed as "tool_" plus its routeId.
                items(
                    items = CockpitDestination.utilityTools,
                    key = { "tool_${it.routeId}" },
                ) { destination ->
                    destination.CockpitUtilityRow(
                        onClick = { onDestinationSelected(destination) },
                    )
                }
            }

            // Beta report quick-access card
            item(key = "beta_report_tool_card") {
                // Modifier order matters here. clip comes before background so the fill follows
                // the card shape, and clickable comes before padding so the padded area is also
                // tappable. The minimum height follows metrics.isTablet (68 dp, otherwise 62 dp),
                // which is a different flag from useSplitPane.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(HitchNavTheme.shapes.card)
                        .background(colors.surfaceCard)
                        .border(
                            width = 1.dp,
                            color = colors.brandOrange.copy(alpha = 0.55f),
                            shape = HitchNavTheme.shapes.card
                        )
                        .clickable(role = Role.Button, onClick = onBetaReportClick)
                        .heightIn(min = if (metrics.isTablet) 68.dp else 62.dp)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                ) {
                    // The weighted column takes all width left after the chevron, which keeps the
                    // chevron against the right edge.
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            text = "REPORT BETA ISSUE",
                            style = HitchNavTheme.textStyles.cardTitle,
                            color = colors.brandOrange,
                        )
                        Text(
                            text = "10-second bug report or suggestion (works offline)",
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.textSecondary,
                        )
                    }
                    // The chevron uses the same brand orange as the title and border.
                    ChevronRightIcon(colors.brandOrange)
                }
            }

            // Safety & Community section label
            item(key = "section_safety_community") {
                // This label item is always shown, even if the filtered safety list ends up small.
                Text(
                    text = "SAFETY & COMMUNITY",
                    style = MaterialTheme.typography.labelSmall,
                    color = colors.sectionLabel,
                    modifier = Modifier
                        .padding(start = 4.dp, top = 10.dp, bottom = 2.dp),
                )
            }
            // UHF: show only if a UHF radio is present
            val safetyCommunityTools = CockpitDestination.safetyCommunityTools.filter { tool ->
                tool != CockpitDestination.UHF_CAMP_YARN || communitySettings.hasUhfRadio
            }
            if (metrics.useSplitPane) {
                // safetyCommunityTools keeps every tool except UHF_CAMP_YARN, which stays only
                // when hasUhfRadio is true. For example, four tools with no radio leave three, so
                // the tablet grid ends with a single card and a spacer. The keys are derived from
                // the filtered list, so they shift when the radio setting changes.
                items(
                    items = safetyCommunityTools.chunked(2),
                    key = { row -> row.joinToString("_") { it.routeId } },
                ) { rowDestinations ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 0.dp, vertical = 4.dp),
                    ) {
                        rowDestinations.forEach { destination ->
                            Box(modifier = Modifier.weight(1f)) {
                                // Safety cards get both guardian and community state so each card
                                // can reflect the current status.
                                destination.CockpitSafetyCard(
                                    guardianState = guardianState,
                                    communitySettings = communitySettings,
                                    onClick = { onDestinationSelected(destination) },
                                )
                            }
                        }
                        // This pads an odd final safety cell to half width.
                        if (rowDestinations.size == 1) {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            } else {
                // The phone list shows the filtered tools one per item, keyed by routeId.
                items(
                    items = safetyCommunityTools,
                    key = { it.routeId },
                ) { destination ->
                    destination.CockpitSafetyCard(
                        guardianState = guardianState,
                        communitySettings = communitySettings,
                        onClick = { onDestinationSelected(destination) },
                    )
                }
            }
        }
    )
}

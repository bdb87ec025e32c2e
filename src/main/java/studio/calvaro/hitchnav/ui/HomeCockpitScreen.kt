/*
 * Builds the home cockpit screen with Jetpack Compose: a header row, a telemetry strip, a warning
 * band shown only when offline, and a weighted lazy list that currently holds the first-run rig
 * prompt. HomeCockpitScreen keeps no state of its own. It reads colors and layout metrics from
 * HitchNavTheme and passes every tap out through callbacks, turning the settings icon into onOpen
 * with CockpitDestination.SETTINGS. ToolCard draws one destination tile: an accent strip, an icon
 * badge, a label, a hint and a corner tag whose text comes from its flags.
 */
package studio.calvaro.hitchnav.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.RvHookup
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import studio.calvaro.hitchnav.core.community.CommunitySettingsState
import studio.calvaro.hitchnav.core.data.AppUpdateUiState
import studio.calvaro.hitchnav.core.guardian.GuardianState
import studio.calvaro.hitchnav.core.location.FreeDriveRecordingState
import studio.calvaro.hitchnav.tools.garage.RigPillSpec
import studio.calvaro.hitchnav.ui.components.topographicParchmentBackground
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/** Main cockpit: header, telemetry strip, offline banner and the scrolling tool list. */
@Composable
internal fun HomeCockpitScreen(
    telemetry: CockpitTelemetryState,
    rigPill: RigPillSpec,
    guardianState: GuardianState = GuardianState(),
    communityState: CommunitySettingsState = CommunitySettingsState(),
    freeDriveState: FreeDriveRecordingState = FreeDriveRecordingState(),
    showFirstRunRigPrompt: Boolean = false,
    onStartRigSetup: () -> Unit = {},
    onDismissRigPrompt: () -> Unit = {},
    onToggleTheme: () -> Unit = {},
    onTapRigPill: () -> Unit = {},
    onOpen: (CockpitDestination) -> Unit,
    onTapGps: () -> Unit = {},
    onTapGuardianPill: () -> Unit = {},
    onTapUhfPill: () -> Unit = {},
    onTapWakeWordPill: () -> Unit = {},
    onToggleFreeDriveTrip: () -> Unit = {},
    updateState: AppUpdateUiState = AppUpdateUiState(),
    unreadSystemMessageCount: Int = 0,
    onUpdateNow: () -> Unit = {},
    onDismissUpdateBanner: () -> Unit = {},
    onOpenBetaIssueReport: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Colors set the canvas and warning band; layout supplies the shared gutter and the isTablet
    // flag that sets the list spacing below.
    val colors = HitchNavTheme.colors
    val layout = HitchNavTheme.layout
    // The header, the strip and the optional banner take their natural height. The weighted
    // LazyColumn then fills whatever height is left.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.canvas)
            .topographicParchmentBackground(true),
    ) {
        // Settings goes through the shared onOpen callback rather than a callback of its own, so
        // the caller handles all cockpit navigation in one place.
        CockpitHeader(
            spec = rigPill,
            onTapRigPill = onTapRigPill,
            onToggleTheme = onToggleTheme,
            onOpenSettings = { onOpen(CockpitDestination.SETTINGS) },
        )
        // The arguments are passed by position, so they must match the order of TelemetryStrip's
        // parameters. Swapping two callbacks of the same type would still compile but would wire
        // taps to the wrong pill.
        TelemetryStrip(
            telemetry,
            onTapGps,
            onTapGuardianPill,
            onTapUhfPill,
            onTapWakeWordPill,
            onToggleFreeDriveTrip,
        )
        // The band appears only when telemetry.isOnline is false. Because it sits in the Column
        // above the weighted list, the list loses exactly the band's height.
        if (!telemetry.isOnline) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.warnBg)
                    .padding(horizontal = layout.outerGutter, vertical = 5.dp),
            ) {
                Text(
                    "Out of signal \u2014 running on offline maps & data",
                    color = colors.warnText,
                    style = HitchNavTheme.textStyles.labelChip,
                )
            }
        }
        // weight(1f) is only valid inside this Column. It makes the list scroll within the
        // remaining space instead of pushing content off screen. Items are spaced 8dp apart on
        // phones and 10dp on tablets.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(horizontal = layout.outerGutter, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(if (!layout.isTablet) 8.dp else 10.dp),
        ) {
            // This is the only item. When showFirstRunRigPrompt is false, the helper emits
            // nothing, so the item takes no height.
            item {
                showingFirstRunRigPrompt(
                    show = showFirstRunRigPrompt,
                    onStartRigSetup = onStartRigSetup,
                    onDismiss = onDismissRigPrompt,
                )
            }
            // Every screen the cockpit opens, as a card: the tools, the utilities, then safety and
            // community.
            items((CockpitDestination.primaryHomeTools + CockpitDestination.utilityTools + CockpitDestination.safetyCommunityTools).distinct()) { destination ->
                ToolCard(destination, colors.accentStrong, crafted = true, onClick = { onOpen(destination) }, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

/** Status cluster at the top with the rig pill, the theme switch and the settings button. */
@Composable
private fun CockpitHeader(
    spec: RigPillSpec,
    onTapRigPill: () -> Unit,
    onToggleTheme: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val colors = HitchNavTheme.colors
    // The background is applied before statusBarsPadding, so the surfaceStrong color also fills
    // the area behind the status bar. The inset and the 16dp/10dp padding then keep the content
    // below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surfaceStrong)
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        RigIntelPill(spec = spec, onClick = onTapRigPill)
        // The weighted Spacer takes all the free width, which keeps the rig pill at the start and
        // pushes both icon buttons to the end.
        Spacer(Modifier.weight(1f))
        IconButton(onClick = onToggleTheme) {
            // The icon depends only on colors.isCockpit: LightMode when it is true, DarkMode when
            // it is false. The actual theme change happens in onToggleTheme.
            Icon(
                imageVector = if (colors.isCockpit) Icons.Outlined.LightMode else Icons.Outlined.DarkMode,
                contentDescription = "Toggle appearance",
                tint = colors.muted,
            )
        }
        IconButton(onClick = onOpenSettings) {
            Icon(Icons.Outlined.Settings, contentDescription = "Open settings", tint = colors.muted)
        }
    }
}

/**
 * Emits a label, a card and a "No thanks" button straight into the caller's layout scope. When
 * show is false, the early return emits nothing, and the caller's item collapses to zero height.
 */
@Composable
private fun showingFirstRunRigPrompt(
    show: Boolean,
    onStartRigSetup: () -> Unit,
    onDismiss: () -> Unit,
) {
    if (!show) return
    HitchNavSectionLabel("Get started")
    Spacer(Modifier.height(6.dp))
    // Both the card's onClick and its trailing "Set up" button call onStartRigSetup, so the whole
    // card is a tap target.
    HitchNavPanelCard(
        title = "Tell HitchNav about your rig",
        subtitle = "Towing, comfort, range reserve, and recovery stats are estimates until you enter max trailer mass, max tow ball mass, and spare tyre setup in Rig profiles. One-time ~2 min setup.",
        leading = { Icon(Icons.Outlined.RvHookup, null, tint = HitchNavTheme.colors.accentStrong) },
        trailing = {
            TextButton(onStartRigSetup) {
                Text(
                    text = "Set up",
                    style = HitchNavTheme.textStyles.labelBlack.copy(
                        color = HitchNavTheme.colors.accentStrong,
                    ),
                )
            }
        },
        onClick = onStartRigSetup,
        background = HitchNavTheme.colors.accentSoft,
        borderColor = HitchNavTheme.colors.accentStrong,
    )
    Spacer(Modifier.height(6.dp))
    // This button only calls onDismiss. The prompt disappears only when the caller later passes
    // show = false.
    TextButton(onClick = onDismiss) {
        Text(
            text = "No thanks",
            style = HitchNavTheme.textStyles.labelBlack.copy(color = HitchNavTheme.colors.muted),
        )
    }
}

@Composable
private fun ToolCard(
    destination: CockpitDestination,
    accent: Color,
    crafted: Boolean,
    beta: Boolean = false,
    badgeText: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = HitchNavTheme.colors
    val type = HitchNavTheme.textStyles
    // Corners are square with the cockpit palette and rounded by 8dp otherwise. The same flag
    // decides the badge and tag shapes further down.
    val shape = RoundedCornerShape(if (colors.isCockpit) 0.dp else 8.dp)
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = shape,
        color = colors.surfaceStrong,
        tonalElevation = 0.dp,
    ) {
        Column {
            // Accent strip along the top edge of the card.
            Spacer(Modifier.fillMaxWidth().height(4.dp).background(accent))
            Box {
                Column(modifier = Modifier.padding(12.dp)) {
                    // With the cockpit palette, the badge is a square with a 10% alpha accent
                    // fill, a 35% alpha accent border and an accent-tinted icon. Otherwise it is a
                    // solid accent circle with a white icon. The 40dp badge minus 10dp padding on
                    // each side leaves a 20dp icon.
                    Surface(
                        shape = if (colors.isCockpit) RectangleShape else CircleShape,
                        color = accent.copy(alpha = if (colors.isCockpit) 0.10f else 1f),
                        border = if (colors.isCockpit) androidx.compose.foundation.BorderStroke(1.dp, accent.copy(alpha = 0.35f)) else null,
                        modifier = Modifier.size(40.dp),
                    ) {
                        Icon(
                            imageVector = destination.icon,
                            contentDescription = null,
                            tint = if (colors.isCockpit) accent else Color.White,
                            modifier = Modifier.padding(10.dp),
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    // The line height equals the font size, which keeps labels that wrap to two
                    // lines tight.
                    Text(
                        destination.label,
                        style = type.bodyStrong.copy(letterSpacing = 0.6.sp, lineHeight = type.bodyStrong.fontSize),
                        color = colors.ink,
                    )
                    Spacer(Modifier.height(6.dp))
                    // Destinations that are not crafted show a fixed placeholder instead of their
                    // own hint. Either text is cut to two lines with an ellipsis.
                    val hint = if (crafted) destination.hint else "Coming with continent coverage"
                    Text(
                        hint,
                        style = type.meta.copy(fontSize = type.meta.fontSize * 0.95f),
                        color = colors.muted,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The tag text follows a fixed order: a non-null badgeText always wins, then beta,
                // then crafted. For example, beta and crafted both true with no badgeText gives
                // "BETA", and both false gives "SOON".
                val tag = badgeText
                    ?: when {
                        beta -> "BETA"
                        crafted -> "PRO"
                        else -> "SOON"
                    }
                // align(TopEnd) lays the tag over the top-right corner of the content column
                // inside the Box. The 10dp padding, applied after align, moves it in from that
                // corner.
                Surface(
                    shape = if (colors.isCockpit) RectangleShape else CircleShape,
                    color = accent,
                    modifier = Modifier.align(Alignment.TopEnd).padding(10.dp),
                ) {
                    Text(
                        tag,
                        style = type.micro.copy(color = colors.onAccent, letterSpacing = 0.4.sp),
                        modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
                    )
                }
            }
        }
    }
}

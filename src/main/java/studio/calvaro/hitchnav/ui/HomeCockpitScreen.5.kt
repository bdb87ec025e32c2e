/*
 * Builds pieces of the home cockpit screen: a tappable free-drive recording strip and the status
 * subtitle for the safety and community tiles. The strip reads a FreeDriveRecordingState snapshot
 * and swaps its whole palette and wording on isRecording, sending every tap to the one onToggle
 * callback. The subtitle resolver maps a CockpitDestination, with the guardian and community
 * settings, to text, an enable-prompt flag and an optional status colour. Both hold no state of
 * their own, so each recomposition or call reflects only the values passed in.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import studio.calvaro.hitchnav.core.community.CommunitySettingsState
import studio.calvaro.hitchnav.core.guardian.GuardianState
import studio.calvaro.hitchnav.core.guardian.GuardianStatus
import studio.calvaro.hitchnav.core.location.FreeDriveRecordingState
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * The whole row carries the click handler and the Button role, so a tap anywhere on the strip,
 * including the inner button-looking Box, fires onToggle; that Box has no click handler of its
 * own.
 */
@Composable
private fun FreeDriveQuickStrip(
    state: FreeDriveRecordingState,
    onToggle: () -> Unit,
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    val isRec = state.isRecording
    // Recording inverts the scheme: the eucalyptus background with an orange border and button,
    // against the card surface with a eucalyptus button when idle. Each text colour is paired with
    // its background.
    val bgColor = if (isRec) colors.forestEucalyptus else colors.surfaceCard
    val borderColor = if (isRec) colors.brandOrange else colors.borderSubtle
    val primaryText = if (isRec) colors.onChrome else colors.textPrimary
    val secondaryText = if (isRec) colors.onChromeMuted else colors.textSecondary
    val buttonBg = if (isRec) colors.brandOrange else colors.forestEucalyptus
    val buttonText = if (isRec) colors.onBrandOrange else colors.onChrome

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shapes.card)
            .background(bgColor)
            .border(1.dp, borderColor, shapes.card)
            .clickable(role = Role.Button, onClick = onToggle)
            .heightIn(min = 56.dp)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the title and detail text only the width left after the spacer and the
        // button, which keeps its minimum of 88dp.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = if (isRec) "RECORDING FREE-DRIVE TRIP" else "FREE-DRIVE TRIP RECORDER",
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                color = primaryText,
            )
            Text(
                text = if (isRec) {
                    "${state.formattedDistance()} · ${state.formattedElapsed()} · Zero voice turn prompts"
                } else {
                    // When idle, the last saved trip summary is shown if there is one; otherwise a
                    // fixed description of the recorder appears.
                    state.lastSavedSummary ?: "Log distance & track without turn-by-turn navigation"
                },
                style = MaterialTheme.typography.labelSmall,
                color = secondaryText,
            )
        }
        Spacer(Modifier.size(10.dp))
        Box(
            modifier = Modifier
                .widthIn(min = 88.dp)
                .clip(shapes.control)
                .background(buttonBg)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The stop label embeds the live distance and so grows as the trip goes on. No
            // wrapping, one line and an ellipsis keep the button a fixed height.
            Text(
                text = if (isRec) "Stop (${state.formattedDistance()})" else "Record Trip",
                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
                color = buttonText,
                softWrap = false,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Subtitle for a safety/community cockpit tile: the text, whether it is the
 * "tap to enable" prompt, and an optional status colour.
 */
private fun resolveSafetyCommunitySubtitle(
    dest: CockpitDestination,
    guardian: GuardianState,
    community: CommunitySettingsState,
    colors: studio.calvaro.hitchnav.ui.theme.HitchNavExtendedColors,
): Triple<String, Boolean, Color?> = when (dest) {
    CockpitDestination.EMERGENCY_MEDICAL ->
        Triple("Offline hospitals, 000 & ICE card", false, colors.chromeAlertDot)
    CockpitDestination.TRIP_GUARDIAN -> {
        // The enable prompt appears when the toggle is off or the status is OFF, so an enabled
        // toggle with an OFF status still asks the user to enable.
        if (!guardian.toggles.tripGuardianEnabled || guardian.status == GuardianStatus.OFF) {
            Triple("Off - Tap to enable", true, null)
        } else when (guardian.status) {
            GuardianStatus.SNOOZED_SAFE_ZONE ->
                Triple("Snoozed at Safe Zone", false, colors.navInactive)
            // Both the queued-offline and overdue-grace states show the same queued message in
            // amber.
            GuardianStatus.QUEUED_OFFLINE,
            GuardianStatus.OVERDUE_GRACE ->
                Triple("Check-in queued (offline)", false, colors.ochreAmber)
            else -> {
                // A positive deadline is shown as a local clock time, for example "4:30 PM". Zero
                // or a negative value falls back to the mode's short label.
                val deadlineLabel = if (guardian.deadlineUtcMs > 0L) {
                    SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(guardian.deadlineUtcMs))
                } else {
                    guardian.mode.shortLabel
                }
                Triple("Active · Next check-in $deadlineLabel", false, colors.priceEmerald)
            }
        }
    }
    CockpitDestination.CAMP_MATE -> {
        when {
            // An open alert is checked first, so it is reported even when the helper setting is
            // off.
            community.activeCampMateAlertId != null ->
                Triple("Active request open", false, colors.brandOrange)
            !community.campMateHelperEnabled ->
                Triple("Off - Tap to enable", true, null)
            else ->
                Triple("Helper active", false, colors.priceEmerald)
        }
    }
    CockpitDestination.UHF_CAMP_YARN -> {
        when {
            community.isOnAirUhf ->
                Triple("On air · Ch ${community.campYarnChannel}", false, colors.priceEmerald)
            // Being on air wins first. The enable prompt appears only when there is no radio and
            // camp yarn is also disabled; either one alone gives the amber guide text.
            !community.hasUhfRadio && !community.uhfCampYarnEnabled ->
                Triple("Off - Tap to enable", true, null)
            else ->
                Triple("Channel guide & local UHF yarn", false, colors.ochreAmber)
        }
    }
    CockpitDestination.BUSH_TELEGRAPH -> {
        // Only this flag decides between the board description and the enable prompt.
        if (community.bushTelegraphEnabled) {
            Triple("Regional road, camp & water board", false, colors.priceEmerald)
        } else {
            Triple("Off - Tap to enable", true, null)
        }
    }
    else -> Triple(dest.subtitle, false, null)
}

/*
 * Renders a card offering a new app version, built from an AppUpdateInfo for the version name and
 * notes and an AppUpdateUiState for download progress and errors. The isDownloading flag picks the
 * bottom section: during a download, a progress bar and percentage replace the buttons, so neither
 * callback can fire. Otherwise the two buttons pass control back to the caller through onUpdateNow
 * and onLater. Any download error appears above whichever section is shown.
 */
package studio.calvaro.hitchnav.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import studio.calvaro.hitchnav.core.data.AppUpdateInfo
import studio.calvaro.hitchnav.core.data.AppUpdateUiState
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

// Banner offering a downloaded app update: version, release notes, and either download progress or the update/later actions.
@Composable
private fun AppUpdateBannerCard(
    info: AppUpdateInfo,
    state: AppUpdateUiState,
    onUpdateNow: () -> Unit,
    onLater: () -> Unit,
) {
    // Theme tokens are read once here and shared by every child below, so colours and shapes stay
    // consistent across the card.
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    val layout = HitchNavTheme.layout

    // Clip comes before background and border so the fill stays inside the rounded card shape, and
    // padding comes last so the content sits inside the 1.5dp border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shapes.card)
            .background(colors.forestEucalyptus)
            .border(1.5.dp, colors.brandOrange, shapes.card)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = "A new version of HitchNav is ready",
            style = MaterialTheme.typography.titleMedium,
            color = colors.onChrome,
            fontWeight = FontWeight.Bold,
        )
        // Pill badge with a faint amber tint behind amber text, so the version stands apart from
        // the title.
        Box(
            modifier = Modifier
                .clip(shapes.pill)
                .background(colors.ochreAmber.copy(alpha = 0.22f))
                .padding(horizontal = 10.dp, vertical = 4.dp),
        ) {
            // With softWrap off and one line allowed, a long version name is cut at the badge edge
            // instead of wrapping.
            Text(
                text = "Version ${info.versionName}",
                style = MaterialTheme.typography.labelSmall,
                color = colors.ochreAmber,
                fontWeight = FontWeight.Bold,
                softWrap = false,
                maxLines = 1,
            )
        }
        Text(
            text = info.whatsNew,
            style = MaterialTheme.typography.bodySmall,
            color = colors.onChromeMuted,
        )
        // Rendered only when an error message is present, and it never hides the buttons, so the
        // user can tap UPDATE NOW again after a failure.
        state.downloadError?.let { msg ->
            Text(
                text = msg,
                style = MaterialTheme.typography.bodySmall,
                color = colors.ochreAmber,
            )
        }
        if (state.isDownloading) {
            // The lambda turns the whole-number percent into the 0 to 1 fraction the bar expects.
            // For example, 45 becomes 0.45, and out-of-range values are clamped, so 130 draws as
            // 1.0 and -5 as 0.
            LinearProgressIndicator(
                progress = { (state.downloadProgressPercent / 100f).coerceIn(0f, 1f) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .clip(shapes.pill),
                color = colors.brandOrange,
                trackColor = colors.darkMoss,
            )
            // Shows the same percent value the bar is built from, as an integer with a percent
            // sign.
            Text(
                text = "Downloading update... ${state.downloadProgressPercent}%",
                style = MaterialTheme.typography.labelMedium,
                color = colors.onChrome,
                fontWeight = FontWeight.Bold,
            )
        } else {
            // Primary action whose minimum height comes from the theme touch target. Clickable
            // sits after clip so the ripple follows the rounded shape, and before padding so the
            // whole padded box accepts taps.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = layout.primaryTouchTarget)
                    .clip(shapes.control)
                    .background(colors.brandOrange)
                    .border(1.dp, colors.brandOrangeLip, shapes.control)
                    .clickable(role = Role.Button, onClick = onUpdateNow)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "UPDATE NOW",
                    style = MaterialTheme.typography.labelLarge,
                    color = colors.onBrandOrange,
                    fontWeight = FontWeight.Bold,
                    softWrap = false,
                    maxLines = 1,
                )
            }
            // Secondary action with a fixed 48dp minimum height and a muted fill and border, so it
            // reads as less prominent than UPDATE NOW.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clip(shapes.control)
                    .background(colors.darkMoss)
                    .border(1.dp, colors.onChrome.copy(alpha = 0.3f), shapes.control)
                    .clickable(role = Role.Button, onClick = onLater)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "LATER",
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.onChrome,
                    fontWeight = FontWeight.Bold,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}

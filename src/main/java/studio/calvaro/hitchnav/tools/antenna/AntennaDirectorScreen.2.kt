/*
 * Builds parts of the antenna director screen in Jetpack Compose: a tab-switch helper, the card
 * body for a locked free-to-air TV tower, and a reusable chip button. The tab helper writes into a
 * MutableState the caller owns, so composables reading that state recompose with the new tab. The
 * tower content runs inside a caller's ColumnScope. It takes the name, distance and bearings from
 * a RankedTvTransmitter and the live magnetic heading from AntennaSensorState. Colors and shapes
 * come from the HitchNav theme.
 */
package studio.calvaro.hitchnav.tools.antenna

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.util.Locale

import studio.calvaro.hitchnav.ui.theme.HitchNavExtendedColors
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.outbackMinTap

// Tab chip click: switches the director screen to the chosen tab.
private fun selectAntennaTab(
    tab: AntennaTab,
    selectedTab: MutableState<AntennaTab>,
) {
    // Only the held value is replaced; the state object stays with the caller.
    selectedTab.value = tab
}

// Card content for the locked FTA TV tower: name, distance, polarity/band and compass dial.
@Composable
internal fun ColumnScope.FtaTvReceptionContent(
    transmitter: RankedTvTransmitter,
    colors: HitchNavExtendedColors,
    state: AntennaSensorState,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the name column all the width left after the distance text, so a long
        // tower name wraps instead of pushing the distance off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "LOCKED TOWER",
                style = MaterialTheme.typography.labelMedium,
                color = colors.sectionLabel,
            )
            Text(
                text = "${transmitter.tower.name} (${transmitter.tower.state})",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = colors.textPrimary,
            )
        }
        // The %.0f pattern rounds to whole kilometres, so 42.6 shows as "43 km". Locale.US keeps
        // the number format the same on every device locale. The tnum feature uses equal-width
        // digits.
        Text(
            text = String.format(Locale.US, "%.0f km", transmitter.distanceKm),
            style = TextStyle(
                fontWeight = FontWeight.SemiBold,
                fontSize = MaterialTheme.typography.titleMedium.fontSize,
                color = colors.forestEucalyptus,
                fontFeatureSettings = "tnum",
            ),
        )
    }
    PolarityAndBandRow(transmitter.tower)
    Text(
        text = transmitter.tower.polarity.plainGuide,
        style = MaterialTheme.typography.bodySmall,
        color = colors.textSecondary,
    )
    // Arguments are passed by position, so their order must match FtaCompassDial's parameters:
    // magnetic bearing, true bearing, device heading, then tower name.
    FtaCompassDial(
        transmitter.magneticBearingDeg,
        transmitter.trueBearingDeg,
        state.magneticHeadingDeg,
        transmitter.tower.name,
    )
}

/**
 * The chip holds no state of its own; the caller supplies active and handles onClick.
 */
@Composable
internal fun AntennaChipButton(
    label: String,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    // Modifier order matters: clip comes before background and clickable so the fill and ripple
    // follow the control shape. Padding comes last so it sits inside the tap area.
    Box(
        modifier = modifier
            .heightIn(min = outbackMinTap)
            .clip(shapes.control)
            .background(if (active) colors.forestEucalyptus else colors.mutedWell)
            .border(
                width = 1.dp,
                color = if (active) colors.sunsetGoldHairline else colors.borderSubtle,
                shape = shapes.control,
            )
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Long labels wrap to a second line and are cut with an ellipsis after that.
        Text(
            text = label,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            color = if (active) colors.onChrome else colors.textPrimary,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            softWrap = true,
            maxLines = 2,
        )
    }
}

/*
 * Renders a compact navigation summary for the picture-in-picture window from an
 * ActiveNavigationState. The composable derives an arrow glyph from the current step's maneuver
 * type and modifier through resolveTurnArrowGlyph, a distance label through
 * NavPolylineUtils.formatTurnDistance, and an hours-and-minutes ETA from the remaining minutes. It
 * lays them out as a row holding the arrow badge beside the distance and road name, with a totals
 * line beneath.
 */
package studio.calvaro.hitchnav.tools.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/** Compact turn-by-turn summary shown in the picture-in-picture window. */
@Composable
fun NavigationPipMiniWindow(state: ActiveNavigationState, modifier: Modifier = Modifier) {
    // currentStep may be null, in which case the arrow falls back to "↑" and the road line falls
    // back to the leg label or "Follow route".
    val step = state.currentStep
    val maneuver = step?.maneuverType
    val turnModifier = step?.modifier
    val colors = HitchNavTheme.colors
    val arrow = resolveTurnArrowGlyph(maneuver, turnModifier)
    val distanceLabel = NavPolylineUtils.formatTurnDistance(state.distanceToNextTurnMeters)
    // With whole minutes, 135 gives "2h 15m". Under an hour the hours part is dropped, so 45 gives
    // "45m".
    val hours = state.remainingMinutes / 60
    val mins = state.remainingMinutes % 60
    val etaLabel = if (hours > 0) "${hours}h ${mins}m" else "${mins}m"

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.forestEucalyptus)
            .border(2.dp, colors.ochreAmber)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .background(colors.darkMoss, HitchNavTheme.shapes.control)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = arrow,
                    style = TextStyle(
                        color = colors.brandOrange,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            }
            // weight(1f) gives this column the width left after the arrow badge, so long road
            // names ellipsize instead of pushing the layout.
            Column(
                modifier = Modifier.weight(1f),
            ) {
                // Tabular figures keep every digit the same width, so the label does not jitter as
                // the distance updates.
                Text(
                    text = distanceLabel,
                    maxLines = 1,
                    style = TextStyle(
                        color = colors.ochreAmber,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        fontFeatureSettings = "tnum",
                    ),
                )
                Text(
                    // A blank road name falls back to the step instruction; a missing one to the leg label.
                    text = step?.roadName?.let { if (it.isBlank()) step.instruction else it }
                        ?: state.activeLegLabel
                        ?: "Follow route",
                    color = colors.onChrome,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Locale.US keeps the decimal point as "." whatever the device locale. For example, 12.345
        // km and 135 minutes print as "12.3 km left · 2h 15m".
        Text(
            text = String.format(Locale.US, "%.1f km left · %s", state.remainingDistanceKm, etaLabel),
            maxLines = 1,
            style = TextStyle(
                color = colors.onChromeMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                fontFeatureSettings = "tnum",
            ),
        )
    }
}

/**
 * Both inputs are lowercased, and null becomes an empty string, which falls through to "↑". The
 * maneuver type is checked first, so arrivals and roundabouts win over any modifier. For example,
 * type "turn" with modifier "Slight Right" yields "↗".
 */
fun resolveTurnArrowGlyph(maneuverType: String?, modifier: String?): String {
    val maneuver = maneuverType?.lowercase() ?: ""
    val mod = modifier?.lowercase() ?: ""
    return when {
        maneuver == "arrive" -> "★"
        maneuver == "roundabout" || maneuver == "rotary" -> "↻"
        mod.contains("uturn") -> "↶"
        // Sharp and slight variants must come before plain "left", because contains("left") would
        // also match them.
        mod.contains("sharp left") -> "↙"
        mod.contains("slight left") -> "↖"
        mod.contains("left") -> "←"
        // Sharp and slight variants must come before plain "right" for the same reason.
        mod.contains("sharp right") -> "↘"
        mod.contains("slight right") -> "↗"
        mod.contains("right") -> "→"
        else -> "↑"
    }
}

/*
 * Builds a wrapping row of two pill badges for a TV transmitter, taking colors and shapes from
 * HitchNavTheme; only the first badge's colors change with the data, by polarity, while the second
 * always uses the neutral muted style.
 */
package studio.calvaro.hitchnav.tools.antenna

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

// Badges for the transmitter's polarity and for its band with the power tier.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PolarityAndBandRow(transmitter: TvTransmitter) {
    val extraColors = HitchNavTheme.colors
    val shapeTokens = HitchNavTheme.shapes
    // Only HORIZONTAL gets the good colors; every other polarity value goes to the else branch and
    // shows with the warn pair.
    val (polarityBg, polarityText) = if (transmitter.polarity == TvPolarity.HORIZONTAL) {
        extraColors.goodBg to extraColors.goodText
    } else {
        extraColors.warnBg to extraColors.warnText
    }
    // FlowRow moves the second badge onto a new line when both don't fit the width, with 8dp gaps
    // between badges and 6dp between lines.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Clipping before background makes the fill follow the pill shape, and the padding applied
        // last sits inside the colored area.
        Box(
            modifier = Modifier
                .clip(shapeTokens.pill)
                .background(polarityBg)
                .padding(horizontal = 10.dp, vertical = 5.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Two lines with an ellipsis caps how tall a long badge text can make the row.
            Text(
                text = transmitter.polarity.shortBadge,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                color = polarityText,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The 1dp border uses the same pill shape as the clip, so the outline follows the rounded
        // edge.
        Box(
            modifier = Modifier
                .clip(shapeTokens.pill)
                .background(extraColors.mutedWell)
                .border(width = 1.dp, color = extraColors.borderSubtle, shape = shapeTokens.pill)
                .padding(horizontal = 10.dp, vertical = 5.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The band's string form and the tier label are joined by a middle dot, so a band
            // printing as UHF with tier label High reads "UHF · High".
            Text(
                text = "${transmitter.band} · ${transmitter.powerTier.label}",
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                color = extraColors.textPrimary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

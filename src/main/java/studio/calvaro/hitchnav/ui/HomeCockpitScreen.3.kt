/*
 * Renders one tappable navigation card for a cockpit destination, along with the helper that picks
 * its icon tint. ToolCard resolves every color from the theme before laying anything out. The
 * highlighted state wins over the emergency styling, and that styling wins over the defaults. A
 * Row then places the icon well, a title and subtitle column, an optional trailing indicator and a
 * chevron. When the card is not highlighted, cardIconTint supplies the icon color.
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
import androidx.compose.foundation.layout.width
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
import studio.calvaro.hitchnav.ui.theme.HitchNavExtendedColors
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.SunsetGold

// ---------------------------------------------------------------------------
// Tool handoff nav card: icon well, title, subtitle, optional badge or status dot, chevron
// ---------------------------------------------------------------------------

@Composable
private fun ToolCard(
    dest: CockpitDestination,
    subtitle: String,
    highlighted: Boolean,
    mutedSubtitle: Boolean = false,
    statusDotOverride: Color? = null,
    unreadBadgeCount: Int = 0,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    val layout = HitchNavTheme.layout
    // The emergency flag only changes the border and well colors, and only on non-highlighted
    // cards, because the highlighted branch is checked first in those when blocks.
    val isEmergency = dest == CockpitDestination.EMERGENCY_MEDICAL
    val containerColor = if (highlighted) {
        colors.forestEucalyptus
    } else {
        colors.surfaceCard
    }
    // Branch order decides precedence, so a highlighted emergency card gets the ochre border
    // rather than the red one.
    val borderColor = when {
        highlighted -> colors.ochreAmber
        isEmergency -> colors.alertRed.copy(alpha = 0.45f)
        else -> colors.borderSubtle
    }
    val titleColor = if (highlighted) colors.onChrome else colors.textPrimary
    val subtitleColor = when {
        highlighted -> colors.onChromeMuted
        // The muted subtitle flag has no effect on a highlighted card, since the highlighted
        // branch is matched first.
        mutedSubtitle -> colors.textSecondary.copy(alpha = 0.72f)
        else -> colors.textSecondary
    }
    val wellColor = when {
        highlighted -> colors.brandOrange
        isEmergency -> colors.alertRed.copy(alpha = 0.14f)
        else -> colors.mutedWell
    }
    // On highlighted cards the icon uses the onBrandOrange color, which pairs with the brandOrange
    // well chosen above.
    val iconTint = when {
        highlighted -> colors.onBrandOrange
        else -> cardIconTint(dest, colors)
    }
    // A non-null override replaces the per-destination default dot color. Destinations not listed
    // get no dot unless an override is passed.
    val resolvedStatusDot = statusDotOverride ?: when {
        dest == CockpitDestination.TRACER -> colors.priceEmerald
        dest == CockpitDestination.SPIRIT_LEVEL -> colors.priceEmerald
        dest == CockpitDestination.GARAGE -> colors.skyBlue
        dest == CockpitDestination.NAVIGATOR -> colors.brandOrange
        else -> null
    }

    // The clip comes before the background and the click handler, so both the fill and the ripple
    // follow the card shape. The click handler comes before the padding, so the whole padded card
    // is tappable.
    Row(
        modifier
            .fillMaxWidth()
            .clip(shapes.card)
            .background(containerColor)
            .border(1.dp, borderColor, shapes.card)
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = if (layout.isTablet) 72.dp else 66.dp)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(44.dp)
                .clip(shapes.control)
                .background(wellColor),
            contentAlignment = Alignment.Center,
        ) {
            CardIcon(dest, iconTint)
        }
        Spacer(Modifier.width(12.dp))
        // The weight makes this column take all the leftover width, which pins the badge, dot and
        // chevron to the right edge. Text longer than two lines is ellipsized.
        Column(
            Modifier
                .weight(1f)
                .padding(end = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                dest.title,
                style = HitchNavTheme.textStyles.cardTitle,
                color = titleColor,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = subtitleColor,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The unread badge takes priority over the status dot, and a count of zero or less shows
        // no badge. The dot is also hidden on highlighted cards.
        if (unreadBadgeCount > 0) {
            Box(
                Modifier
                    .clip(shapes.pill)
                    .background(colors.brandOrange)
                    .padding(horizontal = 7.dp, vertical = 2.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (unreadBadgeCount > 9) "9+" else "$unreadBadgeCount",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                    color = colors.onBrandOrange,
                )
            }
            Spacer(Modifier.width(8.dp))
        } else if (resolvedStatusDot != null && !highlighted) {
            Dot(resolvedStatusDot, size = 8.dp)
            Spacer(Modifier.width(8.dp))
        }
        ChevronRightIcon(
            tint = if (highlighted) colors.ochreAmber else colors.textSecondary,
        )
    }
}

/**
 * Used only for non-highlighted cards. UHF_CAMP_YARN and every destination not listed fall back to
 * the same dusk-dependent color.
 */
private fun cardIconTint(dest: CockpitDestination, colors: HitchNavExtendedColors): Color =
    when (dest) {
        CockpitDestination.TRACER -> colors.priceEmerald
        CockpitDestination.SPIRIT_LEVEL -> colors.priceEmerald
        CockpitDestination.CAMPS_STOPS, CockpitDestination.FUEL_LOGBOOK -> colors.brandOrange
        CockpitDestination.TRIP_PLANNER -> colors.cautionAmber
        CockpitDestination.EMERGENCY_MEDICAL -> colors.pulpRed
        CockpitDestination.TRIP_GUARDIAN -> colors.priceEmerald
        CockpitDestination.CAMP_MATE -> colors.brandOrange
        // In dusk mode this uses the SunsetGold constant from the theme package. Otherwise it uses
        // the palette's forest eucalyptus.
        CockpitDestination.UHF_CAMP_YARN ->
            if (colors.isDuskMode) SunsetGold else colors.forestEucalyptus
        CockpitDestination.BUSH_TELEGRAPH -> colors.cautionAmber
        CockpitDestination.ROADSIDE_ASSISTANCE -> colors.brandOrange
        else ->
            if (colors.isDuskMode) SunsetGold else colors.forestEucalyptus
    }

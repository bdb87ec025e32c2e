/*
 * Adds one lazy-list item per rig preset, each a full-width card row holding artwork, a title over
 * a description, and a trailing chevron. Shapes and colours come from the passed theme tokens, and
 * the artwork drawable comes from RigArtworkResolver. A tap on a card reports that card's preset
 * through onPresetSelected.
 */
package studio.calvaro.hitchnav.tools.garage

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import studio.calvaro.hitchnav.core.data.RigPreset
import studio.calvaro.hitchnav.ui.ChevronRightIcon
import studio.calvaro.hitchnav.ui.theme.HitchNavExtendedColors
import studio.calvaro.hitchnav.ui.theme.HitchNavShapeTokens

/**
 * Lists the rig presets as clickable cards showing their artwork, label and description.
 */
internal fun LazyListScope.presetCardItems(
    presets: List<RigPreset>,
    shapes: HitchNavShapeTokens,
    colors: HitchNavExtendedColors,
    onPresetSelected: (RigPreset) -> Unit,
) {
    // No key is given, so items are keyed by their position in presets.
    items(presets) { preset ->
        // Rebuilt only when the card shows another preset.
        val onClick = remember(preset.ordinal) { { onPresetSelected(preset) } }
        // Order matters: clip comes before background and clickable, so the fill and the ripple
        // follow the card shape, and padding comes last, so the whole padded area stays tappable.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shapes.card)
                .background(colors.surfaceCard)
                .border(1.dp, colors.borderSubtle, shapes.card)
                .clickable(role = Role.Button, onClick = onClick)
                .heightIn(min = 70.dp)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the card-sized drawable of the resolved artwork is used here.
            val cardDrawableRes = RigArtworkResolver.resolve(preset).cardDrawableRes
            // In dusk mode the artwork sits on the parchment surface, otherwise on the muted well
            // colour.
            val artworkBackground = if (colors.isDuskMode) colors.parchmentCardSurface else colors.mutedWell
            // The image fills the 64 by 44 dp box minus 3 dp padding, and Crop trims any overflow.
            // Screen readers announce the short label.
            Image(
                painter = painterResource(cardDrawableRes),
                contentDescription = preset.shortLabel,
                modifier = Modifier
                    .size(64.dp, 44.dp)
                    .clip(shapes.tag)
                    .background(artworkBackground)
                    .padding(3.dp),
                contentScale = ContentScale.Crop,
            )
            // Fixed gap between the artwork and the text.
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the text all width left after the artwork, gap and chevron, which
            // keeps the chevron on the right edge.
            Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                Text(preset.shortLabel, color = colors.textPrimary, style = MaterialTheme.typography.titleMedium)
                Text(preset.description, color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            // Drawn in the brand orange colour.
            ChevronRightIcon(colors.brandOrange)
        }
    }
}

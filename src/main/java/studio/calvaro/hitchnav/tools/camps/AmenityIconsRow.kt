/*
 * Shows camp amenities as icons. An extension function maps each RvAmenity to a drawable, and that
 * drawable is used by both composables. AmenityIconsRow is read-only: it shows an optional
 * max-stay badge and then the amenity icons, hiding the extras behind a "+N" chip, and each icon
 * shows its label in a tooltip when tapped. AmenityToggleGrid is the editing view: the caller owns
 * the selected set, and each tap is passed back through onToggle. The only local state is the
 * row's expanded flag; the grid is driven entirely by its parameters.
 */
package studio.calvaro.hitchnav.tools.camps

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import studio.calvaro.hitchnav.R
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * The when is an expression over an enum with no else branch, so adding a constant to RvAmenity
 * stops compilation until it gets a drawable here.
 */
fun RvAmenity.drawableRes(): Int = when (this) {
    RvAmenity.FREE             -> R.drawable.amenity_free
    RvAmenity.DONATION         -> R.drawable.amenity_donation
    RvAmenity.PAID             -> R.drawable.amenity_paid
    RvAmenity.PET_FRIENDLY     -> R.drawable.amenity_pet_friendly
    RvAmenity.TOILETS          -> R.drawable.amenity_toilets
    RvAmenity.SHOWER           -> R.drawable.amenity_shower
    RvAmenity.WATER            -> R.drawable.amenity_potable_water
    RvAmenity.WASTE_DUMP       -> R.drawable.amenity_dump_point
    RvAmenity.POWER            -> R.drawable.amenity_power
    RvAmenity.SHADE            -> R.drawable.amenity_shade
    RvAmenity.BINS             -> R.drawable.amenity_bins
    RvAmenity.BBQ              -> R.drawable.amenity_bbq
    RvAmenity.PICNIC_TABLES    -> R.drawable.amenity_picnic_tables
    RvAmenity.PLAYGROUND       -> R.drawable.amenity_playground
    RvAmenity.CAMPFIRES        -> R.drawable.amenity_campfires
    RvAmenity.GENERATOR_OK     -> R.drawable.amenity_generator_ok
    RvAmenity.LAUNDRY          -> R.drawable.amenity_laundry
    RvAmenity.BOAT_RAMP        -> R.drawable.amenity_boat_ramp
    RvAmenity.FOUR_WD_ONLY     -> R.drawable.amenity_4wd_only
    RvAmenity.TV_RECEPTION     -> R.drawable.amenity_tv_reception
    RvAmenity.SIGNAL           -> R.drawable.amenity_signal
    RvAmenity.SEALED           -> R.drawable.amenity_sealed
    RvAmenity.UNSEALED         -> R.drawable.amenity_unsealed
    RvAmenity.HEIGHT_LIMIT     -> R.drawable.amenity_height_limit
    RvAmenity.NO_OVERNIGHT     -> R.drawable.amenity_no_overnight
}

@Composable
fun AmenityIconsRow(
    amenities: List<RvAmenity>,
    maxStayBadge: String? = null,
    iconSize: Dp = 26.dp,
    maxCollapsed: Int = 7,
    modifier: Modifier = Modifier,
) {
    // With no amenities and a null or blank badge, nothing is composed at all, so the caller's
    // modifier and any padding it carries take no space.
    if (amenities.isEmpty() && maxStayBadge.isNullOrBlank()) return
    val colors = HitchNavTheme.colors
    // Collapsed state resets whenever the amenity list changes; the "+N" chip expands it.
    var expanded by remember(amenities) { mutableStateOf(false) }
    // take needs maxCollapsed to be zero or more. For example, with 10 amenities and maxCollapsed
    // 7, visible holds the first 7 and the chip reads "+3". With 7 or fewer, everything shows and
    // no chip appears. With maxCollapsed 0, only the chip and the badge show.
    val visible = if (!expanded && amenities.size > maxCollapsed) {
        amenities.take(maxCollapsed)
    } else {
        amenities
    }
    // After the chip is tapped, visible is the whole list, so this count drops to 0 and the chip
    // goes away. Nothing collapses the row again until a different amenities list resets the
    // remembered flag.
    val hiddenCount = (amenities.size - visible.size).coerceAtLeast(0)

    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // The badge always comes first in the flow and does not count toward maxCollapsed, so a
        // collapsed row can show maxCollapsed icons plus the badge plus the chip.
        if (!maxStayBadge.isNullOrBlank()) {
            Surface(
                shape = RoundedCornerShape(7.dp),
                color = colors.deepEucalyptus,
                border = BorderStroke(1.dp, colors.sunsetGoldHairline),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
                ) {
                    // The badge icon is 4dp smaller than iconSize (22dp at the default 26dp), so
                    // the padded badge stays close to the height of the plain icons beside it.
                    Image(
                        painter = painterResource(R.drawable.amenity_max_stay),
                        contentDescription = "Max stay $maxStayBadge",
                        modifier = Modifier.size(iconSize - 4.dp),
                        contentScale = ContentScale.Fit,
                    )
                    Text(
                        text = maxStayBadge,
                        color = colors.ochreAmber,
                        style = MaterialTheme.typography.labelLarge.copy(fontSize = 10.5.sp),
                        fontWeight = FontWeight.Bold,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
        visible.forEach { amenity ->
            AmenityTooltipIcon(amenity = amenity, size = iconSize)
        }
        // The chip's height is fixed to iconSize so it lines up with the icons in the same flow
        // line. Its horizontal padding lets it widen for counts with more digits.
        if (hiddenCount > 0) {
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .height(iconSize)
                    .clip(RoundedCornerShape(7.dp))
                    .background(colors.mutedWell)
                    .border(1.dp, colors.borderSubtle, RoundedCornerShape(7.dp))
                    .clickable(role = Role.Button) { expanded = true }
                    .padding(horizontal = 7.dp),
            ) { Text("+$hiddenCount", color = colors.forestEucalyptus, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1) }
        }
    }
}

/**
 * Each icon remembers its own tooltip state, so tapping one icon affects only that icon's label.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AmenityTooltipIcon(amenity: RvAmenity, size: Dp) {
    val colors = HitchNavTheme.colors
    val tooltipState = rememberTooltipState()
    val scope = rememberCoroutineScope()
    TooltipBox(
        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
        tooltip = {
            PlainTooltip(containerColor = colors.deepEucalyptus, contentColor = colors.onChrome) {
                Text(
                    text = amenity.displayLabel,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Medium,
                )
            }
        },
        state = tooltipState,
    ) {
        // The tooltip opens on a plain tap: the click launches tooltipState.show() in the
        // remembered coroutine scope because show is a suspend function and cannot be called
        // directly from the click lambda. The label is set both as contentDescription and through
        // semantics, so screen readers and the tooltip use the same text.
        Image(
            painter = painterResource(amenity.drawableRes()),
            contentDescription = amenity.displayLabel,
            modifier = Modifier
                .size(size)
                .clip(RoundedCornerShape(6.dp))
                .semantics { contentDescription = amenity.displayLabel }
                .clickable(role = Role.Button) { scope.launch { tooltipState.show() } },
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * The grid always lists every entry of RvAmenity.EDITABLE_CAMP_AMENITIES in that order. Entries in
 * selected that are not in that list are never drawn. Nothing changes here until the caller passes
 * a new selected set after onToggle.
 */
@Composable
fun AmenityToggleGrid(
    selected: Set<RvAmenity>,
    onToggle: (RvAmenity) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        RvAmenity.EDITABLE_CAMP_AMENITIES.forEach { amenity ->
            val isSelected = amenity in selected
            // Each chip acts as a checkbox for accessibility. Selection shows through four things
            // at once: a forestEucalyptus background, a sunsetGoldHairline border, a full-opacity
            // icon and bold onChrome text.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                modifier = Modifier
                    .clip(shapes.control)
                    .background(if (isSelected) colors.forestEucalyptus else colors.mutedWell)
                    .border(1.dp, if (isSelected) colors.sunsetGoldHairline else colors.borderSubtle, shapes.control)
                    .clickable(role = Role.Checkbox) { onToggle(amenity) }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            ) {
                // Unselected icons are drawn at 0.55 alpha so the chosen amenities stand out. The
                // icon size stays fixed at 20dp whatever the row's iconSize is.
                Image(
                    painter = painterResource(amenity.drawableRes()),
                    contentDescription = amenity.displayLabel,
                    modifier = Modifier.size(20.dp).alpha(if (isSelected) 1f else 0.55f),
                    contentScale = ContentScale.Fit,
                )
                Text(
                    amenity.displayLabel,
                    color = if (isSelected) colors.onChrome else colors.textPrimary,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}

/*
 * Draws the app's bottom navigation dock: a dark full-width bar with a thin gold hairline on top,
 * then one row of equal-width tappable items built from DOCK_NAV_ITEMS. The dock holds no state of
 * its own. The caller supplies the current destination and receives taps through onSelect, so the
 * highlight moves only once the caller passes the new destination back in. All colours, shapes,
 * text styles and sizes come from HitchNavTheme at composition time.
 */
package studio.calvaro.hitchnav.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.outbackMinTap

@Composable
private fun HitchBottomNavDock(
    current: CockpitDestination,
    onSelect: (CockpitDestination) -> Unit,
) {
    val colors = HitchNavTheme.colors
    val textStyles = HitchNavTheme.textStyles
    val shapes = HitchNavTheme.shapes
    val layout = HitchNavTheme.layout
    // The background is applied before navigationBarsPadding, so the dark fill also extends under
    // the padded system-bar area, while the content sits above that area.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(colors.darkMoss)
                .navigationBarsPadding(),
    ) {
        // This Spacer is emitted before the Row, so it draws a 1dp line along the top edge of the
        // dock.
        Spacer(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(colors.sunsetGoldHairline),
        )
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Every entry gets weight(1f), so all nine share the width equally. For example, a
            // 360dp-wide screen minus 8dp of row padding leaves 352dp, or about 39dp per item, and
            // about 35dp for the label after the item's own 2dp side padding.
            DOCK_NAV_ITEMS.forEach { item ->
                val selected = current == item.destination
                // The selected item's icon and label both use brandOrange. Every other item uses
                // navInactive.
                val itemColor = if (selected) colors.brandOrange else colors.navInactive
                val itemShape = shapes.control
                // The modifier order matters here. clip comes before background and clickable, so
                // the tint and the touch feedback both follow the control shape. The inner padding
                // comes last, so it falls inside the tappable area.
                Column(
                    modifier =
                        Modifier
                            .weight(1f)
                            // Touch target never smaller than the outback minimum tap size.
                            .heightIn(
                                min = layout.primaryTouchTarget.coerceAtLeast(outbackMinTap),
                            )
                            .clip(itemShape)
                            .background(
                                if (selected) {
                                    // The selected item gets a faint brandOrange tint at 14% alpha
                                    // behind it.
                                    colors.brandOrange.copy(alpha = 0.14f)
                                } else {
                                    // Unselected items get a transparent background, so only the
                                    // dark dock shows behind them.
                                    Color.Transparent
                                },
                            )
                            .clickable(role = Role.Tab) { onSelect(item.destination) }
                            .padding(horizontal = 2.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The icon receives the same itemColor as the label, so both change together
                    // when the selection changes.
                    DockItemIcon(item.destination, itemColor)
                    // The label wraps to at most two lines, and any text beyond that is cut with
                    // an ellipsis. The selected label is set in bold and the others in medium
                    // weight.
                    Text(
                        text = item.label,
                        style = textStyles.bottomNavLabel,
                        color = itemColor,
                        textAlign = TextAlign.Center,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * Nine bottom-dock entries; tapping one switches the [CockpitDestination].
 */
private val DOCK_NAV_ITEMS: List<DockNavItem> =
    listOf(
        DockNavItem(CockpitDestination.ActiveHitch, "Hitch"),
        DockNavItem(CockpitDestination.HeadingTrack, "Track"),
        DockNavItem(CockpitDestination.RoadCrew, "Crew"),
        DockNavItem(CockpitDestination.RideAhead, "Ahead"),
        DockNavItem(CockpitDestination.MapOfTheRide, "Cost"),
        DockNavItem(CockpitDestination.FuelServices, "Fuel"),
        DockNavItem(CockpitDestination.ConvoyMap, "Map"),
        DockNavItem(CockpitDestination.CampfireStandups, "Share"),
        DockNavItem(CockpitDestination.RideReels, "Broadcast"),
    )

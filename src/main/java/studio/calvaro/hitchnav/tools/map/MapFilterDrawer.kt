/*
 * Builds the map's layer controls: a round floating button that shows how many layers are active,
 * a drawer that slides in from the right edge over a dimming scrim, and the round marker badge
 * shown beside each explore layer. Every switch in the drawer takes its checked state from
 * parameters and reports taps through callbacks. The caller therefore owns all layer state and
 * must pass the updated sets and flags back before a switch visibly moves. One scrolling card
 * holds the drawer's travel-essential layers, the storm and wind overlay switch, the explore
 * layers with their per-layer counts, and the satellite switch.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import studio.calvaro.hitchnav.core.data.MapLayerKind
import studio.calvaro.hitchnav.ui.CloseGlyphIcon
import studio.calvaro.hitchnav.ui.MapLayersIcon
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * Round toggle button for the layer drawer. Its colours swap to the brand orange pair while
 * expanded, and a count badge sits on its top-right corner whenever activeCount is above zero. The
 * accessibility label always carries the count, so a screen reader hears "0 active" even when no
 * badge is drawn.
 */
@Composable
internal fun FloatingFilterButton(
    activeCount: Int,
    expanded: Boolean,
    onClick: () -> Unit,
) {
    val colors = HitchNavTheme.colors
    // Background and icon colours are chosen as a pair so the glyph keeps contrast in both states:
    // brandOrange with onBrandOrange when expanded, forestEucalyptus with onChrome otherwise.
    val bg = if (expanded) colors.brandOrange else colors.forestEucalyptus
    val fg = if (expanded) colors.onBrandOrange else colors.onChrome
    // The outer box is 2.dp larger than the 46.dp surface, which leaves a 1.dp ring on each side.
    // The TopEnd badge is aligned to this outer box, so it overhangs the button edge slightly
    // instead of sitting wholly inside it.
    Box(modifier = Modifier.size(48.dp)) {
        Surface(
            onClick = onClick,
            modifier = Modifier
                .size(46.dp)
                .align(Alignment.Center)
                .semantics { contentDescription = "Map layers ($activeCount active)" },
            shape = CircleShape,
            color = bg,
            shadowElevation = 4.dp,
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.22f)),
        ) {
            Box(contentAlignment = Alignment.Center) {
                MapLayersIcon(fg, size = 21.dp)
            }
        }
        // With zero or a negative count no badge is composed at all. Only positive counts get the
        // 18.dp circle.
        if (activeCount > 0) {
            // The badge uses the same brandOrange as the expanded button. The white 1.dp border
            // keeps its outline visible when the two overlap in that state.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(colors.brandOrange)
                    .border(1.dp, Color.White, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // softWrap off and maxLines 1 keep the count on one line, so two digits like "12"
                // never wrap inside the small circle.
                Text(
                    text = activeCount.toString(),
                    color = colors.onBrandOrange,
                    fontWeight = FontWeight.Bold,
                    softWrap = false,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                )
            }
        }
    }
}

/**
 * Slide-out map-layer filter drawer with a dimmed scrim that dismisses it when tapped.
 */
@Composable
internal fun SlideOutMapFilterDrawer(
    visible: Boolean,
    enabledLayers: Set<MapLayerKind>,
    satelliteViewEnabled: Boolean,
    onToggleLayer: (MapLayerKind) -> Unit,
    onToggleSatelliteView: () -> Unit,
    onDismiss: () -> Unit,
    enabledExploreLayers: Set<PortalExploreLayer> = emptySet(),
    exploreCountsInView: Map<PortalExploreLayer, Int> = emptyMap(),
    onToggleExploreLayer: (PortalExploreLayer) -> Unit = {},
    weatherOverlayEnabled: Boolean = true,
    onToggleWeatherOverlay: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes

    // Scrim layer: it fades in and out on the same visible flag as the panel below. Because it is
    // emitted first, it is drawn underneath the panel. The caller's modifier is applied to both
    // this and the panel's AnimatedVisibility.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // A tap anywhere on the dimmed full-screen area calls onDismiss. The drawer never hides
        // itself; the caller must set visible to false.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.28f))
                .clickable(
                    role = Role.Button,
                    onClick = onDismiss,
                ),
        )
    }
    // Panel layer: initialOffsetX and targetOffsetX return the full width, so the panel starts and
    // ends one width off the right edge. It slides in from the right and back out while fading.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = slideInHorizontally(initialOffsetX = { it }) + fadeIn(),
        exit = slideOutHorizontally(targetOffsetX = { it }) + fadeOut(),
    ) {
        // CenterEnd pins the card to the right edge and centres it vertically when its content is
        // shorter than the screen.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
            // Modifier order matters here. The outer padding before clip leaves a 12.dp margin on
            // the top, end and bottom but none on the start. Clip, background and border come
            // before verticalScroll, so the card frame stays fixed while only its content scrolls.
            // The final 14.dp padding comes after the scroll, so it scrolls along with the rows.
            // The width is held between 252.dp and 312.dp.
            Column(
                modifier = Modifier
                    .widthIn(min = 252.dp, max = 312.dp)
                    .padding(top = 12.dp, end = 12.dp, bottom = 12.dp)
                    .clip(shapes.card)
                    .background(colors.surfaceCard)
                    .border(1.5.dp, colors.forestEucalyptus, shapes.card)
                    .verticalScroll(rememberScrollState())
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Map Layers",
                        modifier = Modifier.weight(1f),
                        color = colors.textPrimary,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // The 44.dp clipped circle gives the close glyph a round tap target. Like the
                    // scrim, it only reports through onDismiss.
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .clickable(
                                role = Role.Button,
                                onClick = onDismiss,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        CloseGlyphIcon(colors.textPrimary)
                    }
                }
                Text(
                    text = "TRAVEL ESSENTIALS",
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                    color = colors.sectionLabel,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                )
                // One row is built per MapLayerKind entry, in the enum's declaration order. A kind
                // counts as on only if it is a member of enabledLayers.
                MapLayerKind.entries.forEach { kind ->
                    val enabled = kind in enabledLayers
                    // Tapping anywhere on the row and tapping the switch both call onToggleLayer
                    // with the same kind. The callback receives the kind, not a new value, so the
                    // caller decides how to flip membership. An enabled row gets a faint 12%
                    // eucalyptus tint.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clip(shapes.control)
                            .background(if (enabled) colors.forestEucalyptus.copy(alpha = 0.12f) else Color.Transparent)
                            .clickable(
                                role = Role.Switch,
                                onClick = { onToggleLayer(kind) },
                            )
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = kind.label,
                            modifier = Modifier.weight(1f),
                            color = colors.textPrimary,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Medium,
                        )
                        Spacer(Modifier.width(8.dp))
                        // checked reflects only enabledLayers. If the caller ignores
                        // onToggleLayer, the switch animates but settles back to its previous
                        // state on the next recomposition.
                        Switch(
                            checked = enabled,
                            onCheckedChange = { onToggleLayer(kind) },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = colors.onChrome,
                                checkedTrackColor = colors.forestEucalyptus,
                                uncheckedThumbColor = colors.textSecondary,
                                uncheckedTrackColor = colors.borderSubtle,
                            ),
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
                // Unlike the layer rows, this row reports the desired new value rather than a
                // toggle request. When weatherOverlayEnabled is true, a tap on the row calls
                // onToggleWeatherOverlay(false). The defaults are enabled with a no-op callback,
                // so a caller that omits both sees a switch stuck on.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .clip(shapes.control)
                        .background(if (weatherOverlayEnabled) colors.forestEucalyptus.copy(alpha = 0.12f) else Color.Transparent)
                        .clickable(
                            role = Role.Switch,
                            onClick = { onToggleWeatherOverlay(!weatherOverlayEnabled) },
                        )
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Storm & Wind Overlay",
                        modifier = Modifier.weight(1f),
                        color = colors.textPrimary,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(Modifier.width(8.dp))
                    // The Switch already hands its new checked value to the callback, so it is
                    // passed straight through with the same meaning as the row's negated value.
                    Switch(
                        checked = weatherOverlayEnabled,
                        onCheckedChange = onToggleWeatherOverlay,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = colors.onChrome,
                            checkedTrackColor = colors.forestEucalyptus,
                            uncheckedThumbColor = colors.textSecondary,
                            uncheckedTrackColor = colors.borderSubtle,
                        ),
                    )
                }
                Spacer(Modifier.height(4.dp))
                // Thin divider line
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(colors.borderSubtle),
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = "EXPLORE & EAT (OFFLINE)",
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                    color = colors.sectionLabel,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                )
                // One row is built per PortalExploreLayer entry. Membership in
                // enabledExploreLayers decides both the switch state and whether the count line
                // appears underneath the label.
                PortalExploreLayer.entries.forEach { layer ->
                    val on = layer in enabledExploreLayers
                    // As with MapLayerKind rows, the row tap and the switch both send the layer
                    // itself to onToggleExploreLayer, leaving the flip to the caller.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clip(shapes.control)
                            .background(if (on) colors.forestEucalyptus.copy(alpha = 0.12f) else Color.Transparent)
                            .clickable(
                                role = Role.Switch,
                                onClick = { onToggleExploreLayer(layer) },
                            )
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A fixed 28.dp badge leads each row. Its bitmap pixel size follows from
                        // the screen density, as computed in PortalLayerMarkerBadge.
                        PortalLayerMarkerBadge(
                            layer = layer,
                            size = 28.dp,
                        )
                        Spacer(Modifier.width(10.dp))
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                        ) {
                            Text(
                                text = layer.label,
                                color = colors.textPrimary,
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.Medium,
                            )
                            // The subtitle is only composed for layers that are switched on, so
                            // off rows stay a single line tall.
                            if (on) {
                                // A layer missing from exploreCountsInView is treated as zero. For
                                // example, with counts of {A to 3}, layer A shows "3 in view" and
                                // every other enabled layer shows the zoom-out hint in the
                                // secondary colour.
                                val n = exploreCountsInView[layer] ?: 0
                                Text(
                                    text = if (n > 0) {
                                        "$n in view"
                                    } else {
                                        "None in view — zoom out or pan to town"
                                    },
                                    color = if (n > 0) colors.sectionLabel else colors.textSecondary,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                        Spacer(Modifier.width(8.dp))
                        Switch(
                            checked = on,
                            onCheckedChange = { onToggleExploreLayer(layer) },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = colors.onChrome,
                                checkedTrackColor = colors.forestEucalyptus,
                                uncheckedThumbColor = colors.textSecondary,
                                uncheckedTrackColor = colors.borderSubtle,
                            ),
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .clip(shapes.control)
                        .background(if (weatherOverlayEnabled) colors.forestEucalyptus.copy(alpha = 0.12f) else Color.Transparent)
                        .clickable(
                            role = Role.Switch,
                            onClick = { onToggleWeatherOverlay(!weatherOverlayEnabled) },
                        )
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Storm & Wind Overlay",
                        modifier = Modifier.weight(1f),
                        color = colors.textPrimary,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(Modifier.width(8.dp))
                    Switch(
                        checked = weatherOverlayEnabled,
                        onCheckedChange = onToggleWeatherOverlay,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = colors.onChrome,
                            checkedTrackColor = colors.forestEucalyptus,
                            uncheckedThumbColor = colors.textSecondary,
                            uncheckedTrackColor = colors.borderSubtle,
                        ),
                    )
                }
                Spacer(Modifier.height(4.dp))
                // Thin divider line
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(colors.borderSubtle),
                )
                Spacer(Modifier.height(4.dp))
                // The satellite row sets its minimum height to 72.dp instead of 48.dp and uses
                // 8.dp vertical padding, which leaves room for its two-line title and description.
                // Its callback takes no argument, so the caller flips satelliteViewEnabled itself.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 72.dp)
                        .clip(shapes.control)
                        .background(if (satelliteViewEnabled) colors.forestEucalyptus.copy(alpha = 0.12f) else Color.Transparent)
                        .clickable(
                            role = Role.Switch,
                            onClick = { onToggleSatelliteView() },
                        )
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Text(
                            text = "Satellite View (Online Only)",
                            color = colors.textPrimary,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Text(
                            text = "Uses mobile data or Wi-Fi — great for checking camp access & shade",
                            color = colors.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // The switch ignores the Boolean it is given and calls the same no-argument
                    // toggle as the row tap, so both paths behave identically.
                    Switch(
                        checked = satelliteViewEnabled,
                        onCheckedChange = { onToggleSatelliteView() },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = colors.onChrome,
                            checkedTrackColor = colors.forestEucalyptus,
                            uncheckedThumbColor = colors.textSecondary,
                            uncheckedTrackColor = colors.borderSubtle,
                        ),
                    )
                }
            }
        }
    }
}

/** Round badge showing the layer's marker bitmap, rendered at a pixel size clamped to 40..128. */
@Composable
internal fun PortalLayerMarkerBadge(
    layer: PortalExploreLayer,
    size: Dp = 28.dp,
    modifier: Modifier = Modifier,
) {
    val colors = HitchNavTheme.colors
    // The dp size is converted to whole pixels for the current density before clamping. For
    // example, 28.dp at density 3.0 gives 84 px, which is kept as is. At density 1.0 it gives 28
    // px, which is raised to 40. A 50.dp badge at density 3.0 gives 150 px, which is lowered to
    // 128.
    val px = with(LocalDensity.current) { size.roundToPx() }.coerceIn(40, 128)
    // The result is remembered per layer and pixel size, so PortalExplorePoiBinder is only asked
    // again when the layer changes or a density change alters px. The returned Android bitmap is
    // wrapped for Compose with asImageBitmap.
    val bitmap = remember(layer, px) {
        PortalExplorePoiBinder.getOrCreateUiBadgeBitmap(layer, px).asImageBitmap()
    }
    // The box keeps the requested dp size whatever the clamped pixel count is. Its circular clip
    // and thin subtle border frame the image.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .border(0.75.dp, colors.borderSubtle, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // fillMaxSize scales the clamped bitmap to fill the badge box. The description is left
        // null because the row's Text beside the badge already names the layer.
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
        )
    }
}

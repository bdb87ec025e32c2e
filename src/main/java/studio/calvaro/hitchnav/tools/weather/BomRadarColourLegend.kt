/*
 * The radar colour scale under the storm radar map: the Bureau's rain-rate colours from light to
 * heavy, as the radar images paint them.
 */
package studio.calvaro.hitchnav.tools.weather

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * The fifteen ARGB values are converted to Color once, when the file is loaded, not on every
 * recomposition. Their list order is the drawing order, from the "Light" end on the left to the
 * "Heavy" end on the right.
 */
private val BOM_RADAR_SCALE = listOf(
    0xFFF5F5FF, 0xFFB4B4FF, 0xFF7878FF, 0xFF1414FF, 0xFF00D8C3, 0xFF009690, 0xFF006666,
    0xFFFFFF00, 0xFFFFC800, 0xFFFF9600, 0xFFFF6400, 0xFFFF0000, 0xFFC80000, 0xFF780000, 0xFF280000,
).map { Color(it) }

@Composable
internal fun BomRadarColourLegend(modifier: Modifier = Modifier) {
    val colors = HitchNavTheme.colors
    Row(
        modifier = modifier.padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Light", style = MaterialTheme.typography.labelSmall, color = colors.textPrimary)
        // The inner row takes all the width left between the two labels. Each swatch has weight
        // 1f, so the fifteen strips share that width equally, and adding or removing a colour
        // re-divides it with no other change.
        Row(modifier = Modifier.weight(1f)) {
            // Every strip is a fixed 8 dp tall and its width comes only from its weight.
            BOM_RADAR_SCALE.forEach { Box(Modifier.weight(1f).height(8.dp).background(it)) }
        }
        Text("Heavy", style = MaterialTheme.typography.labelSmall, color = colors.textPrimary)
    }
}

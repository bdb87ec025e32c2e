/*
 * The voice test bench's heading card: a section title over label and value lines.
 */
package studio.calvaro.hitchnav.tools.voicetest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * The card draws one row for each map entry, in the map's iteration order. An empty map leaves
 * only the title.
 */
@Composable
internal fun HitchPrimaryHeading(title: String, facts: Map<String, String>) {
    val colors = HitchNavTheme.colors
    HitchCard {
        Text(title, style = MaterialTheme.typography.labelLarge, color = colors.sectionLabel)
        facts.forEach { (label, value) ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(label, color = colors.textSecondary)
                Text(value, color = colors.textPrimary)
            }
        }
    }
}

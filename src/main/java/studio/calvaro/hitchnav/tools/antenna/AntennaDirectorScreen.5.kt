/*
 * Draws two private pieces of UI for the antenna tools: a bordered card that shows a title, a
 * prominent value and a secondary line, and a dialog for choosing a town by typing. The dialog
 * keeps its query in local state and recomputes at most six suggestions from
 * AuTownResolver.cachedOrEmpty whenever the text changes. Tapping a suggestion hands the caller
 * the uppercased voice label together with its TownCoord. Shapes and colours for both come from
 * HitchNavTheme.
 */
package studio.calvaro.hitchnav.tools.antenna

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import studio.calvaro.hitchnav.core.voice.AuTownResolver
import studio.calvaro.hitchnav.core.voice.TownCoord
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

@Composable
internal fun VastMetricCard(
    title: String,
    primary: String,
    secondary: String,
    modifier: Modifier = Modifier
) {
    val shapes = HitchNavTheme.shapes
    val colors = HitchNavTheme.colors
    // Clipping comes before the background so the fill follows the control shape, the border
    // reuses that same shape, and padding is applied last so the content sits inside the border.
    Column(
        modifier =
            modifier
                .clip(shapes.control)
                .background(colors.mutedWell)
                .border(1.dp, colors.borderSubtle, shapes.control)
                .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.labelMedium,
            color = colors.sectionLabel,
            fontWeight = FontWeight.Medium
        )
        // Tabular figures keep the digits of the value aligned as it changes
        Text(
            text = primary,
            style =
                TextStyle(
                    color = colors.textPrimary,
                    fontSize = MaterialTheme.typography.titleMedium.fontSize,
                    fontWeight = FontWeight.SemiBold,
                    fontFeatureSettings = "tnum"
                )
        )
        Text(
            text = secondary,
            style = MaterialTheme.typography.labelMedium,
            color = colors.textSecondary
        )
    }
}

@Composable
internal fun OfflineTownPickerDialog(
    onSelectTown: (String, TownCoord) -> Unit,
    onDismiss: () -> Unit
) {
    // The query starts empty, so the dialog opens with no suggestion rows.
    val q = remember { mutableStateOf("") }
    val suggestions =
        remember(q.value) {
            // Blank input, including text made only of spaces such as "   ", skips the search
            // entirely and shows no rows.
            if (q.value.isBlank()) {
                emptyList()
            } else {
                // The limit of 6 caps how many rows the dialog can show.
                AuTownResolver.cachedOrEmpty.searchTownsWithCoords(q.value, 6)
            }
        }

    // The only button is a cancel button placed in the confirm slot, and it calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = "Pick a town") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = q.value,
                    onValueChange = { q.value = it },
                    singleLine = true,
                    label = { Text("Type town or state") }
                )
                suggestions.forEach { (name, coord) ->
                    val label = name.uppercase()
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clip(HitchNavTheme.shapes.control)
                                .clickable { onSelectTown(label, coord) }
                                .padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Place,
                            contentDescription = null,
                            tint = HitchNavTheme.colors.softIconOnBrand
                        )
                        Text(text = label, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        },
        confirmButton = {
            OfflineTownPickerDismissButton(onDismiss = onDismiss)
        }
    )
}

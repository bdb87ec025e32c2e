/*
 * Renders the body and cancel button of a town-choice dialog. The caller owns both the query state
 * and the match list. Typing only writes the query, so the results change only if the caller
 * derives the list from that same state. Every choice, whether a match or a quick preset, reaches
 * the caller through onPick as a name plus a TownCoord.
 */
package studio.calvaro.hitchnav.tools.antenna

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import studio.calvaro.hitchnav.core.voice.TownCoord

// Body of the offline town picker: a search field, then either the gazetteer matches
// or, when there are none, the quick touring towns.
@Composable
internal fun OfflineTownPickerDialogContent(
    list: List<Pair<String, TownCoord>>,
    onPick: (String, TownCoord) -> Unit,
    townQueryState: MutableState<String>,
) {
    // Delegating to the caller's MutableState means the typed text survives recomposition and the
    // caller can read it.
    var townQuery by townQueryState
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        OutlinedTextField(
            value = townQuery,
            onValueChange = { townQuery = it },
            label = { Text("Search gazetteer") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Only list emptiness chooses the branch. For example, the query "Abc" with an empty list
        // shows the quick towns under the no-match heading.
        if (list.isNotEmpty()) {
            list.forEach { (name, coord) ->
                TextButton(
                    onClick = { onPick(name, coord) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                ) { Text(name, modifier = Modifier.fillMaxWidth()) }
            }
        } else {
            // A blank or whitespace-only query counts as no search yet, which picks the neutral
            // heading.
            Text(
                if (townQuery.isBlank()) "Quick Touring Towns:" else "No gazetteer match — pick a quick town:",
                style = MaterialTheme.typography.bodyLarge,
            )
            // Presets keep lat and lon as separate values, so the TownCoord is built at the moment
            // of the click.
            QUICK_TOURING_TOWNS.forEach { preset ->
                TextButton(
                    onClick = { onPick(preset.name, TownCoord(preset.lat, preset.lon)) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                ) { Text(preset.name, modifier = Modifier.fillMaxWidth()) }
            }
        }
    }
}

/**
 * Cancel calls onDismiss and does nothing else here; the query state is left as it is.
 */
@Composable
internal fun OfflineTownPickerDismissButton(onDismiss: () -> Unit) {
    TextButton(
        onClick = onDismiss,
        content = { Text("Cancel") },
    )
}

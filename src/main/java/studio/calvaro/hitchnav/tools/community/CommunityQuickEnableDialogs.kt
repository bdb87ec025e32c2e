/*
 * The three small dialogs that switch a community feature on: the Good Samaritan pledge that Camp
 * Mate helpers accept, UHF camp yarn (an optional handle and a legal camp-yarn channel) and the
 * Bush Telegraph board. Each hands its answer to the caller, which stores it.
 */
package studio.calvaro.hitchnav.tools.community

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import studio.calvaro.hitchnav.core.community.AcmaUhfValidator
import studio.calvaro.hitchnav.core.community.CommunitySettingsState

@Composable
fun GoodSamaritanPledgeDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Good Samaritan pledge") },
        text = {
            Text(
                "Camp Mate asks travellers nearby for a hand. I'll help when it is safe for me, respect the " +
                    "privacy of the people I help, and remember Camp Mate is not an emergency service: in danger, call 000.",
            )
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text("I pledge") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Not now") } },
    )
}

@Composable
fun UhfQuickEnableDialog(
    state: CommunitySettingsState,
    onConfirm: (handle: String, channel: Int) -> Unit,
    onDismiss: () -> Unit,
) {
    val is40Ch = state.radioType.is40Ch
    var handle by remember { mutableStateOf(state.uhfHandle) }
    var channel by remember { mutableIntStateOf(AcmaUhfValidator.coerceLegalCampYarnChannel(state.campYarnChannel, is40Ch)) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("UHF camp yarn") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = handle,
                    onValueChange = { handle = it },
                    label = ComposableSingletonsCommunityQuickEnableDialogsKt.handleLabel,
                    placeholder = ComposableSingletonsCommunityQuickEnableDialogsKt.handlePlaceholder,
                    singleLine = true,
                )
                Text("Camp yarn channel")
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    AcmaUhfValidator.legalCampYarnChannels(is40Ch).forEach { ch ->
                        FilterChip(selected = ch == channel, onClick = { channel = ch }, label = { Text("Ch $ch") })
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(handle.trim(), channel) }) { Text("Turn on") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Not now") } },
    )
}

@Composable
fun BushTelegraphEnableDialog(onEnable: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Bush Telegraph") },
        text = { Text("A passive road and camp board for about 150 km around you: no push alerts, and posts erase after 72 hours.") },
        confirmButton = { TextButton(onClick = onEnable) { Text("Turn on") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Not now") } },
    )
}

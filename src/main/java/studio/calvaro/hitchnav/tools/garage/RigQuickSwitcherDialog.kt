/*
 * The cockpit's rig quick switcher: pick another saved rig to make it active, switch the active
 * rig between towing and solo (and the toad runabout for a flat-towing motorhome), or open the
 * garage.
 */
package studio.calvaro.hitchnav.tools.garage

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import studio.calvaro.hitchnav.core.data.GarageState
import studio.calvaro.hitchnav.core.data.RigModeTarget
import studio.calvaro.hitchnav.core.data.RigPreset
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * Lists every saved rig as a button and, when the active rig has a rig profile, a row of mode
 * buttons. Picking a rig or opening the garage also dismisses the dialog, while picking a mode
 * leaves it open.
 */
@Composable
fun RigQuickSwitcherDialog(
    garageState: GarageState,
    onSelectVehicle: (String) -> Unit,
    onSelectMode: (RigModeTarget) -> Unit,
    onOpenGarage: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = HitchNavTheme.colors
    // Null when no rig is active; then no rig is marked active and the mode row is not shown.
    val active = garageState.activeVehicle
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Switch Rig") },
        text = {
            Column {
                // The note shows in place of the empty list, so the dialog still has body text.
                if (garageState.vehicles.isEmpty()) Text("No rigs saved yet.", color = colors.textSecondary)
                garageState.vehicles.forEach { vehicle ->
                    val isActive = vehicle.id == active?.id
                    TextButton(onClick = { onSelectVehicle(vehicle.id); onDismiss() }) {
                        Text(
                            if (isActive) "${vehicle.nickname} (active)" else vehicle.nickname,
                            fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
                // The mode buttons need the active rig's profile; a rig without one gets only the
                // rig list.
                active?.rigProfile?.let { profile ->
                    Text("MODE", style = MaterialTheme.typography.labelLarge, color = colors.sectionLabel)
                    Row {
                        TextButton(onClick = { onSelectMode(RigModeTarget.HITCHED_TOWING) }) { Text("Towing") }
                        // The runabout mode is only offered for the motorhome flat-tow preset;
                        // every other preset gets only towing and solo.
                        if (profile.preset == RigPreset.MOTORHOME_FLAT_TOW) {
                            TextButton(onClick = { onSelectMode(RigModeTarget.TOAD_SOLO) }) { Text("Runabout") }
                        }
                        TextButton(onClick = { onSelectMode(RigModeTarget.UNHITCHED_SOLO) }) { Text("Solo") }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onOpenGarage(); onDismiss() }) { Text("Open Garage") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}

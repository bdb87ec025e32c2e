/*
 * The emergency ICE card: the rig title, the last GPS position and the medical and contact profile,
 * edited in place and handed back through onProfileChange when saved, with the lock-screen shortcut
 * switch. The field labels are the shared lambdas of ComposableSingletons$IceCardScreenKt.
 */
package studio.calvaro.hitchnav.tools.guardian

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import studio.calvaro.hitchnav.core.guardian.IceMedicalProfile
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.ui.ScreenTopBar
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.components.HitchPrimaryButton
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.tools.guardian.`ComposableSingletons$IceCardScreenKt` as Labels

/**
 * Edits a local draft copy of the profile, and nothing reaches the caller until Save. The
 * exception is the lock-screen switch, which reports each change at once.
 */
@Composable
fun IceCardScreen(
    profile: IceMedicalProfile,
    rigTitle: String,
    lastFix: GpsFrame?,
    showClose: Boolean,
    onProfileChange: (IceMedicalProfile) -> Unit,
    onLockScreenShortcutChange: (Boolean) -> Unit,
    onClose: () -> Unit,
) {
    val colors = HitchNavTheme.colors
    val type = HitchNavTheme.textStyles
    // Keyed on profile, so a new profile from the caller resets the draft and drops any unsaved
    // edits.
    var draft by remember(profile) { mutableStateOf(profile) }

    Column(modifier = Modifier.fillMaxSize().background(colors.pageBg)) {
        // Back only closes when showClose is set; otherwise the back action does nothing.
        ScreenTopBar(title = "ICE Card", onBack = { if (showClose) onClose() })
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            HitchCard {
                Text(rigTitle, style = type.cardTitle, color = colors.textPrimary)
                // Shows five decimal places, e.g. -31.95224, 115.86048; with no fix yet a note
                // takes its place.
                Text(
                    lastFix?.let { "Last GPS: %.5f, %.5f".format(it.latitude, it.longitude) } ?: "No GPS fix yet",
                    style = type.bodyStandard,
                    color = colors.textSecondary,
                )
            }
            // Each field writes through copy, so the other fields of the draft keep their values.
            IceField(draft.fullName, Labels.`lambda$1904645306`) { draft = draft.copy(fullName = it) }
            IceField(draft.yearOfBirth, Labels.`lambda$_2097931946`) { draft = draft.copy(yearOfBirth = it) }
            IceField(draft.bloodType, Labels.`lambda$_1241682561`) { draft = draft.copy(bloodType = it) }
            IceField(draft.conditions, Labels.`lambda$_654288733`) { draft = draft.copy(conditions = it) }
            IceField(draft.medications, Labels.`lambda$766501570`) { draft = draft.copy(medications = it) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The checkbox edits the draft like the text fields and is saved with them.
                Checkbox(draft.onBloodThinners, { draft = draft.copy(onBloodThinners = it) })
                Text("On blood thinners", style = type.bodyStandard, color = colors.textPrimary)
            }
            IceField(draft.allergies, Labels.`lambda$_2107675423`) { draft = draft.copy(allergies = it) }
            IceField(draft.emergencyContactName, Labels.`lambda$_686885120`) { draft = draft.copy(emergencyContactName = it) }
            IceField(draft.emergencyContactPhone, Labels.`lambda$733905183`) { draft = draft.copy(emergencyContactPhone = it) }
            IceField(draft.emergencyContactEmail, Labels.`lambda$_2140271810`) { draft = draft.copy(emergencyContactEmail = it) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Show on lock screen", style = type.bodyStandard, color = colors.textPrimary, modifier = Modifier.weight(1f))
                // Reads the saved profile, not the draft, and reports each toggle straight to the
                // caller without Save; the switch only shows the new state once the caller passes
                // an updated profile.
                Switch(profile.showOnLockScreen, onLockScreenShortcutChange)
            }
            // Hands over the whole draft; the caller decides whether and how it is stored.
            HitchPrimaryButton(text = "Save", onClick = { onProfileChange(draft) }, modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun IceField(value: String, label: @Composable () -> Unit, onValueChange: (String) -> Unit) {
    OutlinedTextField(value = value, onValueChange = onValueChange, label = label, modifier = Modifier.fillMaxWidth())
}

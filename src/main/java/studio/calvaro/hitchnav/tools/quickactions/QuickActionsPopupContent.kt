/*
 * The quick-actions popup's body, as QuickActionsPopupActivity calls it: one button per quick
 * action (the trip button says whether a drive is being recorded) and a close button.
 */
package studio.calvaro.hitchnav.tools.quickactions

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.components.HitchPrimaryButton
import studio.calvaro.hitchnav.ui.components.HitchSecondaryButton
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * Builds the popup card by collecting the free-drive trip state from the app's repository and
 * laying out a title, one primary button per QuickActionRoute entry in declaration order, and a
 * Close button. Each action button only reports its route through onRouteSelected, and Close only
 * calls onDismiss; nothing here acts on a route or closes the popup itself.
 */
@Composable
fun QuickActionsPopupContent(
    app: HitchNavApp,
    onRouteSelected: (QuickActionRoute) -> Unit,
    onDismiss: () -> Unit,
) {
    // Collecting the flow as state makes the card recompose whenever recording starts or stops, so
    // the trip button's label follows the repository while the popup stays open.
    val trip by app.freeDriveTripRepository.state.collectAsState()
    HitchCard(modifier = Modifier.padding(8.dp)) {
        Text("Quick actions", style = HitchNavTheme.textStyles.cardTitle, color = HitchNavTheme.colors.textPrimary)
        for (route in QuickActionRoute.entries) {
            // The when is used as a value over the enum with no else branch, so a new
            // QuickActionRoute entry fails to compile until it gets a label here.
            val label = when (route) {
                QuickActionRoute.HOSPITAL -> "Nearest hospital"
                QuickActionRoute.CHECK_IN -> "Guardian check-in"
                QuickActionRoute.LOG_FUEL -> "Log fuel"
                QuickActionRoute.TOGGLE_TRIP -> if (trip.isRecording) "Stop trip" else "Start trip"
                QuickActionRoute.MARK_SPOT -> "Mark this spot"
                QuickActionRoute.TALK_TO_HITCH -> "Talk to Hitch"
            }
            HitchPrimaryButton(text = label, onClick = { onRouteSelected(route) })
        }
        HitchSecondaryButton(text = "Close", onClick = onDismiss)
    }
}

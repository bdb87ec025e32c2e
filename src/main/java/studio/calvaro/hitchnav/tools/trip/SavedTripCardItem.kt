/*
 * Builds a lazy-list item lambda that, for a given index, reads that saved trip summary from items
 * and draws it inside a HitchCard. The card has a row with the trip name and a Load button, then a
 * spaced secondary line with the update time and stop count. The index must be within items, or
 * the lookup throws.
 */
package studio.calvaro.hitchnav.tools.trip

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.theme.HitchNavExtendedColors

/** `item` body factory for a saved trip card. */
fun SavedTripCardItem(
    items: List<SavedTripSummary>,
    colors: HitchNavExtendedColors,
    tripPlannerRepository: TripPlannerRepository,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val summary = items[index]
    HitchCard {
        // The name gets weight 1f, so it takes the width left after the button and keeps the
        // button at the row's end. The 8dp end padding keeps the two apart.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = summary.name,
                style = MaterialTheme.typography.titleSmall,
                color = colors.textPrimary,
                modifier =
                    Modifier
                        .weight(1f)
                        .padding(end = 8.dp),
            )
            // Clicking passes only the summary id to tripPlannerRepository.scheduleLoadTrip; the
            // card holds no loading state of its own.
            Button(
                onClick = { tripPlannerRepository.scheduleLoadTrip(summary.id) },
                shape = RoundedCornerShape(10.dp),
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = colors.action,
                        contentColor = Color.White,
                    ),
            ) {
                Text("Load", color = Color.White)
            }
        }
        Spacer(modifier = Modifier.height(6.dp))
        // For example, a trip with 5 stops reads "Updated <formatted label> · 5 stops", with the
        // label coming from formatUpdatedLabel.
        Text(
            text = "Updated ${formatUpdatedLabel(summary.updatedAtEpochMillis)} · ${summary.stopCount} stops",
            style = MaterialTheme.typography.bodySmall,
            color = colors.textSecondary,
        )
    }
}

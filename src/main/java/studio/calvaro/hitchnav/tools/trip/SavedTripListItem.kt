/*
 * Builds a lazy-list item lambda that draws the saved trip at the given index as a padded card.
 * The name sits above a relative update time on the left, with a Load button on the right. The
 * index must lie within items, or the lookup throws. Pressing Load passes only the summary id to
 * tripPlannerRepository.scheduleLoadTrip.
 */
package studio.calvaro.hitchnav.tools.trip

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.theme.HitchNavExtendedColors

/** `item` body for a saved trip entry. */
fun SavedTripListItem(
    items: List<SavedTripSummary>,
    colors: HitchNavExtendedColors,
    tripPlannerRepository: TripPlannerRepository,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val summary = items[index]
    HitchCard {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the text column all the width the button leaves, so a long name
                // wraps instead of crowding the button.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = summary.name,
                        style = MaterialTheme.typography.titleSmall,
                        color = colors.textPrimary,
                    )
                    Text(
                        text = relativeTimeLabel(summary.updatedAtEpochMillis),
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.textSecondary,
                    )
                }
                Button(
                    onClick = { tripPlannerRepository.scheduleLoadTrip(summary.id) },
                ) {
                    Text("Load")
                }
            }
        }
    }
}

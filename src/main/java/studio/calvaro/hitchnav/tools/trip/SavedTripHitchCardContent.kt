/*
 * Lays out a saved trip's card inside a parent Column, with the trip text on the left and two
 * buttons on the right. Clicks reach TripPlannerRepository through action objects remembered per
 * repository and trip. Recomposition therefore reuses the same instances unless one of those keys
 * changes.
 */
package studio.calvaro.hitchnav.tools.trip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import studio.calvaro.hitchnav.ui.theme.HitchNavExtendedColors
import studio.calvaro.hitchnav.ui.theme.tabular

// Content of a saved trip's card: title and stop count, with load and delete buttons.
@Composable
internal fun ColumnScope.SavedTripHitchCardContent(
    saved: SavedTripSummary,
    colors: HitchNavExtendedColors,
    tripPlannerRepository: TripPlannerRepository,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column whatever width is left after the button row, so the
        // buttons keep their size.
        Column(modifier = Modifier.weight(1f)) {
            Text(saved.title, style = MaterialTheme.typography.titleMedium, color = colors.textPrimary, fontWeight = FontWeight.SemiBold)
            // The count comes from the summary's stops list; for example, three stops shows "3
            // stops".
            Text("${saved.stops.size} stops", style = MaterialTheme.typography.labelSmall.tabular(), color = colors.textSecondary)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying on both repository and saved means that when the card shows a different trip,
            // a fresh action is built rather than the old trip being loaded.
            val tripPlannerRepository_1 = remember(tripPlannerRepository, saved) { LoadSavedTripAction(tripPlannerRepository, saved) }
            SmallReorderButton("LOAD", true, tripPlannerRepository_1)
            // The action captures this summary, so deletion uses the id of the trip shown when the
            // action was built.
            val tripPlannerRepository_2 = remember(tripPlannerRepository, saved) { DeleteSavedTripAction(tripPlannerRepository, saved) }
            SmallReorderButton("DEL", true, tripPlannerRepository_2)
        }
    }
}

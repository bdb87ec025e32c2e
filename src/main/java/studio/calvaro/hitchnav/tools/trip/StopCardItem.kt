package studio.calvaro.hitchnav.tools.trip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** `item` body factory for a planned stop. */
fun StopCardItem(
    items: List<PlannedTripStop>,
    stopCard: @Composable (Int, PlannedTripStop) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val stop = items[index]
    stopCard(index, stop)
}

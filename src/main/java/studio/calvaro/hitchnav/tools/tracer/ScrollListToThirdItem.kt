/*
 * Animates the given lazy list to index 3 at zero offset, suspending until the scroll ends.
 */
package studio.calvaro.hitchnav.tools.tracer

import androidx.compose.foundation.lazy.LazyListState

/**
 * Scrolls a [LazyListState] to the start of the fourth item (index 3).
 */
suspend fun scrollListToFourthItem(listState: LazyListState) {
    listState.animateScrollToItem(index = 3, scrollOffset = 0)
}

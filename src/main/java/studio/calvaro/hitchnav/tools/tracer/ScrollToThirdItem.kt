/*
 * Animates the lazy list to the item at index 3 and suspends until the scroll ends.
 */
package studio.calvaro.hitchnav.tools.tracer

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollToThirdItem(listState: LazyListState) {
    listState.animateScrollToItem(index = 3)
}

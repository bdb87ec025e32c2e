/*
 * Shows the tooltip while a mouse hovers and dismisses it when the mouse leaves. Events are read
 * on the Main pass and never consumed, so other handlers still see them.
 */
package app.gesture

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TooltipState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun AwaitPointerEventScope.handleMenuDismiss(
    coroutineScope: CoroutineScope,
    tooltipState: TooltipState
) {
    val pass = PointerEventPass.Main
    // Never returns on its own and ends only when the pointer input coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent(pass)

        // 只处理鼠标事件但是不消耗
        if (event.changes[0].type != PointerType.Mouse) continue
        when (event.type) {
            PointerEventType.Enter -> {
                // Showing suspends, so it runs in its own coroutine and the loop keeps reading
                // events.
                coroutineScope.launch {
                    showTooltip(tooltipState)
                }
            }

            PointerEventType.Exit -> tooltipState.dismiss()
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
private suspend fun showTooltip(tooltipState: TooltipState) {
    // A tooltip that is already visible is left alone.
    if (!tooltipState.isVisible) tooltipState.show()
}

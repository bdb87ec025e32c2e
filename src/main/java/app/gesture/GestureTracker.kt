/*
 * Tracks one touch or stylus gesture: a press held past the platform long-press timeout launches a
 * watcher over a shared press flow and the tooltip, then waits for release. The flow is reset to
 * false however the gesture ends.
 */
package app.gesture

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TooltipState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventTimeoutCancellationException
import androidx.compose.ui.input.pointer.PointerType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ui.contextmenu.watchPressEvents

@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun AwaitPointerEventScope.trackGesture(
    coroutineScope: CoroutineScope,
    tooltipState: TooltipState
) {
    val pressEventFlow = MutableStateFlow(false)
    val longPressTimeout = viewConfiguration.longPressTimeoutMillis
    val pass = PointerEventPass.Initial

    // 等待第一次按下事件
    val down = awaitFirstDown(pass = pass)
    // Mouse and other pointer types end tracking at once, and the down event is left unconsumed.
    if (down.type != PointerType.Touch && down.type != PointerType.Stylus) {
        return
    }

    try {
        try {
            // 等待抬起事件或者超时
            withTimeout(longPressTimeout) {
                waitForUpOrCancellation(pass)
            }
        } catch (e: PointerEventTimeoutCancellationException) {
            // 超时，长按事件
            coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
                // Started undispatched so the watcher begins before the wait below suspends.
                watchPressEvents(pressEventFlow, tooltipState)
            }
            // Only the release after a long press is consumed, so a quick tap's up event reaches
            // later handlers untouched.
            waitForUpOrCancellation(pass)?.consume()
        }
    } finally {
        // 确保恢复到未按下状态
        pressEventFlow.value = false
    }
}

/*
 * Picks the pointer handling: mode 0 tracks touch and stylus long presses once per gesture, and
 * any other value runs a single endless mouse hover loop.
 */
package app.gesture

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TooltipState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun PointerInputScope.launchGesture(
    scope: CoroutineScope,
    tooltipState: TooltipState,
    mode: Byte
) {
    when (mode) {
        0.toByte() -> awaitEachGesture {
            trackGesture(scope, tooltipState)
        }

        else -> awaitPointerEventScope {
            handleMenuDismiss(scope, tooltipState)
        }
    }
}

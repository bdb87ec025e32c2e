/*
 * Clears the host view's keep-screen-on flag when the effect is disposed.
 */
package studio.calvaro.hitchnav.tools.map

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class MapScreenKeepScreenDisposable(
    private val hostView: View,
) : DisposableEffectResult {
    override fun dispose() {
        hostView.keepScreenOn = false
    }
}

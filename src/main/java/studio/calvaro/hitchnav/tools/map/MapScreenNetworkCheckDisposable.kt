/*
 * On dispose, clears the coordinator's network-online check by passing null. It does nothing
 * without a coordinator.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.runtime.DisposableEffectResult
import studio.calvaro.hitchnav.tools.nav.NavigationCoordinator

class MapScreenNetworkCheckDisposable(
    private val navigationCoordinator: NavigationCoordinator?,
) : DisposableEffectResult {
    override fun dispose() {
        navigationCoordinator?.setNetworkOnlineCheck(null)
    }
}

/*
 * Pauses 250 ms, then runs the reload callback; cancelling the coroutine during the pause skips
 * the reload.
 */
package studio.calvaro.hitchnav.tools.map

import kotlinx.coroutines.delay

/** Waits briefly, then reloads the POIs. */
internal suspend fun reloadPoisAfterDelay(latestReloadPois: () -> Unit) {
    delay(250)
    latestReloadPois()
}

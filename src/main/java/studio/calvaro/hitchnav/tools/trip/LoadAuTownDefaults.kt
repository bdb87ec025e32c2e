/*
 * Suspending call that hands the caller's Context to AuTownResolver.loadDefault and waits for it
 * to return.
 */
package studio.calvaro.hitchnav.tools.trip

import android.content.Context
import studio.calvaro.hitchnav.core.voice.AuTownResolver

internal suspend fun loadAuTownDefaults(context: Context) {
    AuTownResolver.loadDefault(context)
}

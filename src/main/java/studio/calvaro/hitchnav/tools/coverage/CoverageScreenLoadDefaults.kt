/*
 * Suspends while the town name resolver loads its default data through the given context.
 */
package studio.calvaro.hitchnav.tools.coverage

import android.content.Context
import studio.calvaro.hitchnav.core.voice.AuTownResolver

/** Loads the default town data into the town name resolver. */
internal suspend fun loadAuTownDefaults(context: Context) {
    AuTownResolver.loadDefault(context)
}

/*
 * Suspends while the portal explore POI store warms up for the given context.
 */
package studio.calvaro.hitchnav.tools.map

import android.content.Context

internal suspend fun warmUpPortalExplorePois(context: Context) {
    PortalExplorePoiStore.warmup(context)
}

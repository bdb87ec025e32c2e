/*
 * Finds the town nearest a GPS fix: it loads the default town resolver, takes every town with
 * coordinates, and returns the helper's possibly null match.
 */
package studio.calvaro.hitchnav.tools.roadside

import android.content.Context
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.core.voice.AuTownResolver

internal suspend fun resolveNearestTown(context: Context, fix: GpsFrame): NearestTownMatch? {
    val resolver = AuTownResolver.loadDefault(context)
    val towns = resolver.allTownsWithCoords()
    return RoadsideLocationHelper.findNearestTown(fix.latitude, fix.longitude, towns)
}

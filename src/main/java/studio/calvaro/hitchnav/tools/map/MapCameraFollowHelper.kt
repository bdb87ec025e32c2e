/*
 * Decides where the camera should go for a GPS position, returning null when it should not move.
 */
package studio.calvaro.hitchnav.tools.map

import kotlin.math.abs

/** Keeps the map centred on the GPS position after the first fix. */
object MapCameraFollowHelper {
    /**
     * NaN and infinite values fail the comparisons, and exactly (0, 0) is treated as no fix.
     */
    fun isValidCoordinate(lat: Double, lon: Double): Boolean =
        abs(lat) <= Double.MAX_VALUE && abs(lon) <= Double.MAX_VALUE && (lat != 0.0 || lon != 0.0)

    fun resolveAutoCenterTarget(
        lat: Double,
        lon: Double,
        followUser: Boolean,
        hasCenteredOnFirstFix: Boolean,
        currentZoom: Double,
        defaultZoom: Double = 13.5,
    ): MapCameraTarget? {
        if (!followUser || !isValidCoordinate(lat, lon)) return null
        if (!hasCenteredOnFirstFix) {
            return MapCameraTarget(lat, lon, defaultZoom, isFirstFix = true)
        }
        // After the first fix, the user's zoom is kept unless it is below 9: zoom 7 resets to
        // 13.5, while zoom 15 stays 15.
        val zoom = if (currentZoom < 9.0) defaultZoom else currentZoom
        return MapCameraTarget(lat, lon, zoom, isFirstFix = false)
    }
}

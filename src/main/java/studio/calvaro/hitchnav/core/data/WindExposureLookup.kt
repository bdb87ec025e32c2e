/*
 * Matches a coordinate to a road's wind exposure, optionally using its bearing, and lists exposure
 * segments inside a lat/lon box.
 */
package studio.calvaro.hitchnav.core.data

interface WindExposureLookup {
    fun lookupBestMatch(
        lat: Double,
        lon: Double,
        roadBearingDeg: Double?,
        maxDistanceM: Double = 180.0,
    ): WindExposureMatch

    fun queryCorridor(
        minLat: Double,
        maxLat: Double,
        minLon: Double,
        maxLon: Double,
    ): List<WindExposureSegment>
}

/*
 * Computes where to aim a dish at a geostationary satellite at 156°E from a latitude and
 * longitude, giving true and magnetic azimuth, elevation and LNB skew as a VastPointingSolution.
 * declinationDegrees queries Android's GeomagneticField, and calculateWithGeomagneticField passes
 * that declination into calculate.
 */
package studio.calvaro.hitchnav.tools.antenna

import android.hardware.GeomagneticField
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import studio.calvaro.hitchnav.tools.tracer.TracerGeometry

/**
 * VAST satellite dish pointing for the Optus satellite at 156°E on the equator.
 * Uses spherical geometry and an optional magnetic declination.
 */
object VastDishCalculator {
    const val OPTUS_VAST_LON_DEG = 156.0
    /** Offset added to the computed LNB skew. */
    const val OPTUS_LNB_OFFSET_DEG = 45.0
    const val EARTH_RADIUS_KM = 6378.137
    const val GEO_ORBIT_RADIUS_KM = 42164.17

    fun calculate(
        observerLatDeg: Double,
        observerLonDeg: Double,
        declinationDeg: Double = 0.0,
    ): VastPointingSolution {
        val lonDiffDeg = OPTUS_VAST_LON_DEG - observerLonDeg
        val lonDiffRad = Math.toRadians(lonDiffDeg)
        val observerLatRad = Math.toRadians(observerLatDeg)

        // Bearing measured clockwise from true north; at 33.9°S 151.2°E the 4.8° longitude gap
        // gives about 8.6°.
        val azimuthRad = atan2(
            sin(lonDiffRad),
            -cos(lonDiffRad) * sin(observerLatRad),
        )

        var trueAzimuth = Math.toDegrees(azimuthRad)
        // atan2 returns values from −180 to 180 and % keeps the sign, so −30 becomes 330.
        trueAzimuth = ((trueAzimuth % 360.0) + 360.0) % 360.0
        val magneticAzimuth = (((trueAzimuth - declinationDeg) % 360.0) + 360.0) % 360.0
        // Re-centres the bearing to −180..180: a magnetic azimuth of 350° gives (890 % 360) − 180
        // = −10.
        val magneticOffset = ((((magneticAzimuth + 540.0) % 360.0) - 180.0))

        // Earth radius over geostationary radius, about 0.151; subtracting it allows for viewing
        // from the surface rather than from Earth's centre.
        val geoRatio = EARTH_RADIUS_KM / GEO_ORBIT_RADIUS_KM
        // At the same point, cosΔλ·cosφ ≈ 0.827, which gives atan2(0.676, 0.562) ≈ 50°; the
        // coercion stops sqrt returning NaN when rounding pushes the square past 1.
        val elevationDeg = Math.toDegrees(
            atan2(
                cos(lonDiffRad) * cos(observerLatRad) - geoRatio,
                sqrt((1 - (cos(lonDiffRad) * cos(observerLatRad)).let { it * it }).coerceAtLeast(0.0)),
            ),
        )

        val skewRad = Math.toRadians(lonDiffDeg)
        // On the equator tan(lat) is zero, so skew is pinned to −90 when the satellite lies east
        // and to +90 when it lies west.
        var lnbSkewDeg = if (abs(observerLatDeg) < 0.000001) {
            if (lonDiffDeg >= 0) -90.0 else 90.0
        } else {
            // At the same point, atan(0.0837 / −0.672) ≈ −7.1°, which becomes about 37.9° after
            // the offset.
            Math.toDegrees(atan(sin(skewRad) / tan(observerLatRad)))
        }
        lnbSkewDeg += OPTUS_LNB_OFFSET_DEG

        return VastPointingSolution(
            trueAzimuthDeg = trueAzimuth,
            magneticAzimuthDeg = magneticAzimuth,
            magneticDeclinationDeg = declinationDeg,
            signedOffsetFromMagNorthDeg = magneticOffset,
            elevationDeg = elevationDeg,
            lnbSkewDeg = lnbSkewDeg,
            cardinalDirection = TracerGeometry.cardinalDirection(trueAzimuth),
        )
    }

    /**
     * Any exception yields 0.0, which leaves magnetic bearings equal to true ones.
     */
    fun declinationDegrees(
        latDeg: Double,
        lonDeg: Double,
        altitudeMeters: Double = 0.0,
        timeMillis: Long = System.currentTimeMillis(),
    ): Double = runCatching {
        GeomagneticField(
            latDeg.toFloat(),
            lonDeg.toFloat(),
            altitudeMeters.toFloat(),
            timeMillis,
        ).declination.toDouble()
    }.getOrElse { 0.0 }

    fun calculateWithGeomagneticField(
        latDeg: Double,
        lonDeg: Double,
        altitudeMeters: Double = 0.0,
        timeMillis: Long = System.currentTimeMillis(),
    ): VastPointingSolution =
        calculate(
            observerLatDeg = latDeg,
            observerLonDeg = lonDeg,
            declinationDeg = declinationDegrees(latDeg, lonDeg, altitudeMeters, timeMillis),
        )
}

/*
 * Holds one dish pointing result and formats it for display as a magnetic bearing, LNB twist
 * instructions and a short badge; every getter recomputes its text from the stored angles on each
 * access.
 */
package studio.calvaro.hitchnav.tools.antenna

import kotlin.math.abs
import kotlin.math.roundToInt

data class VastPointingSolution(
    val trueAzimuthDeg: Double,
    val magneticAzimuthDeg: Double,
    val magneticDeclinationDeg: Double,
    /** Degrees +/- away from magnetic North (e.g. +18 means 18° East of Mag North). */
    val signedOffsetFromMagNorthDeg: Double,
    val elevationDeg: Double,
    /** LNB skew including the 45° Optus offset. */
    val lnbSkewDeg: Double,
    val cardinalDirection: String,
) {
    val magneticAzimuthSummary: String
        get() {
            // % 360 folds a bearing that rounds up to 360, such as 359.6, back to 0.
            val absoluteDeg = magneticAzimuthDeg.roundToInt() % 360
            val offsetDeg = signedOffsetFromMagNorthDeg.roundToInt()
            // Negatives already carry their minus sign, so only zero and positive offsets get a
            // plus.
            val sign = if (offsetDeg >= 0) "+" else ""
            return "$absoluteDeg° Mag ($sign$offsetDeg°)"
        }

    val lnbTwistSummary: String
        get() {
            val roundedSkew = abs(lnbSkewDeg).roundToInt()
            val angleText = "$roundedSkew°"
            val workbenchDirection = if (lnbSkewDeg >= 0) "clockwise" else "anti-clockwise"
            return when {
                // Below 1.5° the twist is reported as nearly straight, though the angle and
                // direction are still shown.
                abs(lnbSkewDeg) < 1.5 ->
                    "Stand in front of dish · nearly straight ($angleText $workbenchDirection)"
                else ->
                    "Stand in front of dish · twist $angleText $workbenchDirection"
            }
        }

    val lnbShortBadge: String
        get() {
            val rounded = lnbSkewDeg.roundToInt()
            val sign = if (rounded >= 0) "+" else ""
            // Direction uses the unrounded skew, so −0.4 reads "+0° CCW".
            val dir = if (lnbSkewDeg >= 0) "CW" else "CCW"
            return "$sign$rounded° $dir"
        }

    val plumbAndOffsetNote: String
        get() =
            "Make sure your tripod or pole is dead straight up and down (plumb). " +
                "Set the tilt using the elevation scale stamped on your dish bracket — " +
                "it already accounts for the offset arm."
}

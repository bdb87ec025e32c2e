/*
 * Turns measured roll and pitch angles into short caravan leveling advice. Each advice function
 * first compares the angle with LEVEL_TOLERANCE_DEG. It then converts the angle with liftCmForTilt
 * into a whole-centimetre lift over an assumed span, and picks its wording from the angle's sign.
 * Nothing is kept between calls.
 */
package studio.calvaro.hitchnav.tools.antenna

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Pure caravan-leveling math. Stateless; produces a single-line advisory
 * such as "Raise LEFT side ~12 cm".
 *
 * Conversion model: a tilt of θ degrees raises one end of a span by
 * (span) * sin(θ). Approximate default spans are used (track-width for
 * side-to-side, wheelbase for front-to-back). Real caravans vary widely in
 * track + wheelbase, so the advisory is always framed as "approximately"
 * rather than absolute.
 */
internal object CaravanLevelCalculator {

    /**
     * Threshold for declaring "level".
     */
    const val LEVEL_TOLERANCE_DEG = 1.0

    /**
     * Lift distance in cm to fix a tilt of [tiltDeg] degrees across a span
     * of [spanMeters] metres.
     */
    fun liftCmForTilt(tiltDeg: Double, spanMeters: Double): Double {
        // sin works in radians, so degrees are converted first. abs makes the height always
        // non-negative, so callers read direction from the tilt's sign.
        val rad = Math.toRadians(tiltDeg)
        return abs(sin(rad) * spanMeters * 100.0)
    }

    /**
     * Returns true when [rollDeg] AND [pitchDeg] are both within
     * [toleranceDeg].
     */
    fun isLevel(rollDeg: Double, pitchDeg: Double, toleranceDeg: Double = LEVEL_TOLERANCE_DEG): Boolean =
        abs(rollDeg) <= toleranceDeg && abs(pitchDeg) <= toleranceDeg

    /**
     * Side-to-side advisory. Positive [rollDeg] advises raising the left
     * side, negative the right side. [trackWidthMeters] defaults to a
     * typical van track width (~2.2 m).
     */
    fun sideAdvice(rollDeg: Double, trackWidthMeters: Double = 2.2): String {
        if (abs(rollDeg) <= LEVEL_TOLERANCE_DEG) return "Level side-to-side"
        // Example: a roll of 3° over 2.2 m gives sin(3°) × 220 ≈ 11.5, which rounds to 12. The
        // floor of 1 stops a tilt past tolerance from reading "~0 cm".
        val lift = liftCmForTilt(rollDeg, trackWidthMeters).roundToInt().coerceAtLeast(1)
        return if (rollDeg > 0) "Raise LEFT side ~$lift cm" else "Raise RIGHT side ~$lift cm"
    }

    /**
     * Front-to-back advisory. Positive [pitchDeg] advises lowering the
     * front, negative raising it. [wheelbaseMeters] defaults to a typical
     * van wheelbase (~4.5 m).
     */
    fun frontBackAdvice(pitchDeg: Double, wheelbaseMeters: Double = 4.5): String {
        if (abs(pitchDeg) <= LEVEL_TOLERANCE_DEG) return "Level front-to-back"
        // Example: a pitch of 2° over 4.5 m gives sin(2°) × 450 ≈ 15.7, which is shown as 16.
        val lift = liftCmForTilt(pitchDeg, wheelbaseMeters).roundToInt().coerceAtLeast(1)
        return if (pitchDeg > 0) "Lower front (jockey wheel) ~$lift cm"
        else "Raise front (jockey wheel) ~$lift cm"
    }
}

/*
 * Smooths distance readings with a moving average over the last windowSize samples. A non-finite
 * or negative reading is ignored and returns the last output, or 0 before any output exists.
 */
package studio.calvaro.hitchnav.tools.tracer

class DistanceSmoother(
    private val windowSize: Int = 4,
    private val hysteresisMeters: Double = 1.0
) {
    private val samples = ArrayDeque<Double>()
    private var lastOutput: Double? = null

    fun reset() {
        samples.clear()
        lastOutput = null
    }

    fun update(rawMeters: Double): Double {
        if (!rawMeters.isFinite() || rawMeters < 0.0) {
            return lastOutput ?: 0.0
        }

        if (samples.size >= windowSize) samples.removeFirst()
        samples.addLast(rawMeters)

        val moving = samples.average()
        val previous = lastOutput
        // Hold the previous value for small changes unless the distance is very short.
        if (previous == null || moving <= 2.0 || kotlin.math.abs(moving - previous) >= hysteresisMeters) {
            lastOutput = moving
            return moving
        }
        return previous
    }
}

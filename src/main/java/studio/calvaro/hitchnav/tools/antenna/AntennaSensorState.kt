package studio.calvaro.hitchnav.tools.antenna

/**
 * Sensor readings for the antenna aim-assist screen. Field semantics:
 *   - [magneticHeadingDeg]: device compass azimuth in degrees from magnetic
 *     north, or null when no reading is available.
 *   - [elevationTiltDeg]: device pitch in degrees.
 *   - [rollTiltDeg]: device roll in degrees, reported separately from
 *     elevation.
 *   - [needsCalibration]: true when the compass needs calibrating.
 *   - [hasCompassSensor]: false on devices without a compass sensor.
 *   - [compassAccuracy]: the last accuracy the compass sensor reported.
 */
data class AntennaSensorState(
    val magneticHeadingDeg: Double? = null,
    val elevationTiltDeg: Double? = null,
    val rollTiltDeg: Double? = null,
    val needsCalibration: Boolean = false,
    val hasCompassSensor: Boolean = true,
    val compassAccuracy: Accuracy = Accuracy.UNKNOWN,
)

/** Compass accuracy as Android's sensor status reports it; UNKNOWN until the first report. */
enum class Accuracy { UNKNOWN, UNRELIABLE, LOW, MEDIUM, HIGH }

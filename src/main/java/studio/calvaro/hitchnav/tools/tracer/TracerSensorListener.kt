/*
 * Turns rotation-vector sensor readings into a compass heading for TracerRepository. Each event
 * becomes a rotation matrix, is remapped for the current display rotation, and is reduced to a
 * tilt-invariant azimuth in degrees.
 */
package studio.calvaro.hitchnav.tools.tracer

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import studio.calvaro.hitchnav.tools.antenna.remapMatrixForDisplayRotation

internal class TracerSensorListener(
    private val context: Context,
    private val tracerRepository: TracerRepository,
) : SensorEventListener {

    /**
     * Reused 3x3 matrices, filled in place on every event instead of allocated anew.
     */
    private val rawMatrix = FloatArray(9)
    private val rotMatrix = FloatArray(9)

    override fun onSensorChanged(event: SensorEvent) {
        // Events from any other sensor type registered to this listener are ignored.
        if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rawMatrix, event.values)
            remapMatrixForDisplayRotation(context, rawMatrix, rotMatrix)
            val headingDegrees = TracerGeometry.tiltInvariantAzimuthDegrees(rotMatrix)
            tracerRepository.onCompassHeading(headingDegrees)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Only UNRELIABLE and LOW count as inaccurate, so MEDIUM or HIGH clears the flag.
        val inaccurate = accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE ||
            accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW
        tracerRepository.onCompassAccuracyChanged(inaccurate)
    }
}

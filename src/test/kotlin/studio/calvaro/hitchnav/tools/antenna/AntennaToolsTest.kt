package studio.calvaro.hitchnav.tools.antenna

import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import kotlin.math.cos
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.closeHostedScreens
import studio.calvaro.hitchnav.hosted
import studio.calvaro.hitchnav.screenTexts
import studio.calvaro.hitchnav.tapText
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.waitUntil

@RunWith(RobolectricTestRunner::class)
class AntennaToolsTest {
    @After
    fun closeScreens() = closeHostedScreens()

    private val app = RuntimeEnvironment.getApplication() as HitchNavApp

    @Test
    fun aTiltReadingGivesTheBlocksAdvice() {
        val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
        val gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sensors.addSensor(it) }
        val compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD).also { sensors.addSensor(it) }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        activity.setContent { HitchNavTheme { SpiritLevelScreen(onBack = {}) } }
        screenTexts(activity)

        fun send(sensor: Sensor, vararg values: Float) =
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1L).build())
        // the phone on the bench, rolled 3 degrees about its long axis, the van's nose level
        val roll = Math.toRadians(3.0)
        send(compass, 0f, 30f, -40f)
        send(gravity, (-9.81 * sin(roll)).toFloat(), 0f, (9.81 * cos(roll)).toFloat())
        // 3 degrees across a 2.2 m track is 12 cm of blocks under the low side
        assertTrue("Raise LEFT side ~12 cm · Level front-to-back" in screenTexts(activity))
        // zeroing on a surface that is not quite flat takes its tilt as level from then on
        tapText(activity, "Zero Here (Flat)")
        assertTrue("Dead level! Ready to set up camp." in screenTexts(activity))
    }

    @Test
    fun towersNearDubboAndTheVastDish() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        activity.setContent {
            HitchNavTheme {
                AntennaDirectorScreen(
                    ftaTvRepository = app.ftaTvRepository,
                    locationRepository = app.locationRepository,
                    initialTargetName = "Dubbo",
                    initialTargetLat = -32.2485,
                    initialTargetLon = 148.6011,
                    onBack = {},
                )
            }
        }
        // the best-ranked tower is locked: the Dubbo main tower 13 km south-east, aerial flat
        assertTrue(waitUntil { "LOCKED TOWER" in screenTexts(activity) })
        val towers = screenTexts(activity)
        assertTrue(listOf("Dubbo (NSW)", "13 km", "HORIZONTAL — Flat", "Target: 123° Mag  ·  134° True (SE)").all { it in towers })
        // the Optus VAST satellite at 156°E stands 51.6° up, a little east of north
        tapText(activity, "VAST Satellite")
        val dish = screenTexts(activity)
        assertTrue(listOf("51.6°", "2° Mag (+2°)", "N · 14° true").all { it in dish })
    }
}

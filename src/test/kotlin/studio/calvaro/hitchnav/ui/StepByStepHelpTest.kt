/*
 * Launches MainActivity with an extra naming the settings route, taps the STEP-BY-STEP HELP row
 * and then the Tracer guide, and waits for that guide's first numbered step to show as plain text.
 */
package studio.calvaro.hitchnav.ui

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import studio.calvaro.hitchnav.MainActivity
import studio.calvaro.hitchnav.closeHostedScreens
import studio.calvaro.hitchnav.hosted
import studio.calvaro.hitchnav.screenTexts
import studio.calvaro.hitchnav.tapText
import studio.calvaro.hitchnav.waitUntil

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4000dp")
class StepByStepHelpTest {
    @After
    fun closeScreens() = closeHostedScreens()

    @Test
    fun aGuideOpensFromTheListWithItsBundledSteps() {
        // from the settings screen, as the shell opens it over the screen
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_DESTINATION, CockpitDestination.SETTINGS.routeId)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().hosted()
        tapText(activity, "STEP-BY-STEP HELP")
        // Both taps go through tapText on the same activity, so the guide list must already be on
        // screen when the second tap runs.
        tapText(activity, "Marking a Spot & Finding Your Way Back (Tracer)")
        // numbered steps, with the bold marks drawn rather than shown
        assertTrue(waitUntil { "Tap MARK SPOT. Your trail records while you move." in screenTexts(activity) })
    }
}

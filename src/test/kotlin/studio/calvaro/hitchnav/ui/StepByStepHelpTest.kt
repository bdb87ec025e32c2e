package studio.calvaro.hitchnav.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import studio.calvaro.hitchnav.closeHostedScreens
import studio.calvaro.hitchnav.hosted
import studio.calvaro.hitchnav.screenTexts
import studio.calvaro.hitchnav.tapText
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.waitUntil

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class StepByStepHelpTest {
    @After
    fun closeScreens() = closeHostedScreens()

    @Test
    fun aGuideOpensFromTheListWithItsBundledSteps() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        activity.setContent { HitchNavTheme { StepByStepHelpScreen(onClose = {}) } }
        tapText(activity, "Marking a Spot & Finding Your Way Back (Tracer)")
        // numbered steps, with the bold marks drawn rather than shown
        assertTrue(waitUntil { "Tap MARK SPOT. Your trail records while you move." in screenTexts(activity) })
    }
}

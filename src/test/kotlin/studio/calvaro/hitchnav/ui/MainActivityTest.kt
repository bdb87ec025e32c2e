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
@Config(qualifiers = "w411dp-h1600dp")
class MainActivityTest {
    @After
    fun closeScreens() = closeHostedScreens()

    @Test
    fun theCockpitShowsItsCardsAndATappedToolOpensAndBackReturnsHome() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().hosted()
        assertTrue(waitUntil { "GARAGE" in screenTexts(activity) && "FUEL & LOG BOOK" in screenTexts(activity) })
        tapText(activity, "FUEL & LOG BOOK")
        assertTrue(waitUntil { "GARAGE" !in screenTexts(activity) })
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(waitUntil { "GARAGE" in screenTexts(activity) })
    }

    @Test
    fun anIntentNamingADestinationOpensItsScreen() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_DESTINATION, CockpitDestination.SPIRIT_LEVEL.routeId)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().hosted()
        assertTrue(waitUntil { "GARAGE" !in screenTexts(activity) && screenTexts(activity).isNotEmpty() })
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(waitUntil { "GARAGE" in screenTexts(activity) })
    }
}

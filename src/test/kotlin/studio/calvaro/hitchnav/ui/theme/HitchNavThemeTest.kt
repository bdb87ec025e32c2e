/*
 * Checks HitchNavTheme and ThemePreferenceStore. colorsFor composes an empty theme in a fresh
 * activity and captures both the extended palette and Material's background colour. The tests
 * compare these with the named colour constants. They cover the SUNLIT and DUSK palettes, AUTO
 * following the night qualifier, and the stored choice, including a boolean night flag written
 * under an older key.
 */
package studio.calvaro.hitchnav.ui.theme

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import studio.calvaro.hitchnav.closeHostedScreens
import studio.calvaro.hitchnav.hosted

@RunWith(RobolectricTestRunner::class)
class HitchNavThemeTest {
    @After
    fun closeScreens() = closeHostedScreens()

    /**
     * Returns the extended palette paired with MaterialTheme's background, both written from
     * inside the composition into the two locals.
     */
    private fun colorsFor(mode: HitchThemeMode): Pair<HitchNavExtendedColors, Color> {
        var extended: HitchNavExtendedColors? = null
        var background = Color.Unspecified
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        activity.setContent {
            HitchNavTheme(themeMode = mode) {
                extended = HitchNavTheme.colors
                background = MaterialTheme.colorScheme.background
            }
        }
        // Idling the main looper runs the pending composition. Without it, extended may still be
        // null and the !! below would throw.
        shadowOf(Looper.getMainLooper()).idle()
        return extended!! to background
    }

    @Test
    fun eachThemeModeGivesItsPalette() {
        val (sunlit, sunlitBg) = colorsFor(HitchThemeMode.SUNLIT)
        assertFalse(sunlit.isDuskMode)
        assertEquals(WarmSandstone, sunlit.pageBg)
        // Material's background must match the extended pageBg, so both colour systems come from
        // the same mode.
        assertEquals(WarmSandstone, sunlitBg)
        assertEquals(CharcoalInk, sunlit.textPrimary)

        val (dusk, duskBg) = colorsFor(HitchThemeMode.DUSK)
        assertTrue(dusk.isDuskMode)
        assertEquals(DeepBushBg, dusk.pageBg)
        assertEquals(DeepBushBg, duskBg)
        // the roles that default to another role follow the set they belong to
        assertEquals(DeepBushBg, dusk.canvas)
        assertEquals(PureCream, dusk.ink)
    }

    @Test
    fun autoFollowsTheSystemDarkSetting() {
        // The qualifier is set before colorsFor builds its activity, so AUTO gives a light palette
        // under notnight and dusk under night.
        RuntimeEnvironment.setQualifiers("notnight")
        assertFalse(colorsFor(HitchThemeMode.AUTO).first.isDuskMode)
        RuntimeEnvironment.setQualifiers("night")
        assertTrue(colorsFor(HitchThemeMode.AUTO).first.isDuskMode)
    }

    @Test
    fun storedThemeRoundTripsAndLegacyNightFlagIsRead() {
        val context = RuntimeEnvironment.getApplication()
        // With nothing stored yet, load falls back to SUNLIT.
        assertEquals(HitchThemeMode.SUNLIT, ThemePreferenceStore.load(context))
        // Writes the night_mode key straight into hitchnav_ui_prefs with commit, so it is stored
        // before load runs, and load must read it as DUSK.
        context.getSharedPreferences("hitchnav_ui_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("night_mode", true).commit()
        assertEquals(HitchThemeMode.DUSK, ThemePreferenceStore.load(context))
        // After the flag is set, each mode saved through the store, AUTO and then SUNLIT, must be
        // what load gives back.
        ThemePreferenceStore.save(context, HitchThemeMode.AUTO)
        assertEquals(HitchThemeMode.AUTO, ThemePreferenceStore.load(context))
        ThemePreferenceStore.save(context, HitchThemeMode.SUNLIT)
        assertEquals(HitchThemeMode.SUNLIT, ThemePreferenceStore.load(context))
    }
}

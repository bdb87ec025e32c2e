/*
 * Hosts the settings and diagnostics screen in a Robolectric ComponentActivity, with every
 * callback empty except the theme change, and checks two things. One is that picking a theme
 * recolours the screen and is written through ThemePreferenceStore. The other is that, with
 * on-device recognition reported unavailable, the screen says which offline packs to download. The
 * qualifier fixes a 411 by 1600 dp window for the screen the tests tap and read.
 * closeHostedScreens runs after each test.
 */
package studio.calvaro.hitchnav.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.closeHostedScreens
import studio.calvaro.hitchnav.core.community.CommunitySettingsState
import studio.calvaro.hitchnav.core.data.AppUpdateUiState
import studio.calvaro.hitchnav.core.data.TouringSettings
import studio.calvaro.hitchnav.core.guardian.GuardianState
import studio.calvaro.hitchnav.core.guardian.RoadSafetySettings
import studio.calvaro.hitchnav.core.voice.WakeWordUiState
import studio.calvaro.hitchnav.hosted
import studio.calvaro.hitchnav.screenTexts
import studio.calvaro.hitchnav.tapText
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.HitchThemeMode
import studio.calvaro.hitchnav.ui.theme.ThemePreferenceStore
import studio.calvaro.hitchnav.waitUntil

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class SettingsScreenTest {
    @After
    fun closeScreens() = closeHostedScreens()

    /**
     * The cast to HitchNavApp is needed because the screen is handed that app's intent router,
     * speech queue, offline map manager, community manager and wake-word manager.
     */
    private val app = RuntimeEnvironment.getApplication() as HitchNavApp
    /**
     * Null until the first composition. Each composition writes the active palette's isDuskMode
     * here, so the test thread can poll it with waitUntil.
     */
    private var dusk: Boolean? = null

    /** The settings screen as ScreenRouter hosts it, the theme choice stored as the cockpit stores it. */
    private fun hostSettings(): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        activity.setContent {
            // The mode starts from whatever ThemePreferenceStore holds, and remember keeps it
            // across recompositions. Assigning it recomposes HitchNavTheme with the new palette.
            var mode by remember { mutableStateOf(ThemePreferenceStore.load(app)) }
            HitchNavTheme(mode) {
                // Read inside the theme on every recomposition, so the value follows each change
                // of mode.
                dusk = HitchNavTheme.colors.isDuskMode
                // Only onChangeThemeMode has an effect. Every other toggle and open action is a
                // no-op and the states are defaults, so a tap on any other row changes nothing
                // here.
                SettingsDiagnosticsScreen(
                    intentRouter = app.intentRouter, speechQueue = app.speechQueue,
                    autoFuelStopPromptEnabled = true, onToggleAutoFuelStopPrompt = {},
                    roadSafetySettings = RoadSafetySettings(), onToggleOverspeedChime = {}, onTogglePassiveClearance = {},
                    onToggleStormWarnings = {}, onToggleDuskWarning = {}, onToggleMobileSignalAlerts = {},
                    onToggleShareAnonymousCoverage = {}, onToggleAvoidUnsealed = {}, onToggleAvoidTolls = {}, onToggleAvoidFerries = {},
                    touringSettings = TouringSettings(), rigProfile = null, onToggleCampFeeFree = {}, onToggleCampFeeDonation = {},
                    onToggleCampFeePaid = {}, onToggleCampFeeUnverified = {}, onToggleOvernightPrompt = {},
                    onAdjustStopDrivingByMinutes = {}, onSelectFuelFraction = {}, onSelectRouteBriefingMode = {},
                    offlineMapsSnapshot = app.offlineMapManager.snapshot.value, onOpenOfflineMaps = {},
                    themeMode = mode,
                    // as the cockpit stores the choice for every activity's theme
                    onChangeThemeMode = { ThemePreferenceStore.save(app, it); mode = it },
                    guardianState = GuardianState(), onToggleTripGuardian = {},
                    communityState = CommunitySettingsState(), communityManager = app.communityManager,
                    wakeWordState = WakeWordUiState(), wakeWordManager = app.wakeWordManager,
                    onOpenUhfCard = {}, onOpenCampMate = {}, onOpenBushTelegraph = {}, onOpenIceCard = {}, onOpenVoiceBench = {},
                    onOpenStepByStepHelp = {}, onOpenFreeDriveHelp = {},
                    updateState = AppUpdateUiState(), onCheckForUpdates = {}, onUpdateNow = {}, onBack = {},
                )
            }
        }
        return activity
    }

    @Test
    fun theThemeSettingChangesTheColoursAndIsStored() {
        val activity = hostSettings()
        // Each theme tap both saves the mode and assigns it. dusk should therefore go false after
        // Sunlit Day and true after Dusk Night.
        tapText(activity, "Sunlit Day")
        // Recomposition under the new mode lands after the tap returns, so the test waits for the
        // flag instead of reading it at once.
        assertTrue(waitUntil { dusk == false })
        tapText(activity, "Dusk Night")
        assertTrue(waitUntil { dusk == true })
        // The store itself must hold the last choice, DUSK, and not just the colours on screen.
        assertEquals(HitchThemeMode.DUSK, ThemePreferenceStore.load(app))
    }

    @Test
    fun withoutOfflinePacksTheSettingsSayWhatToDownload() {
        // a phone with no speech recognizer and no speech engine ready
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        // The shadow is set before hosting, so the screen sees recognition as unavailable when it
        // first composes.
        val texts = screenTexts(hostSettings())
        // texts.toString() is the failure message, so a missing hint prints every text the screen
        // does show.
        assertTrue(texts.toString(), "Download the offline English (Australia) listening and voice packs on Wi-Fi while parked so Hitch works without signal." in texts)
        assertTrue("○ Install offline Australian listening (Speech-to-Text)" in texts)
    }
}

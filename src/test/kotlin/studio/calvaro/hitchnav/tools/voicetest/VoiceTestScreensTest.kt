/*
 * Renders the voice test bench and the learned-phrases screen under Robolectric and checks both by
 * their visible text. The first test waits for awaitBrain before typing a command and reading back
 * its parse. The second seeds the phrase memory directly through VoiceMemoryResolver, then removes
 * that phrase from the screen. It confirms the removal both on screen and in the memory database.
 */
package studio.calvaro.hitchnav.tools.voicetest

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.awaitBrain
import studio.calvaro.hitchnav.closeHostedScreens
import studio.calvaro.hitchnav.core.voice.MeaningFrame
import studio.calvaro.hitchnav.core.voice.memory.HitchVoiceMemoryDb
import studio.calvaro.hitchnav.core.voice.memory.VoiceMemoryResolver
import studio.calvaro.hitchnav.hosted
import studio.calvaro.hitchnav.screenTexts
import studio.calvaro.hitchnav.tapText
import studio.calvaro.hitchnav.typeInto
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.waitUntil

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class VoiceTestScreensTest {
    @After
    fun closeScreens() = closeHostedScreens()

    private val app = RuntimeEnvironment.getApplication() as HitchNavApp

    @Test
    fun aTypedCommandShowsItsParse() {
        // The bench is only shown, and the command typed, after awaitBrain returns true.
        assertTrue(awaitBrain(app))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        activity.setContent { HitchNavTheme { VoiceTestBenchScreen(app.speechQueue, app.intentRouter) } }
        typeInto(activity, "Utterance", "navigate to Cobar")
        tapText(activity, "Test Offline Brain")
        // Only the prefix is checked; whatever follows "navigate_to (" is not.
        assertTrue(waitUntil { screenTexts(activity).any { it.startsWith("Tool: navigate_to (") } })
    }

    @Test
    fun aTaughtPhraseIsListedAndRemoved() {
        val memory = HitchVoiceMemoryDb.getInstance(app)
        runBlocking {
            // Wiping the memory first leaves the taught phrase as the only entry.
            memory.clearAll()
            // The meaning taught for the phrase: a TOOL_ACTION about FUEL, in English, at full
            // confidence.
            val frame = MeaningFrame(intent = "TOOL_ACTION", concepts = listOf("FUEL"), place = null, languageDetected = "en", confidence = 1f)
            VoiceMemoryResolver(memory).teachPhrase("fill her up", frame)
        }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        activity.setContent { HitchNavTheme { WhatHitchLearnedScreen(onBack = {}) } }
        assertTrue(waitUntil { "fill her up" in screenTexts(activity) })
        // A phrase taught through teachPhrase is listed as explicit_teach with a single
        // confirmation.
        assertTrue("Taught via explicit_teach · confirmed 1×" in screenTexts(activity))
        tapText(activity, "Remove")
        assertTrue(waitUntil { "fill her up" !in screenTexts(activity) })
        // The removal must also reach the memory database, not just the list.
        assertFalse(runBlocking { memory.listSlang() }.any { it.phrase == "fill her up" })
    }
}

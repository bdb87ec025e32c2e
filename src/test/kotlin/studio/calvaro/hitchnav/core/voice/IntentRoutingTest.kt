/*
 * Checks that the app's intent router turns heard sentences into tool calls with arguments,
 * conversational replies, or an UNKNOWN status. Each test sends text through route, which blocks
 * on the router's suspending call and returns a result carrying toolName, argsJson, intent,
 * status, assistantReply and rawResponse. The @Before step must succeed first: it waits for the
 * app's brain, so no sentence is routed before the brain is up.
 */
package studio.calvaro.hitchnav.core.voice

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.awaitBrain

@RunWith(RobolectricTestRunner::class)
class IntentRoutingTest {
    /**
     * The router comes from the running application rather than being built here, so every test
     * routes through the same instance the app holds.
     */
    private val router = (RuntimeEnvironment.getApplication() as HitchNavApp).intentRouter

    /**
     * runBlocking lets these plain JUnit tests call the suspending route and assert on its result
     * straight away.
     */
    private fun route(text: String) = runBlocking { router.route(text) }

    @Before
    fun brainOpen() {
        // awaitBrain reports whether the brain came up; a false here fails the setup before any
        // route call runs.
        assertTrue(awaitBrain(RuntimeEnvironment.getApplication() as HitchNavApp))
    }

    @Test
    fun heardSentencesBecomeToolCalls() {
        // navigation: the wake word is stripped first
        assertEquals("navigate_to", route("hey hitch navigate to Cobar").toolName)
        assertEquals("cancel_route", route("cancel route").toolName)
        // speech control
        val mute = route("mute")
        // Pairing the tool name with the action compares both in one assertion and shows both
        // values if either is wrong.
        assertEquals("voice_control" to "mute", mute.toolName to JSONObject(mute.argsJson).getString("action"))
        // find
        val dump = route("nearest dump point")
        // For this sentence the amenity comes back in an amenities array, and only its first entry
        // is checked.
        assertEquals("find_camp" to "dump_point", dump.toolName to JSONObject(dump.argsJson).getJSONArray("amenities").getString(0))
    }

    @Test
    fun bundledGlossaryTermsReachTheirTools() {
        // slang from rv_glossary.json: a servo is a fuel stop, "knackered" is the driver's fatigue
        assertEquals("find_fuel", route("find a servo near Cobar").toolName)
        assertEquals("driver_fatigue_check", route("I'm knackered").toolName)
        val dump = route("where's the nearest dump point in Nyngan")
        // The same camp search phrased with a town puts dump_point in camp_type rather than in an
        // amenities array, so the argument shape depends on the wording.
        assertEquals("find_camp" to "dump_point", dump.toolName to JSONObject(dump.argsJson).getString("camp_type"))
    }

    @Test
    fun silenceAndUnknownTextStayUnknown() {
        // Input made only of spaces gives UNKNOWN, not an error or a tool call.
        assertEquals(IntentParseStatus.UNKNOWN, route("  ").status)
        assertEquals(IntentParseStatus.UNKNOWN, route("the quick brown fox").status)
    }

    @Test
    fun offlineBrainTakesSpokenControlsAndFuelLogs() {
        val again = route("say that again")
        assertEquals("voice_control" to "repeat", again.toolName to JSONObject(again.argsJson).getString("action"))
        // The "brain:" prefix on rawResponse marks this result as produced by the brain.
        assertTrue(again.rawResponse.startsWith("brain:"))
        val mute = route("mute")
        assertEquals("voice_control" to "mute", mute.toolName to JSONObject(mute.argsJson).getString("action"))
        // A bare refusal is answered in conversation with a fixed reply and no tool.
        assertEquals(IntentParseStatus.CONVERSATIONAL to "No worries.", route("nope").let { it.status to it.assistantReply })
        val log = route("log 40 litres diesel")
        // The cast fails the test if the intent is not a ToolCall, and litres is compared as the
        // Double 40.0, so an integer 40 would not match.
        assertEquals("log_fuel" to 40.0, log.toolName to (log.intent as HitchVoiceIntent.ToolCall).arguments["litres"])
    }
}

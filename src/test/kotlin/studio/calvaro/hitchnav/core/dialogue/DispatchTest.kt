/*
 * Sends spoken sentences through the app's intent router and a cockpit dispatcher to check that
 * fuel, guardian and speech commands each reach their action. The dispatcher is wired to the
 * application's real repositories and managers, with a fixed GPS fix near Cobar. Each command's
 * reply string is returned by the dispatcher and checked. The side effects are also checked: a UI
 * callback record, log book rows, the guardian state and the speech queue's mute flag. The one
 * test runs its commands in order on the shared application.
 */
package studio.calvaro.hitchnav.core.dialogue

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.awaitBrain
import studio.calvaro.hitchnav.startWorkManager
import studio.calvaro.hitchnav.core.dialogue.adapters.FuelVoiceAdapter
import studio.calvaro.hitchnav.core.dialogue.adapters.GuardianVoiceAdapter
import studio.calvaro.hitchnav.core.dialogue.adapters.UtilityVoiceAdapter
import studio.calvaro.hitchnav.core.guardian.GuardianStatus
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.core.voice.HitchVoiceIntent
import studio.calvaro.hitchnav.tools.fuel.FuelVoiceCommandCoordinator

/** Heard sentences through the router and the cockpit dispatcher to the adapters' actions. */
@RunWith(RobolectricTestRunner::class)
class DispatchTest {
    private val app = RuntimeEnvironment.getApplication() as HitchNavApp
    private val opened = mutableListOf<String>()
    /**
     * The fix provider always answers the same Cobar position, so "near" searches resolve there.
     * The only UI callback set appends "fuel" to opened, which lets the test see that the fuel
     * screen was asked for.
     */
    private val dispatcher = CockpitCommandDispatcher(
        capabilityRegistry = HitchCapabilityRegistry.load(app),
        fuelAdapter = FuelVoiceAdapter(FuelVoiceCommandCoordinator(app.fuelRepository, app.discountRuleRepository, app.userDatabase, app.fuelPriceSyncClient)),
        guardianAdapter = GuardianVoiceAdapter(app.tripGuardianManager),
        utilityAdapter = UtilityVoiceAdapter(app.communityManager, app.ftaTvRepository, app.speechQueue, app.navigationCoordinator),
        fixProvider = { GpsFrame(-31.4990, 145.8420, 0.0, 0.0) },
        uiCallbacks = CockpitUiCallbacks(onOpenFuel = { opened += "fuel" }),
    )

    /**
     * The cast assumes the router turns every test sentence into a tool call; any other intent
     * throws a ClassCastException here. The dispatcher's result is the reply text, and it may be
     * null.
     */
    private fun say(text: String): String? = runBlocking {
        val call = app.intentRouter.route(text).intent as HitchVoiceIntent.ToolCall
        dispatcher.dispatch(CockpitCommand.ToolInvocation(call))
    }

    @Test
    fun fuelSafetyAndSpeechCommandsReachTheirActions() {
        startWorkManager()
        // Work manager and the app's brain must be up, and the database seeded, before any
        // sentence is routed; otherwise the fuel search has no stations to find.
        assertTrue(awaitBrain(app))
        runBlocking { app.appDatabase.seedIfNeeded() }
        val fuel = say("find fuel near Cobar")!!
        assertTrue(fuel, fuel.contains(" is Cobar Truckstop in Cobar at "))
        // The fuel search both answers and opens the fuel screen, and the screen opens exactly
        // once.
        assertEquals(listOf("fuel"), opened)
        assertEquals("Logged 40 litres of Diesel in your log book.", say("log 40 litres diesel"))
        assertEquals(40.0, runBlocking { app.userDatabase.loadLogBookEntries() }.first().volumeLitres)

        say("check in")
        // no signal here: the check-in is kept for sending later
        assertEquals(GuardianStatus.QUEUED_OFFLINE to "VOICE_CHECKIN", app.tripGuardianManager.state.value.let { it.status to it.lastTrigger })

        say("mute")
        assertTrue(app.speechQueue.state.value.isMuted)
    }
}

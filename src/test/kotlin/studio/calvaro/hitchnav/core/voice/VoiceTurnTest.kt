/*
 * Runs whole spoken turns through HitchVoiceConsoleController: startListening opens an Android
 * SpeechRecognizer, the test fires that recognizer's partial results, results or errors by hand,
 * the router and a CockpitCommandDispatcher turn the words into a reply, and the app's speech
 * queue speaks it. Setup grants the mic, registers a recognition service so a recognizer can be
 * created, builds the console over a fuel dispatcher, waits for the brain and seeds the database.
 * Speech only completes once the engine reports it initialised, so replySpoken sends that and
 * waits for the queue to drain; tests that expect the mic to reopen call it before checking. Later
 * tests use the speech queue and wake-word manager directly.
 */
package studio.calvaro.hitchnav.core.voice

import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.StandIn
import studio.calvaro.hitchnav.awaitBrain
import studio.calvaro.hitchnav.core.dialogue.CockpitCommandDispatcher
import studio.calvaro.hitchnav.core.dialogue.DrivingSafetyGate
import studio.calvaro.hitchnav.core.dialogue.HitchCapabilityRegistry
import studio.calvaro.hitchnav.core.dialogue.adapters.FuelVoiceAdapter
import studio.calvaro.hitchnav.core.dialogue.adapters.NavVoiceAdapter
import studio.calvaro.hitchnav.tools.nav.NavWaypoint
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.tools.fuel.FuelVoiceCommandCoordinator
import studio.calvaro.hitchnav.waitUntil

/** A spoken turn: the mic opens, Android's recognizer hears a sentence, the reply is shown and spoken. */
@RunWith(RobolectricTestRunner::class)
class VoiceTurnTest {
    private val app = RuntimeEnvironment.getApplication() as HitchNavApp
    private lateinit var console: HitchVoiceConsoleController

    @Before
    fun phoneWithARecognizer() {
        // The mic permission is granted up front; the wake-word test takes it back itself.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val service = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.asr"; name = "Recognizer" } }
        // Registering a service for the RecognitionService interface gives the package manager a
        // recognizer to resolve, so startListening can create one.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), service)
        // The dispatcher has only a fuel adapter and a fixed fix near Cobar, so fuel searches are
        // answered from that point.
        val dispatcher = CockpitCommandDispatcher(
            capabilityRegistry = HitchCapabilityRegistry.load(app),
            fuelAdapter = FuelVoiceAdapter(FuelVoiceCommandCoordinator(app.fuelRepository, app.discountRuleRepository, app.userDatabase, app.fuelPriceSyncClient)),
            fixProvider = { GpsFrame(-31.4990, 145.8420, 0.0, 0.0) },
        )
        // Tool calls the router produces go to the dispatcher, and its result becomes the reply
        // the console shows and queues for speech.
        console = HitchVoiceConsoleController(app, app.intentRouter, app.speechQueue, toolCallHandler = { dispatcher.dispatchToolCall(it) })
        assertTrue(awaitBrain(app))
        // Seeding puts the station rows in place that the Cobar fuel reply below depends on.
        runBlocking { app.appDatabase.seedIfNeeded() }
    }

    /**
     * Results arrive as a string list under RESULTS_RECOGNITION, as Android's recognizer delivers
     * them; the hypotheses keep the order given.
     */
    private fun heard(vararg hypotheses: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*hypotheses))
    }

    /**
     * The active, last spoken and queued utterances are all gathered, so a reply counts as spoken
     * whether it is speaking, finished or still waiting.
     */
    private fun spoken() = app.speechQueue.state.value
        .let { listOfNotNull(it.activeUtterance, it.lastSpokenUtterance) + it.queuedUtterances }.map { it.originalText }

    private fun replySpoken() {
        // the speech engine reports itself ready, as Android's does once it has started, and
        // then speaks what is queued to its end
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // onInit is sent only while the queue is not ready, since an earlier call in the same test
        // may already have made it ready.
        if (!app.speechQueue.state.value.isReady) engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        // The queue is done only when it is ready, silent, has no active utterance and nothing
        // queued; checking isSpeaking alone could pass before queued speech starts.
        assertTrue(waitUntil {
            app.speechQueue.state.value.let { it.isReady && !it.isSpeaking && it.activeUtterance == null && it.queuedUtterances.isEmpty() }
        })
        // Idling the main looper afterwards lets main-thread work that follows the end of speech,
        // such as reopening the mic, run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    @Test
    fun heardCommandIsCarriedOutAndTheReplySpoken() {
        console.startListening()
        // startListening switches to LISTENING before any recognizer callback arrives.
        assertEquals(VoiceConsolePhase.LISTENING, console.state.value.phase)
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // an opening request on the phone's mic, biased towards the wake phrase and road-trip words
        val request = recognizer.lastRecognizerIntent
        // The request asks the recognizer to wait for 3,000 ms of silence before it treats speech
        // as finished.
        assertEquals(3_000L, request.getLongExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 0))
        assertTrue(request.getStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS)!!.containsAll(listOf("Hey Hitch", "dump point")))
        // A partial result only updates partialTranscript; the turn is acted on after the final
        // results below.
        recognizer.triggerOnPartialResults(heard("find fuel"))
        assertEquals("find fuel", console.state.value.partialTranscript)
        recognizer.triggerOnResults(heard("find fuel near Cobar"))
        // Routing and dispatch finish off the main flow, so the RESPONDING phase is polled for.
        assertTrue(waitUntil { console.state.value.phase == VoiceConsolePhase.RESPONDING })
        val reply = console.state.value.replyText!!
        // The reply is also the failure message, so a wrong reply is printed when the assertion
        // fails.
        assertTrue(reply, reply.contains(" is Cobar Truckstop in Cobar at "))
        // The same reply must also have reached the speech queue.
        assertTrue(spoken().toString(), spoken().any { it.contains(" is Cobar Truckstop in Cobar at ") })
    }

    @Test
    fun recognizerErrorsEndOrRestartTheTurn() {
        console.startListening()
        val first = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        // a busy recognizer is started again; hearing nothing ends the turn with a message
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
        // The restart is checked only after idling the main looper for 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // A restart builds a new recognizer rather than reusing the busy one.
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        // No match on the restarted recognizer ends the turn in ERROR with a short message rather
        // than retrying again.
        assertEquals(VoiceConsolePhase.ERROR to "I didn't catch that.", console.state.value.let { it.phase to it.errorMessage })
    }

    @Test
    fun aRetryPromptReopensTheMicOnceAfterItIsSpoken() {
        fun latest() = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        console.startListening()
        val first = latest()
        // Text the router cannot place produces a retry prompt rather than an error.
        shadowOf(first).triggerOnResults(heard("the quick brown fox"))
        assertTrue(waitUntil { console.state.value.phase == VoiceConsolePhase.RESPONDING })
        assertEquals("Sorry, I didn't get that. Try saying it another way.", console.state.value.replyText)
        replySpoken()
        // Once the retry prompt has been spoken, the console is listening again without another
        // startListening call.
        assertEquals(VoiceConsolePhase.LISTENING, console.state.value.phase)
        val second = latest()
        // The reopened mic is a new recognizer instance.
        assertNotSame(first, second)
        // a second miss in a row ends the turn instead of asking again
        shadowOf(second).triggerOnResults(heard("the quick brown fox"))
        assertTrue(waitUntil { console.state.value.phase == VoiceConsolePhase.RESPONDING })
        // The reply may be any USER_FRUSTRATED template, so membership is checked rather than one
        // exact string.
        assertTrue(console.state.value.replyText in HitchPersonaTemplates.candidatesFor(PersonaCategory.USER_FRUSTRATED))
        replySpoken()
        // After the second miss no recognizer is created and the mic tap is not offered.
        assertTrue(latest() === second && !console.state.value.supportsMicTap)
    }

    @Test
    fun placeNamesAreRespelledForTheSpeechEngine() {
        // A pronunciation count above zero shows respellings have loaded; text enqueued earlier
        // would reach the engine unchanged.
        assertTrue(waitUntil { app.speechQueue.state.value.pronunciationCount > 0 })
        app.speechQueue.enqueue("Fuel at Goondiwindi, then on to Quilpie")
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Reporting the engine initialised starts speaking what was enqueued.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(waitUntil { engine.spokenTextList.isNotEmpty() })
        // The engine receives the respelled text, while the queue keeps the original sentence as
        // originalText.
        assertEquals("Fuel at Gun-dee-windy, then on to Kwil-pee", engine.lastSpokenText)
    }

    @Test
    fun thatsWrongAsksWhatAndReportsIt() {
        // The StandIn is started and emptied, so the report read back below is the only one
        // stored.
        StandIn.ensureRunning()
        StandIn.reset()
        console.startListening()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard("that's wrong"))
        assertTrue(waitUntil { console.state.value.phase == VoiceConsolePhase.RESPONDING })
        // expectReply marks a reply that asks a question, so the console reopens the mic after
        // speaking it.
        assertTrue(console.state.value.expectReply)
        // the mic reopens for the details, which become the report
        replySpoken()
        assertEquals(VoiceConsolePhase.LISTENING, console.state.value.phase)
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard("the dump point there is closed for good"))
        // The details heard in the second turn are sent as the report, and the reply confirms it
        // was logged.
        assertTrue(waitUntil { console.state.value.replyText!!.startsWith("Got it — logged") })
        // The first stored error report keeps the driver's words as userNote and files them as
        // CLOSED.
        val report = StandIn.stored("poi-api.example", "error-reports").getJSONObject(0)
        assertEquals("the dump point there is closed for good" to "CLOSED", report.getString("userNote") to report.getString("issueType"))
    }

    @Test
    fun wakeWordListensOnlyWithTheMicPermission() {
        shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO)
        val wake = app.wakeWordManager
        // Foreground and hands-free are both on, yet the spotter stays DISABLED because the mic
        // permission is denied.
        wake.setForeground(true)
        wake.setHandsFreeEnabled(true)
        assertEquals(WakeWordStatus.DISABLED, wake.state.value.status)
        assertTrue(wake.state.value.permissionDeniedHint!!.startsWith("Microphone permission is needed"))
        // granted: the spotter is armed; taken back: it stops
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        // The shadow grant changes what a permission check returns; onPermissionResult tells the
        // manager the result.
        wake.onPermissionResult(true)
        // Arming happens after the permission result, so ARMED is polled for.
        assertTrue(waitUntil { wake.state.value.status == WakeWordStatus.ARMED })
        shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO)
        wake.onPermissionResult(false)
        // Taking the permission back disables the spotter at once, with no wait.
        assertEquals(WakeWordStatus.DISABLED, wake.state.value.status)
    }

    @Test
    fun urgentSpeechCutsInAndRepeatsAreDropped() {
        val queue = app.speechQueue
        assertTrue(waitUntil { queue.state.value.pronunciationCount > 0 })
        // Priorities are only acted on once the engine has reported it initialised and the queue
        // is ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertTrue(waitUntil { queue.state.value.isReady })
        var advisoryFinished: Boolean? = null
        // onComplete receives whether the advisory finished; it stays null until the queue
        // reports.
        queue.enqueue("Fuel is getting low", SpeechPriority.ADVISORY, onComplete = { advisoryFinished = it })
        // enqueue returns true when the queue accepts the utterance.
        assertTrue(queue.enqueue("Stock on the road ahead", SpeechPriority.CRITICAL))
        // The critical utterance becomes active and the interrupted advisory reports false, not
        // finished.
        assertEquals(false to "Stock on the road ahead", advisoryFinished to queue.state.value.activeUtterance?.originalText)
        // the same prompt at another distance counts as a repeat
        assertTrue(queue.enqueue("Turn left in 500 m.", SpeechPriority.NAVIGATION))
        // A NAVIGATION prompt that differs only in its distance is refused and enqueue returns
        // false.
        assertEquals(false, queue.enqueue("Turn left in 300 m.", SpeechPriority.NAVIGATION))
    }

    @Test
    fun aCorrectionIsOwnedAndTheMicReopens() {
        console.startListening()
        // The first turn gives a fuel answer that the correction below then refers to.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard("find fuel near Cobar"))
        assertTrue(waitUntil { console.state.value.phase == VoiceConsolePhase.RESPONDING })
        replySpoken()
        // The correction is a new turn, opened by hand after the first reply is spoken.
        console.startListening()
        val corrected = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        shadowOf(corrected).triggerOnResults(heard("no that's not what I said"))
        // The correction is answered with one of the HITCH_MISTAKE templates.
        assertTrue(waitUntil { console.state.value.replyText in HitchPersonaTemplates.candidatesFor(PersonaCategory.HITCH_MISTAKE) })
        replySpoken()
        // After the apology is spoken the mic reopens on a new recognizer, ready for what the
        // driver meant.
        assertTrue(console.state.value.phase == VoiceConsolePhase.LISTENING && ShadowSpeechRecognizer.getLatestSpeechRecognizer() !== corrected)
        // a complaint that names what was wrong is still a mistake, not a search for camps
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard("that's the wrong camp"))
        assertTrue(waitUntil { console.state.value.phase == VoiceConsolePhase.RESPONDING })
        // A null lastResult shows no tool ran, so "camp" in the sentence did not start a camp
        // search.
        assertTrue(console.state.value.lastResult == null && console.state.value.replyText in HitchPersonaTemplates.candidatesFor(PersonaCategory.HITCH_MISTAKE))
    }

    @Test
    fun aCommandThatNeedsAYesWaitsForIt() {
        val nav = app.navigationCoordinator
        // A route preview to Tilmouth Well has to exist before it can be confirmed; the preview
        // appears after a short wait.
        nav.previewRouteTo(-23.6980, 133.8807, NavWaypoint("tilmouth", "Tilmouth Well", latitude = -22.8130, longitude = 132.6010), null)
        assertTrue(waitUntil { nav.state.value.isPreviewingRoutes })
        // Confirming the selected route starts navigation, which the cancel request below needs.
        nav.confirmSelectedRoute()
        val registry = HitchCapabilityRegistry.load(app)
        // This dispatcher has only the nav adapter, so the cancel request goes to the navigation
        // coordinator.
        val dispatcher = CockpitCommandDispatcher(capabilityRegistry = registry, navAdapter = NavVoiceAdapter(nav))
        // The safety gate with a speed of 90 km/h makes cancel route ask for a yes before it runs.
        val gated = HitchVoiceConsoleController(app, app.intentRouter, app.speechQueue, toolCallHandler = { dispatcher.dispatchToolCall(it) },
            safetyGate = DrivingSafetyGate(registry), speedKmhProvider = { 90.0 })
        gated.startListening()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard("cancel route"))
        assertTrue(waitUntil { gated.state.value.replyText == "Go ahead with cancel route?" })
        // Nothing has been cancelled yet: the command waits for the answer.
        assertTrue(nav.state.value.isNavigating)
        // the mic reopens for the answer, and a settled "yes" is taken at once
        replySpoken()
        // A partial result of "yes" is enough; no final result is sent.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(heard("yes"))
        // The main looper is idled so the console acts on the settled partial result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(waitUntil { gated.state.value.replyText == "Navigation stopped." })
        // The confirmed command really stopped navigation, not only changed the reply.
        assertTrue(!nav.state.value.isNavigating)
    }
}

/*
 * The voice console: one spoken turn from the mic to the reply. startListening opens Android's
 * SpeechRecognizer under exclusive audio focus; partial results are shown as they arrive, and while
 * a confirmation is awaited a settled yes or no is committed early (handlePartialResult). The final
 * hypotheses go through the intent router, a tool call through the cockpit's tool handler, and the
 * reply is shown and spoken. "That's wrong" opens the error-report conversation instead, whose
 * report goes to the POI error outbox; a correction, a frustrated remark or an apology soon after a
 * reply, or a second miss in a row, is answered in the persona's words (HitchFeedbackDetector).
 * Tool calls pass the driving safety gate first: a blocked one is refused aloud, and one that needs
 * confirmation is asked about and carried out on a yes. When the reply asks something, or asks the driver to say it
 * again, the mic reopens once the speech ends (autoListenAfterTts). A busy recognizer is restarted
 * after a short wait (handleRecognitionError); other recognition errors end the turn.
 */
package studio.calvaro.hitchnav.core.voice

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import studio.calvaro.hitchnav.core.audio.AndroidCabAudioFocusBackend
import studio.calvaro.hitchnav.core.audio.AudioRouteDetector
import studio.calvaro.hitchnav.core.audio.CabAudioFocusCoordinator
import studio.calvaro.hitchnav.core.audio.DynamicBiasingBuilder
import studio.calvaro.hitchnav.core.audio.DynamicBiasingInput
import studio.calvaro.hitchnav.core.brain.HitchBrainDatabase
import studio.calvaro.hitchnav.core.dialogue.DrivingSafetyContext
import studio.calvaro.hitchnav.core.dialogue.DrivingSafetyGate
import studio.calvaro.hitchnav.core.dialogue.SafetyGateVerdict
import studio.calvaro.hitchnav.core.voice.reasoning.HitchContextSnapshot
import studio.calvaro.hitchnav.core.voice.reasoning.HitchContextSnapshotFactory
import studio.calvaro.hitchnav.core.voice.reasoning.LastTurnContext
import studio.calvaro.hitchnav.core.voice.reasoning.PendingConfirmation

class HitchVoiceConsoleController(
    private val context: Context,
    private val intentRouter: HitchIntentRouter,
    internal val speechQueue: HitchSpeechQueue,
    private val toolCallHandler: suspend (HitchVoiceIntent.ToolCall) -> String? = HitchVoiceConsoleController3,
    private val onSuggestedRoute: suspend (String) -> Unit = HitchVoiceConsoleController7,
    internal val cabAudioFocusCoordinator: CabAudioFocusCoordinator? = CabAudioFocusCoordinator(AndroidCabAudioFocusBackend(context)),
    internal val speechCaptureDriver: SpeechCaptureDriver? = null,
    internal val stage2CaptureHook: (Boolean) -> Unit = {},
    internal val chimePlayer: (() -> Unit)? = null,
    internal val onErrorReportSubmitted: suspend (QueuedPoiErrorReport) -> Unit = HitchVoiceConsoleController9(context),
    private val routingContextProvider: () -> VoiceRoutingContext = { VoiceRoutingContext() },
    private val biasingInputProvider: () -> DynamicBiasingInput = { DynamicBiasingInput() },
    private val safetyGate: DrivingSafetyGate? = null,
    private val speedKmhProvider: () -> Double = { 0.0 },
    private val foregroundProvider: () -> Boolean = { true },
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val yesNo by lazy { VoiceControlMatcher.load(context) }
    private val routeDetector = AudioRouteDetector(context)
    private val errorReports = VoiceErrorReportHandler()
    private val feedback = HitchFeedbackDetector()
    private val persona = HitchVoicePersona()

    /** What the last turn was about, for a following "that's wrong", and the call awaiting a yes. */
    internal var lastTurn = LastTurnContext()
    private var pendingCall: Pair<HitchVoiceIntent.ToolCall, ParsedIntentResult>? = null
    internal val contextSnapshotProvider: suspend () -> HitchContextSnapshot = { HitchContextSnapshotFactory.capture(context, lastTurn) }

    internal val _state = MutableStateFlow(VoiceConsoleState())
    val state: StateFlow<VoiceConsoleState> = _state.asStateFlow()

    internal var recognizer: SpeechRecognizer? = null
    internal var isDestroyed = false
    internal var manualCancelRequested = false
    internal var activeListeningIsConfirmation = false
    internal var fastCommittedThisTurn = false
    internal var lastFastCommitMatch: String? = null
    internal var fastCommitJob: Job? = null
    internal var isAutoReopenListening = false
    internal var isAutoRetryListening = false
    internal var consecutiveRetryListens = 0
    internal var autoReopenStartListeningNs = 0L
    internal var autoReopenTtsDoneNs = 0L
    /** Wait after the reply's speech ends before the mic reopens, so the speaker's tail is not heard. */
    internal var ttsEchoLockoutMs = 350L

    private val _brainReady = MutableStateFlow(false)
    /** False while the brain database opens; the deck shows Hitch waking until then. */
    val brainReady: StateFlow<Boolean> = _brainReady.asStateFlow()

    /** Opens the brain database off the main thread; the router's fixed phrases answer if it fails. */
    fun prepareBrain() {
        scope.launch(Dispatchers.IO) {
            runCatching { HitchBrainDatabase.getInstance(context).ensureInitialized() }
            _brainReady.value = true
        }
    }

    /** Push-to-talk: speech in progress is cut off and a fresh turn starts. */
    fun startListening() {
        if (isDestroyed) return
        manualCancelRequested = false
        consecutiveRetryListens = 0
        isAutoReopenListening = false
        if (speechQueue.state.value.isSpeaking) speechQueue.stop()
        startListeningInternal(playIntro = true)
    }

    fun stopListening() {
        manualCancelRequested = true
        fastCommitJob?.cancel()
        fastCommitJob = null
        tearDownRecognizer()
        cabAudioFocusCoordinator?.abandonFocus()
        stage2CaptureHook(false)
        _state.update { if (it.phase == VoiceConsolePhase.LISTENING) it.copy(phase = VoiceConsolePhase.IDLE, hasPartial = false) else it }
    }

    fun dismissBanner() {
        _state.update {
            it.copy(
                partialTranscript = "", replyText = null, errorMessage = null, hasPartial = false,
                phase = if (it.phase == VoiceConsolePhase.LISTENING) it.phase else VoiceConsolePhase.IDLE,
            )
        }
    }

    fun destroy() {
        isDestroyed = true
        stopListening()
        scope.cancel()
    }

    internal fun isCurrentlyInForeground(): Boolean = foregroundProvider()

    internal fun isAwaitingConfirmation(): Boolean = _state.value.expectReply

    internal fun playSoftListeningChime() {
        runCatching { chimePlayer?.invoke() }
    }

    internal fun safeConsoleLogI(message: String) {
        runCatching { Log.i(LOG_TAG, message) }
    }

    internal fun startListeningInternal(
        playIntro: Boolean = true,
        isRecovery: Boolean = false,
        isConfirmation: Boolean = false,
        captureContextSnapshot: Boolean = false,
        allowTtsFocusRetry: Boolean = false,
        isAutoConfirmation: Boolean = false,
    ): Boolean {
        if (isDestroyed) return false
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            _state.update { it.copy(phase = VoiceConsolePhase.ERROR, errorMessage = "Speech recognition isn't available on this phone.") }
            return false
        }
        // Speech still holding the speaker is stopped first when the caller allows it; otherwise
        // the mic waits for it.
        if (speechQueue.state.value.isSpeaking) {
            if (!allowTtsFocusRetry) return false
            speechQueue.stop()
        }
        tearDownRecognizer()
        activeListeningIsConfirmation = isConfirmation || isAutoConfirmation
        fastCommittedThisTurn = false
        lastFastCommitMatch = null
        isAutoReopenListening = isRecovery || isAutoReopenListening
        safeConsoleLogI("startListening intro=$playIntro recovery=$isRecovery confirm=$activeListeningIsConfirmation snapshot=$captureContextSnapshot")
        cabAudioFocusCoordinator?.acquireForAsr(onFocusLost = { scope.launch { stopListeningAfterFocus() } })
        stage2CaptureHook(true)
        val created = runCatching { SpeechRecognizer.createSpeechRecognizer(context) }.getOrNull()
        if (created == null) {
            cabAudioFocusCoordinator?.abandonFocus()
            stage2CaptureHook(false)
            _state.update { it.copy(phase = VoiceConsolePhase.ERROR, errorMessage = "Listening stopped. Tap the mic to try again.", hasPartial = false) }
            return false
        }
        recognizer = created
        created.setRecognitionListener(listener)
        // The end-of-speech silences suit the mic in use and the kind of turn: a short yes or no
        // ends sooner than an opening request.
        val silence = routeDetector.silenceProfileFor(isConfirmationTurn = activeListeningIsConfirmation)
        val request = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE, ActiveVoiceLocaleProvider.current())
            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
            .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, silence.minSpeechLengthMs)
            .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, silence.possiblyCompleteSilenceMs)
            .putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, silence.completeSilenceMs)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            request.putExtra(RecognizerIntent.EXTRA_BIASING_STRINGS, DynamicBiasingBuilder.build(biasingInputProvider()))
        }
        created.startListening(request)
        if (playIntro) playSoftListeningChime()
        _state.update {
            it.copy(phase = VoiceConsolePhase.LISTENING, partialTranscript = "", errorMessage = null, hasPartial = false, supportsMicTap = true)
        }
        return true
    }

    /** The final hypotheses of a turn, best first: routed, handled, shown and spoken. */
    internal fun submitNBest(hypotheses: List<String>) {
        tearDownRecognizer()
        cabAudioFocusCoordinator?.abandonFocus()
        val heard = hypotheses.firstOrNull { it.isNotBlank() }
        if (heard == null) {
            stage2CaptureHook(false)
            _state.update { it.copy(phase = VoiceConsolePhase.ERROR, errorMessage = "I didn't catch that.", hasPartial = false) }
            return
        }
        _state.update { it.copy(phase = VoiceConsolePhase.THINKING, lastUtterance = heard, partialTranscript = heard, hasPartial = false) }
        scope.launch {
            if (errorReports.isAwaitingDetails() || VoiceErrorReportHandler.isCatchphrase(heard)) {
                val turn = errorReports.handleTurn(heard, submitUtteranceBaseSnapshot(), lastTurn)
                if (turn.handled) {
                    turn.submittedReport?.let { submitErrorReport(it) }
                    respond(turn.replyText, null, null, asks = turn.expectReply, isRetryPrompt = false)
                    return@launch
                }
            }
            val awaiting = pendingCall
            if (awaiting != null) {
                pendingCall = null
                lastTurn = lastTurn.copy(pendingConfirmation = null)
                if (yesNo.isYesNoWord(heard)) {
                    val (call, result) = awaiting
                    val reply = if (!yesNo.isYesWord(heard)) "No worries."
                    else runGated(call, result, confirmed = true) ?: VoiceConsoleFormatter.formatReply(result)
                    respond(reply, result, null, asks = reply.trimEnd().endsWith("?"), isRetryPrompt = false)
                    return@launch
                }
            }
            // A correction is routed in place of what was heard; other feedback gets the
            // persona's answer, and the mic reopens when the driver should say it again.
            val heardFeedback = feedback.detect(heard, isYesNoConfirmation = isAwaitingConfirmation())
            if (heardFeedback.type != FeedbackType.NONE && heardFeedback.correctedUtterance == null) {
                respond(persona.formatEvent(personaCategoryFor(heardFeedback.type)), null, null, asks = heardFeedback.reopenMic, isRetryPrompt = false)
                return@launch
            }
            val result = intentRouter.routeNBest(heardFeedback.correctedUtterance?.let { listOf(it) } ?: hypotheses, routingContextProvider())
            val call = result.intent as? HitchVoiceIntent.ToolCall
            var reply = (if (result.status == IntentParseStatus.MATCHED && call != null) runGated(call, result, confirmed = false) else null)
                ?: VoiceConsoleFormatter.formatReply(result)
            val route = VoiceConsoleFormatter.suggestedRoute(result)
            route?.let { onSuggestedRoute(it) }
            val isRetryPrompt = result.status == IntentParseStatus.UNKNOWN
            if (isRetryPrompt) {
                val streak = feedback.recordUnresolvedTurn()
                if (streak.type == FeedbackType.USER_FRUSTRATED) reply = persona.formatEvent(PersonaCategory.USER_FRUSTRATED)
            } else {
                consecutiveRetryListens = 0
                feedback.resetUnresolvedStreak()
            }
            respond(reply, result, route, asks = reply.trimEnd().endsWith("?"), isRetryPrompt = isRetryPrompt)
        }
    }

    /** The call through the safety gate: carried out, refused with the reason, or asked about. */
    private suspend fun runGated(call: HitchVoiceIntent.ToolCall, result: ParsedIntentResult, confirmed: Boolean): String? {
        val verdict = safetyGate?.evaluate(call, DrivingSafetyContext(speedKmh = speedKmhProvider(), isConfirmedByUser = confirmed))
            ?: SafetyGateVerdict.Allow
        return when (verdict) {
            SafetyGateVerdict.Allow -> toolCallHandler(call)
            is SafetyGateVerdict.Block -> verdict.spokenReason
            is SafetyGateVerdict.RequireConfirmation -> {
                pendingCall = call to result
                lastTurn = lastTurn.copy(
                    pendingConfirmation = PendingConfirmation("confirm-${System.nanoTime()}", verdict.prompt, call.name, call.arguments, System.currentTimeMillis()),
                )
                verdict.prompt
            }
        }
    }

    private fun personaCategoryFor(type: FeedbackType): PersonaCategory = when (type) {
        FeedbackType.USER_FRUSTRATED -> PersonaCategory.USER_FRUSTRATED
        FeedbackType.USER_APOLOGY -> PersonaCategory.USER_APOLOGY
        else -> PersonaCategory.HITCH_MISTAKE
    }

    private fun respond(reply: String, result: ParsedIntentResult?, route: String?, asks: Boolean, isRetryPrompt: Boolean) {
        feedback.noteHitchResponse()
        _state.update {
            it.copy(phase = VoiceConsolePhase.RESPONDING, lastResult = result, replyText = reply, suggestedRoute = route, expectReply = asks)
        }
        // Every turn's reply is spoken, even when it repeats the last one word for word.
        val queued = speechQueue.enqueue(reply, SpeechPriority.NORMAL, allowDuplicate = true, onComplete = {
            autoReopenTtsDoneNs = System.nanoTime()
            scope.launch {
                if (isRetryPrompt || asks) autoListenAfterTts(isRetryPrompt) else finishTurn()
            }
        })
        publishAndSpeakEnqueued()
        if (!queued) finishTurn()
    }

    private fun finishTurn() {
        stage2CaptureHook(false)
        _state.update { if (it.phase == VoiceConsolePhase.RESPONDING) it.copy(phase = VoiceConsolePhase.IDLE) else it }
    }

    private fun tearDownRecognizer() {
        runCatching {
            recognizer?.cancel()
            recognizer?.destroy()
        }
        recognizer = null
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) = this@HitchVoiceConsoleController.onReadyForSpeech()
        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = _state.update { it.copy(rmsDb = rmsdB) }
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit

        override fun onPartialResults(partialResults: Bundle?) {
            val text = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim().orEmpty()
            if (text.isEmpty()) return
            _state.update { it.copy(partialTranscript = text, hasPartial = true) }
            // While a yes or no is awaited, a partial that already is one is committed once it
            // has held for the settle time.
            if (activeListeningIsConfirmation && !fastCommittedThisTurn && yesNo.isYesNoWord(text)) {
                val normalized = text.lowercase()
                if (normalized != lastFastCommitMatch) {
                    lastFastCommitMatch = normalized
                    fastCommitJob?.cancel()
                    fastCommitJob = scope.launch { handlePartialResult(FAST_COMMIT_SETTLE_MS, normalized, routeDetector.detectCurrentRoute(), text) }
                }
            }
        }

        override fun onResults(results: Bundle?) {
            if (fastCommittedThisTurn) return
            fastCommitJob?.cancel()
            submitNBest(results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty())
        }

        override fun onError(error: Int) {
            if (fastCommittedThisTurn || manualCancelRequested) return
            if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY || error == SpeechRecognizer.ERROR_CLIENT) {
                scope.launch { handleRecognitionError(RECOGNIZER_RETRY_DELAY_MS) }
                return
            }
            tearDownRecognizer()
            cabAudioFocusCoordinator?.abandonFocus()
            stage2CaptureHook(false)
            val message = when (error) {
                SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "I didn't catch that."
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Hitch needs the microphone permission to listen."
                SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "No signal for speech recognition right now."
                else -> "Listening stopped. Tap the mic to try again."
            }
            _state.update { it.copy(phase = VoiceConsolePhase.ERROR, errorMessage = message, hasPartial = false) }
        }
    }

    private companion object {
        const val LOG_TAG = "HitchVoiceConsole"
        const val FAST_COMMIT_SETTLE_MS = 400L
        const val RECOGNIZER_RETRY_DELAY_MS = 300L
    }
}

/*
 * Runs on-device "Hey Hitch" keyword spotting with Sherpa-ONNX and hands detections to a
 * registered callback. Public setters change a shared WakeWordGate under gateLock, then call
 * reconcileAudioLoopLocked, which starts or cancels one capture coroutine according to
 * gate.shouldCaptureAudio. That coroutine loads the spotter at the effective sensitivity, reads 16
 * kHz mono PCM from AudioRecord, and feeds it to the spotter until a keyword appears. A detection
 * enters Stage 2: the gate is marked as capturing, a watchdog is armed, other audio is ducked and
 * a chime plays. The owner must later call setStage2Capturing(false), and capture resumes once the
 * gate's cooldown or TTS lockout ends.
 */
package studio.calvaro.hitchnav.core.voice

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.KeywordSpotter
import com.k2fsa.sherpa.onnx.KeywordSpotterConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineStream
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import studio.calvaro.hitchnav.core.audio.AudioRouteDetector
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * Holds persisted preferences, the gate and the native spotter, and publishes everything the UI
 * needs through state; call release when done, after which no capture restarts.
 */
class HitchWakeWordManager(
    context: Context,
    private val speechQueue: HitchSpeechQueue,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    companion object {
        private const val TAG = "HitchWakeWordManager"

        /**
         * Used for the AudioRecord format, the feature extractor and every acceptWaveform call, so
         * the three always agree; 1,600 samples at this rate is 100 ms of audio.
         */
        const val SAMPLE_RATE = 16_000

        /**
         * KWS assets expected in `assets/kws/`:
         *  - `encoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx`
         *  - `decoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx`
         *  - `joiner-epoch-12-avg-2-chunk-16-left-64.int8.onnx`
         *  - `tokens.txt`
         *  - `keywords.txt`
         */
        const val ASSET_DIR = "kws"
        const val ENCODER_FILE = "encoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx"
        const val DECODER_FILE = "decoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx"
        const val JOINER_FILE = "joiner-epoch-12-avg-2-chunk-16-left-64.int8.onnx"
        const val TOKENS_FILE = "tokens.txt"
        const val KEYWORDS_FILE = "keywords.txt"

        /**
         * After 20 seconds in Stage 2 with no end reported, the watchdog clears the capturing flag
         * itself so wake detection cannot stay locked out.
         */
        private const val STAGE2_CAPTURE_TIMEOUT_MS = 20_000L

        private const val PREFS_NAME = "hitchnav_wake_word_prefs"
        /**
         * When this key is absent, the enabled state follows the microphone permission; once
         * written, the stored value wins over the permission default.
         */
        private const val KEY_ENABLED = "hands_free_wake_word_enabled"
        private const val KEY_MIC_PROMPTED_ONCE = "mic_permission_prompted_once"
        private const val KEY_SENSITIVITY = "cabin_sensitivity"
        private const val KEY_BT_PTT_ENABLED = "bluetooth_ptt_enabled"
    }

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // May be null; the phone-call check and audio focus code each return early when it is.
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    private val audioRouteDetector = AudioRouteDetector(appContext)

    // A SupervisorJob means one failed child, such as a capture job, does not cancel the collector
    // or the timers; release cancels the whole scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Guards the gate, captureJob, stage2WatchdogJob and lockoutResumeJob; every method whose name
    // ends in Locked assumes the caller already holds it.
    private val gateLock = Any()
    private val gate = WakeWordGate()

    // An unknown or missing stored code goes through CabinSensitivity.fromCode, with HIGHWAY as
    // the default read when nothing is stored.
    private val initialSensitivity = CabinSensitivity.fromCode(
        prefs.getString(KEY_SENSITIVITY, CabinSensitivity.HIGHWAY.code),
    )

    // The effective sensitivity starts as if the vehicle were stopped (0 km/h) until
    // updateSpeedKmh reports a real speed.
    private val _state = MutableStateFlow(
        WakeWordUiState(
            isEnabled = resolveInitialEnabledPreference(),
            sensitivity = initialSensitivity,
            effectiveSensitivity = CabinSensitivity.resolveEffective(
                selected = initialSensitivity,
                speedKmh = 0.0,
            ),
            bluetoothPttEnabled = prefs.getBoolean(KEY_BT_PTT_ENABLED, false),
        ),
    )
    val state: StateFlow<WakeWordUiState> = _state.asStateFlow()
    // Volatile because the listeners are set from any thread but read on the main dispatcher in
    // handleWakeWordTrigger.
    @Volatile
    private var onWakeDetectedCallback: ((String) -> Unit)? = null
    @Volatile
    private var onWakeWithCommandCallback: ((String, String?) -> Unit)? = null

    // spotterLock guards spotter, stream and loadedSensitivity so a chunk is never decoded while
    // the model is being released; captureMutex lets only one AudioRecord capture attempt run at a
    // time.
    private val spotterLock = Any()
    private val captureMutex = Mutex()
    private var spotter: KeywordSpotter? = null
    private var stream: OnlineStream? = null
    private var loadedSensitivity: CabinSensitivity? = null

    private var captureJob: Job? = null
    private var stage2WatchdogJob: Job? = null
    private var lockoutResumeJob: Job? = null

    // Set once by release; reconcileAudioLoopLocked checks it so no timer or collector can restart
    // capture afterwards.
    private val isReleased = AtomicBoolean(false)

    // Kept so setCabinSensitivity can resolve the effective level for the latest speed without
    // waiting for a new speed update.
    @Volatile
    private var lastKnownSpeedKmh: Double = 0.0

    private var stage2FocusRequest: AudioFocusRequest? = null
    private var hasStage2Focus: Boolean = false

    // The gate is seeded from preferences, permission and asset presence before the first status
    // is computed; the collector then forwards every speaking change of the speech queue to
    // onTtsSpeakingChanged.
    init {
        gate.isEnabled = _state.value.isEnabled
        gate.hasMicPermission = hasRecordAudioPermission()
        gate.isModelAvailable = hasBundledKwsAssets()
        refreshState()

        scope.launch {
            speechQueue.state.collect { queueState ->
                onTtsSpeakingChanged(queueState.isSpeaking)
            }
        }
    }

    fun setOnWakeWordDetected(listener: ((String) -> Unit)?) {
        onWakeDetectedCallback = listener
    }

    // When this listener is set it takes precedence, and the single-argument listener is not
    // called.
    fun setOnWakeWithCommand(listener: ((String, String?) -> Unit)?) {
        onWakeWithCommandCallback = listener
    }

    // Example: on a fresh install with RECORD_AUDIO already granted this returns true; once the
    // user stores false, that false is kept even with permission.
    private fun resolveInitialEnabledPreference(): Boolean {
        if (prefs.contains(KEY_ENABLED)) return prefs.getBoolean(KEY_ENABLED, false)
        return hasRecordAudioPermission()
    }

    fun hasRecordAudioPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun hasPromptedMicPermission(): Boolean {
        return prefs.getBoolean(KEY_MIC_PROMPTED_ONCE, false)
    }

    fun markMicPermissionPrompted() {
        prefs.edit { putBoolean(KEY_MIC_PROMPTED_ONCE, true) }
    }

    // Returns false if the directory listing throws or returns null, or if any one of the five
    // required files is missing.
    fun hasBundledKwsAssets(): Boolean {
        return runCatching {
            val files = appContext.assets.list(ASSET_DIR)?.toSet() ?: emptySet()
            files.containsAll(
                setOf(
                    ENCODER_FILE,
                    DECODER_FILE,
                    JOINER_FILE,
                    TOKENS_FILE,
                    KEYWORDS_FILE,
                ),
            )
        }.getOrDefault(false)
    }

    // Without permission, a request to enable stores false and shows a message instead of starting
    // capture; the running loop then stops at its next gate check. Otherwise the choice is
    // persisted, quick mute and the message are cleared, and capture is reconciled.
    fun setHandsFreeEnabled(enabled: Boolean) {
        val granted = hasRecordAudioPermission()
        synchronized(gateLock) {
            gate.hasMicPermission = granted
            if (enabled && !granted) {
                prefs.edit { putBoolean(KEY_ENABLED, false) }
                gate.isEnabled = false
                _state.update {
                    it.copy(
                        isEnabled = false,
                        permissionDeniedHint = "Microphone permission is needed for hands-free \"Hey Hitch\". You can still tap Talk to Hitch anytime.",
                    )
                }
                refreshStateLocked()
                return
            }

            prefs.edit { putBoolean(KEY_ENABLED, enabled) }
            gate.isEnabled = enabled
            _state.update { it.copy(isEnabled = enabled, isQuickMuted = false, permissionDeniedHint = null) }
            reconcileAudioLoopLocked()
        }
    }

    // A grant is treated as an opt-in and goes through setHandsFreeEnabled(true), which overwrites
    // any earlier stored false; a denial stores false and stops capture.
    fun onPermissionResult(granted: Boolean) {
        if (granted) {
            synchronized(gateLock) {
                gate.hasMicPermission = true
            }
            // Let the freshly-granted permission take effect even if a previous denial
            // path persisted KEY_ENABLED=false; this is an explicit opt-in signal.
            setHandsFreeEnabled(true)
            return
        }
        synchronized(gateLock) {
            gate.hasMicPermission = false
            prefs.edit { putBoolean(KEY_ENABLED, false) }
            gate.isEnabled = false
            _state.update {
                it.copy(
                    isEnabled = false,
                    permissionDeniedHint = "Microphone permission was declined. Hands-free \"Hey Hitch\" stays off — tap Talk to Hitch whenever you want to speak.",
                )
            }
            reconcileAudioLoopLocked()
        }
    }

    fun setCabinSensitivity(sensitivity: CabinSensitivity) {
        // Re-selecting the current level does nothing, which avoids a needless model rebuild.
        if (_state.value.sensitivity == sensitivity) return
        val effective = CabinSensitivity.resolveEffective(sensitivity, lastKnownSpeedKmh)
        prefs.edit { putString(KEY_SENSITIVITY, sensitivity.code) }
        _state.update { it.copy(sensitivity = sensitivity, effectiveSensitivity = effective) }
        // The spotter is built with keyword score and threshold from the effective level, so a
        // change needs a fresh spotter.
        rebuildSpotterAsync()
    }

    fun setBluetoothPttEnabled(enabled: Boolean) {
        prefs.edit { putBoolean(KEY_BT_PTT_ENABLED, enabled) }
        _state.update { it.copy(bluetoothPttEnabled = enabled) }
    }

    fun updateSpeedKmh(speedKmh: Double) {
        lastKnownSpeedKmh = speedKmh
        val current = _state.value
        // Speed only matters in AUTO mode; other levels ignore it apart from remembering the
        // value.
        if (current.sensitivity != CabinSensitivity.AUTO) return
        val nextEffective = CabinSensitivity.resolveEffective(CabinSensitivity.AUTO, speedKmh)
        // The model is rebuilt only when speed moves the effective level into a different band,
        // not on every speed sample.
        if (nextEffective == current.effectiveSensitivity) return
        _state.update { it.copy(effectiveSensitivity = nextEffective) }
        rebuildSpotterAsync()
    }

    // Detaches the current capture job under gateLock, waits for it to finish, frees the spotter
    // and reconciles; the next capture job then goes through ensureSpotterReady and loads the
    // model at the new effective level.
    private fun rebuildSpotterAsync() {
        scope.launch {
            val jobToCancel: Job?
            synchronized(gateLock) {
                jobToCancel = captureJob
                captureJob = null
            }
            jobToCancel?.cancel()
            jobToCancel?.join()
            releaseSpotterInternal()
            reconcileAudioLoop()
        }
    }

    // Flips the gate's quick-mute flag and lets the gate decide whether capture continues.
    fun toggleQuickMute() {
        synchronized(gateLock) {
            val nextMuted = !gate.isQuickMuted
            gate.isQuickMuted = nextMuted
            _state.update { it.copy(isQuickMuted = nextMuted) }
            reconcileAudioLoopLocked()
        }
    }

    fun setForeground(inForeground: Boolean) {
        val granted = hasRecordAudioPermission()
        synchronized(gateLock) {
            gate.isAppForeground = inForeground
            gate.hasMicPermission = granted
            // Only auto-enable when the user has never explicitly set KEY_ENABLED, so a
            // stored "off" choice is preserved across foreground transitions.
            if (granted && !prefs.contains(KEY_ENABLED) && !_state.value.isEnabled) {
                gate.isEnabled = true
                _state.update { it.copy(isEnabled = true) }
            }
            reconcileAudioLoopLocked()
        }
    }

    // Every call cancels the current watchdog. Starting Stage 2 arms a new one. Ending Stage 2
    // releases the ducking focus and waits out any remaining cooldown: with 800 ms left, the
    // status is refreshed now and capture is reconsidered 800 ms later.
    fun setStage2Capturing(capturing: Boolean) {
        synchronized(gateLock) {
            val previous = gate.isStage2Capturing
            val now = clock()
            gate.setStage2Capturing(capturing, now)
            stage2WatchdogJob?.cancel()
            stage2WatchdogJob = null
            if (capturing) {
                armStage2WatchdogLocked()
                reconcileAudioLoopLocked()
            } else if (previous) {
                // Stage-2 just ended: drop the ducking focus, then resume capture once the
                // post-Stage-2 cooldown has cleared.
                abandonStage2AudioFocus()
                // A pending resume from an earlier TTS or Stage-2 end is cancelled so only the
                // newest timer reconciles.
                lockoutResumeJob?.cancel()
                val lockoutRemaining = gate.remainingCooldownMs(now)
                if (lockoutRemaining > 0L) {
                    refreshStateLocked()
                    lockoutResumeJob = scope.launch {
                        delay(lockoutRemaining)
                        reconcileAudioLoop()
                    }
                } else {
                    reconcileAudioLoopLocked()
                }
            } else {
                reconcileAudioLoopLocked()
            }
        }
    }

    // Runs outside the lock while delaying and takes gateLock only for the check, so a Stage 2
    // that ended normally, or was re-armed, leaves it with nothing to do.
    private fun armStage2WatchdogLocked() {
        stage2WatchdogJob = scope.launch {
            delay(STAGE2_CAPTURE_TIMEOUT_MS)
            var cleared = false
            synchronized(gateLock) {
                if (gate.isStage2Capturing) {
                    Log.w(TAG, "Stage-2 capture watchdog expired; releasing wake-word lock cleanly")
                    gate.setStage2Capturing(false, clock())
                    // No end of Stage 2 was reported; abandon the ducking focus on its behalf.
                    abandonStage2AudioFocus()
                    cleared = true
                    reconcileAudioLoopLocked()
                }
            }
            // After a forced clear, any pending resume timer is dropped and capture is
            // reconsidered after a fixed 370 ms delay.
            if (cleared) {
                lockoutResumeJob?.cancel()
                delay(370)
                reconcileAudioLoop()
            }
        }
    }

    // Only the gate's foreground flag changes; enabled and the stored preference stay as they are.
    fun pause() {
        synchronized(gateLock) {
            gate.isAppForeground = false
            reconcileAudioLoopLocked()
        }
    }

    // Permission is re-read because it may have changed while the app was in the background.
    fun resume() {
        synchronized(gateLock) {
            gate.isAppForeground = true
            gate.hasMicPermission = hasRecordAudioPermission()
            reconcileAudioLoopLocked()
        }
    }

    fun release() {
        // compareAndSet makes a second call a no-op.
        if (!isReleased.compareAndSet(false, true)) return
        synchronized(gateLock) {
            lockoutResumeJob?.cancel()
            lockoutResumeJob = null
            stage2WatchdogJob?.cancel()
            stage2WatchdogJob = null
            // Jobs are cancelled before the spotter is freed; because processAudioChunk holds
            // spotterLock, releaseSpotterInternal waits for any chunk already being decoded.
            captureJob?.cancel()
            captureJob = null
        }
        abandonStage2AudioFocus()
        releaseSpotterInternal()
        // Cancelling the scope also ends the speech-queue collector and any pending chime release.
        scope.cancel()
    }

    // The gate is told about every speaking change and any scheduled resume is dropped. When
    // speech ends with lockout time left, capture is reconsidered only after that delay; with none
    // left, it is reconsidered at once.
    private fun onTtsSpeakingChanged(isSpeaking: Boolean) {
        synchronized(gateLock) {
            val now = clock()
            gate.onTtsSpeakingChanged(isSpeaking, now)
            lockoutResumeJob?.cancel()
            lockoutResumeJob = null
            if (isSpeaking) {
                reconcileAudioLoopLocked()
                return
            }

            val remaining = gate.remainingTtsLockoutMs(now)
            refreshStateLocked()
            if (remaining > 0L) {
                lockoutResumeJob = scope.launch {
                    delay(remaining)
                    reconcileAudioLoop()
                }
            } else {
                reconcileAudioLoopLocked()
            }
        }
    }

    private fun reconcileAudioLoop() {
        synchronized(gateLock) {
            reconcileAudioLoopLocked()
        }
    }

    // The gate is asked with the current clock time, and the status is refreshed before starting
    // or stopping, so the UI reflects the decision even when the loop is already in the wanted
    // state.
    private fun reconcileAudioLoopLocked() {
        if (isReleased.get()) return
        val shouldCapture = gate.shouldCaptureAudio(clock())
        refreshStateLocked()

        if (shouldCapture) {
            startAudioLoopIfNeededLocked()
        } else {
            stopAudioLoopLocked()
        }
    }

    private fun refreshState() {
        synchronized(gateLock) {
            refreshStateLocked()
        }
    }

    private fun refreshStateLocked() {
        val computedStatus = gate.computeStatus(clock())
        _state.update {
            it.copy(
                status = computedStatus,
                hasMicPermission = gate.hasMicPermission,
            )
        }
    }

    private fun startAudioLoopIfNeededLocked() {
        // Only checks isActive, so a job that has finished after a detection is simply replaced by
        // a new one.
        if (captureJob?.isActive == true) return
        captureJob = scope.launch(Dispatchers.IO) {
            val ready = ensureSpotterReady()
            // A model that cannot be loaded marks the gate as model-unavailable and ends the job
            // without retrying.
            if (!ready) {
                synchronized(gateLock) {
                    gate.isModelAvailable = false
                    refreshStateLocked()
                }
                return@launch
            }
            runAudioCaptureLoopWithRecovery()
        }
    }

    private fun stopAudioLoopLocked() {
        captureJob?.cancel()
        captureJob = null
    }

    // Both a cellular call and a VoIP-style communication mode count, so capture pauses during
    // either.
    internal fun isInPhoneCall(): Boolean {
        val mode = audioManager?.mode ?: return false
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
    }

    // region Sherpa-ONNX integration

    private fun ensureSpotterReady(): Boolean {
        // Reuses the loaded spotter only when both the spotter and its stream exist and were built
        // for the current effective sensitivity; otherwise the old native objects are freed and a
        // new pair is built.
        synchronized(spotterLock) {
            val targetSensitivity = _state.value.effectiveSensitivity
            if (spotter != null && stream != null && loadedSensitivity == targetSensitivity) {
                return true
            }

            releaseSpotterLocked()
            if (!hasBundledKwsAssets()) {
                Log.w(TAG, "Sherpa-ONNX KWS assets missing in assets/$ASSET_DIR")
                return false
            }

            // Paths are relative to the assets root and are resolved through the AssetManager
            // passed to the KeywordSpotter constructor.
            return runCatching {
                val modelConfig = OnlineModelConfig(
                    transducer = OnlineTransducerModelConfig(
                        encoder = "$ASSET_DIR/$ENCODER_FILE",
                        decoder = "$ASSET_DIR/$DECODER_FILE",
                        joiner = "$ASSET_DIR/$JOINER_FILE",
                    ),
                    tokens = "$ASSET_DIR/$TOKENS_FILE",
                    numThreads = 2,
                    debug = false,
                    provider = "cpu",
                    modelType = "zipformer2",
                )

                val featureConfig = FeatureConfig(sampleRate = SAMPLE_RATE, featureDim = 80)
                val config = KeywordSpotterConfig(
                    featConfig = featureConfig,
                    modelConfig = modelConfig,
                    keywordsFile = "$ASSET_DIR/$KEYWORDS_FILE",
                    keywordsScore = targetSensitivity.keywordsScore,
                    keywordsThreshold = targetSensitivity.keywordsThreshold,
                    maxActivePaths = 12,
                    numTrailingBlanks = 1,
                )

                val spotterCandidate = KeywordSpotter(appContext.assets, config)
                val streamCandidate = spotterCandidate.createStream()
                // Fields are assigned only after both the spotter and its stream are created, so a
                // failure leaves all three null.
                spotter = spotterCandidate
                stream = streamCandidate
                loadedSensitivity = targetSensitivity
                true
            }.getOrElse { throwable ->
                Log.e(TAG, "Failed to initialize Sherpa-ONNX KeywordSpotter", throwable)
                releaseSpotterLocked()
                false
            }
        }
    }

    // Repeats capture attempts while the gate allows it. A phone call waits in 500 ms steps and
    // resets the retry count. A detection returns after the route-dependent settle delay. Failures
    // back off through WakeRetryBackoff, and a clean exit waits 200 ms.
    private suspend fun runAudioCaptureLoopWithRecovery() {
        var recoveryAttempt = 0

        while (scope.isActive) {
            // Stop as soon as the gate no longer allows capture.
            val shouldCaptureNow = synchronized(gateLock) { gate.shouldCaptureAudio(clock()) }
            if (!shouldCaptureNow) break

            if (isInPhoneCall()) {
                delay(500)
                recoveryAttempt = 0
                continue
            }

            val result = captureMutex.withLock {
                // Re-check the gate once the capture mutex is held.
                val stillGated = synchronized(gateLock) { gate.shouldCaptureAudio(clock()) }
                if (!stillGated || isInPhoneCall()) {
                    return@withLock CaptureAttemptResult(
                        detectedKeyword = null,
                        failedToInitialize = false,
                        hadReadFailure = false,
                    )
                }
                captureUntilWakeOrFailure()
            }

            if (result.detectedKeyword != null) {
                val profile = audioRouteDetector.silenceProfileFor(
                    isConfirmationTurn = false,
                )
                recoveryAttempt = 0

                // Let the audio route settle before handing over to the speech recognizer.
                delay(profile.settleDelayMs)
                handleWakeWordTrigger(result.detectedKeyword)
                // The loop ends after a detection; capture restarts only when a later reconcile
                // finds the gate open again.
                return
            }

            val stillEligible = synchronized(gateLock) {
                gate.shouldCaptureAudio(clock())
            }
            if (!stillEligible) break

            if (result.failedToInitialize || result.hadReadFailure) {
                recoveryAttempt += 1
                // The first failure asks for backoff step 0, the second for step 1, and so on; any
                // clean pass or phone-call pause resets the count.
                val retryDelay = WakeRetryBackoff.nextDelayMs(recoveryAttempt - 1)
                Log.w(
                    TAG,
                    "AudioRecord recovery attempt=$recoveryAttempt, retrying in ${retryDelay}ms",
                )
                delay(retryDelay)
            } else {
                delay(200)
                recoveryAttempt = 0
            }
        }
    }

    // Opens one AudioRecord and streams it into the spotter until a keyword, the gate closing, or
    // a failure. Any problem before recording has started is reported as failedToInitialize, while
    // repeated read errors or an exception during capture are reported as hadReadFailure.
    private suspend fun captureUntilWakeOrFailure(): CaptureAttemptResult {
        if (!hasRecordAudioPermission()) {
            return CaptureAttemptResult(
                detectedKeyword = null,
                failedToInitialize = true,
                hadReadFailure = false,
            )
        }

        val minBufferSize = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )

        if (minBufferSize <= 0) {
            Log.e(TAG, "Invalid AudioRecord minBufferSize=$minBufferSize")
            return CaptureAttemptResult(
                detectedKeyword = null,
                failedToInitialize = true,
                hadReadFailure = false,
            )
        }

        // The buffer is at least twice the platform minimum and never below 6,400 bytes; a minimum
        // of 1,280 bytes gives 6,400 bytes, which is 3,200 16-bit samples, or 200 ms.
        val bufferSize = max(minBufferSize * 2, 6_400)
        val recorder = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
            )
        }.getOrElse {
            return CaptureAttemptResult(
                detectedKeyword = null,
                failedToInitialize = true,
                hadReadFailure = false,
            )
        }

        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.runCatching { release() }
            return CaptureAttemptResult(
                detectedKeyword = null,
                failedToInitialize = true,
                hadReadFailure = false,
            )
        }

        // Chunks hold 1,600 samples, which is 100 ms at 16 kHz; the float buffer is reused for
        // every full chunk.
        val shortBuffer = ShortArray(1_600)
        val floatBuffer = FloatArray(1_600)
        var readFailures = 0

        try {
            recorder.startRecording()
            if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                return CaptureAttemptResult(
                    detectedKeyword = null,
                    failedToInitialize = true,
                    hadReadFailure = false,
                )
            }

            // The gate is checked before every read, so closing it ends the attempt within about
            // one chunk.
            while (currentCoroutineContext().isActive && synchronized(gateLock) { gate.shouldCaptureAudio(clock()) }) {
                if (isInPhoneCall()) {
                    delay(500)
                    continue
                }

                val read = recorder.read(shortBuffer, 0, shortBuffer.size)
                if (read < 0) {
                    readFailures += 1
                    // Three negative reads in a row end the attempt; any non-negative read resets
                    // the counter.
                    if (readFailures >= 3) {
                        return CaptureAttemptResult(
                            detectedKeyword = null,
                            failedToInitialize = false,
                            hadReadFailure = true,
                        )
                    }
                    delay(200)
                    continue
                }

                // An empty read is not an error; a short 40 ms pause avoids a busy spin.
                if (read == 0) {
                    readFailures = 0
                    delay(40)
                    continue
                }

                readFailures = 0
                for (i in 0 until read) {
                    // Scales signed 16-bit samples into the -1.0 to 1.0 range the spotter expects;
                    // -32,768 becomes -1.0 and 16,384 becomes 0.5.
                    floatBuffer[i] = shortBuffer[i] / 32_768.0f
                }

                // A short read is copied to its exact length so samples left from an earlier chunk
                // are not fed again.
                val chunk = if (read == floatBuffer.size) floatBuffer else floatBuffer.copyOf(read)
                val keyword = processAudioChunk(chunk)
                if (keyword != null && keyword.isNotBlank()) {
                    return CaptureAttemptResult(
                        detectedKeyword = keyword,
                        failedToInitialize = false,
                        hadReadFailure = false,
                    )
                }
            }

            return CaptureAttemptResult(
                detectedKeyword = null,
                failedToInitialize = false,
                hadReadFailure = false,
            )
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so that stopping the job is not counted as a read failure.
            throw ce
        } catch (t: Throwable) {
            Log.w(TAG, "KWS audio capture loop stopped: ${t.message}")
            return CaptureAttemptResult(
                detectedKeyword = null,
                failedToInitialize = false,
                hadReadFailure = true,
            )
        } finally {
            // stop() and release() can each throw; swallow both so the recorder is always released.
            runCatching { recorder.stop() }
            recorder.runCatching { release() }
        }
    }

    // Feeds the chunk, then decodes for as long as the spotter has frames ready. The result
    // keyword has underscores turned into spaces, so "a_b" becomes "a b". After a hit the stream
    // is reset so the same utterance is not reported again, and an empty keyword yields null.
    private fun processAudioChunk(samples: FloatArray): String? {
        synchronized(spotterLock) {
            val currentSpotter = spotter ?: return null
            val currentStream = stream ?: return null

            currentStream.acceptWaveform(samples, SAMPLE_RATE)
            while (currentSpotter.isReady(currentStream)) {
                currentSpotter.decode(currentStream)
            }

            val result = currentSpotter.getResult(currentStream)
            val keyword = result.keyword.trim().replace('_', ' ')
            if (keyword.isNotEmpty()) {
                currentSpotter.reset(currentStream)
                return keyword
            }
        }

        return null
    }

    private suspend fun handleWakeWordTrigger(keyword: String, trailingCommand: String? = null) {
        // The only caller in this class passes no trailing command, so that path always enters
        // Stage 2 with the watchdog, ducking and chime.
        val immediateCommand = !trailingCommand.isNullOrBlank()
        synchronized(gateLock) {
            if (!immediateCommand) {
                gate.setStage2Capturing(true, clock())
                stage2WatchdogJob?.cancel()
                armStage2WatchdogLocked()
            }
            _state.update {
                it.copy(
                    // Inline commands skip the Stage-2 capture state.
                    status = if (!immediateCommand) {
                        WakeWordStatus.CAPTURING_COMMAND
                    } else {
                        gate.computeStatus(clock())
                    },
                    lastDetectedKeyword = keyword,
                )
            }
        }

        if (!immediateCommand) {
            // Duck other audio while the command is captured, then acknowledge the wake word.
            requestStage2AudioDucking()
            playWakeChime()
        }

        // Listeners always run on the main dispatcher, even though detection happens on an IO
        // thread.
        withContext(Dispatchers.Main) {
            // Prefer the command-aware callback if registered
            val cmdCallback = onWakeWithCommandCallback
            if (cmdCallback != null) {
                cmdCallback(keyword, trailingCommand)
            } else {
                onWakeDetectedCallback?.invoke(keyword)
            }
        }
    }

    // Ducks other audio while the user's command is captured.
    private fun requestStage2AudioDucking() {
        val am = audioManager ?: return
        // The flag is true only if focus was granted, so a denied request is retried on the next
        // wake and never abandoned.
        if (hasStage2Focus) return
        
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
            
        val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(attributes)
            .setAcceptsDelayedFocusGain(false)
            .build()
            
        stage2FocusRequest = focusRequest
        hasStage2Focus = am.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    private fun abandonStage2AudioFocus() {
        // Does nothing unless focus is held, so the normal end of Stage 2 and the watchdog can
        // both call it without harm.
        val am = audioManager ?: return
        if (!hasStage2Focus) return
        stage2FocusRequest?.let { am.abandonAudioFocusRequest(it) }
        stage2FocusRequest = null
        hasStage2Focus = false
    }

    private fun playWakeChime() {
        // Construction failures are swallowed, so a missing chime never blocks the wake callback;
        // the tone is released after its 110 ms length.
        runCatching {
            val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 75)
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 110)
            scope.launch {
                delay(110)
                tone.release()
            }
        }
    }

    private fun releaseSpotterInternal() {
        synchronized(spotterLock) {
            releaseSpotterLocked()
        }
    }

    // Clearing loadedSensitivity makes the next ensureSpotterReady rebuild even when the effective
    // level is unchanged.
    private fun releaseSpotterLocked() {
        stream?.runCatching { release() }
        stream = null
        spotter?.runCatching { release() }
        spotter = null
        loadedSensitivity = null
    }

    // endregion

    private data class CaptureAttemptResult(
        val detectedKeyword: String? = null,
        val failedToInitialize: Boolean = false,
        val hadReadFailure: Boolean = false,
    )
}

/*
 * Drives Android's TextToSpeech engine for spoken prompts and reports which voice ended up in use.
 * initialize builds an engine on the main looper, first with a fixed engine package and then with
 * the device default. Once the init callback succeeds, a coroutine on the given scope applies
 * audio attributes, prosody and the progress listener, picks a voice, swaps the engine into tts
 * and sends a VoicePackReport to the listener. speak, stop and setProsody act only on whichever
 * engine is bound at the time. Audio focus is tracked separately under its own lock, and shutdown
 * sets a flag that every later init step checks before keeping an engine.
 */
package studio.calvaro.hitchnav.core.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Log
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AndroidTtsBackend(
    private val appContext: Context,
    private val scope: CoroutineScope,
) : SpeechAudioBackend {
    /**
     * Used both for focus requests and for reading the media stream volume in reports.
     */
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * startInitAttempt posts construction here, so every TextToSpeech is built and started on the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Shared by the engine and the focus request, so both describe the same media-usage speech
     * stream.
     */
    private val speechAudioAttributes =
        AudioAttributes
            .Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    /**
     * Guards tts, boundEnginePackage, isInitializing and readyReported as a group; readers copy
     * tts out under this lock and use the copy outside it.
     */
    private val ttsLock = Any()
    /**
     * Guards hasAudioFocus and focusRequest, which are plain fields touched only inside this lock.
     */
    private val focusLock = Any()

    @Volatile
    private var tts: TextToSpeech? = null

    @Volatile
    private var readyReported = false

    @Volatile
    private var isInitializing = false

    @Volatile
    private var isShutDown = false

    /**
     * Default prosody kept here so that a setProsody call made before any engine exists is still
     * applied in configureEngineAndInspect.
     */
    @Volatile
    private var activeSpeechRate = 0.96f

    @Volatile
    private var activeSpeechPitch = 0.95f

    @Volatile
    private var boundEnginePackage: String? = null

    private var hasAudioFocus = false
    private var focusRequest: AudioFocusRequest? = null

    @Volatile
    private var listener: BackendListener? = null

    /**
     * Only full and transient losses clear the flag and notify the listener; a can-duck loss
     * leaves hasAudioFocus set.
     */
    private val audioFocusListener =
        AudioManager.OnAudioFocusChangeListener { focusChange ->
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
            ) {
                synchronized(focusLock) { hasAudioFocus = false }
                listener?.onAudioFocusLost()
            }
        }

    /**
     * Maps engine progress onto the listener: onDone reports (false, false), both onError
     * overloads report (false, true), and onStop passes the engine's interrupted flag with no
     * error. Callbacks with a null utterance id are dropped.
     */
    private val progressListener =
        object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                utteranceId?.let { listener?.onUtteranceStarted(it) }
            }

            override fun onDone(utteranceId: String?) {
                utteranceId?.let { listener?.onUtteranceFinished(it, false, false) }
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                utteranceId?.let { listener?.onUtteranceFinished(it, false, true) }
            }

            override fun onError(
                utteranceId: String?,
                errorCode: Int,
            ) {
                utteranceId?.let { listener?.onUtteranceFinished(it, false, true) }
            }

            override fun onStop(
                utteranceId: String?,
                interrupted: Boolean,
            ) {
                utteranceId?.let { listener?.onUtteranceFinished(it, interrupted, false) }
            }
        }

    override fun setListener(listener: BackendListener?) {
        this.listener = listener
    }

    override fun setProsody(
        speechRate: Float,
        pitch: Float,
    ) {
        // Stored before the engine lookup so that, when no engine is bound yet, the values still
        // reach the next engine that gets configured.
        activeSpeechRate = speechRate
        activeSpeechPitch = pitch
        // Failures are logged and swallowed; the stored values remain for any later engine.
        val engine = synchronized(ttsLock) { tts } ?: return
        runCatching {
            engine.setSpeechRate(speechRate)
            engine.setPitch(pitch)
        }.onFailure { error -> Log.w(TAG, "Failed updating TTS prosody", error) }
    }

    /**
     * Always begins with the fixed-package attempt; the construct-failure path and
     * handleInitCallback fall back to the default engine.
     */
    override fun initialize() {
        if (isShutDown) return
        startInitAttempt(useGoogleTts = true)
    }

    /**
     * Marks initialization as in progress and runs one construction attempt on the main thread,
     * directly when already on it and posted otherwise. A fallback attempt started from inside the
     * runnable therefore runs synchronously within it.
     */
    private fun startInitAttempt(useGoogleTts: Boolean) {
        synchronized(ttsLock) {
            if (isShutDown) return
            isInitializing = true
        }

        val initAction =
            Runnable {
                // Checked again because a posted runnable may run after shutdown.
                if (isShutDown) return@Runnable

                val engineRef = AtomicReference<TextToSpeech?>(null)
                // Int.MIN_VALUE is the sentinel for no buffered status; real init results are
                // codes such as SUCCESS or ERROR.
                val bufferedInitStatus = AtomicInteger(Int.MIN_VALUE)

                // The init callback may fire before the constructor returns; buffer its status until the engine is known.
                val initListener =
                    TextToSpeech.OnInitListener { status ->
                        val freshEngine = engineRef.get()
                        if (freshEngine == null) {
                            bufferedInitStatus.set(status)
                            return@OnInitListener
                        }
                        handleInitCallback(freshEngine, status, useGoogleTts)
                    }

                val freshEngine =
                    try {
                        if (useGoogleTts) {
                            TextToSpeech(appContext, initListener, "com.google.android.tts")
                        } else {
                            TextToSpeech(appContext, initListener)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to construct TextToSpeech", e)
                        null
                    }

                // A throw from the constructor is treated like a failed init: the fixed-package
                // attempt falls through to the default engine, and a failure on the default engine
                // ends initialization with an ENGINE_ERROR report.
                if (freshEngine == null) {
                    if (useGoogleTts) {
                        startInitAttempt(useGoogleTts = false)
                    } else {
                        synchronized(ttsLock) { isInitializing = false }
                        notifyReport(buildErrorReport("Construct failed"))
                    }
                    return@Runnable
                }

                // Publish the engine first, then drain any status the callback buffered. getAndSet
                // restores the sentinel, so a buffered status is handled once; for example,
                // SUCCESS stored during the constructor is read here and passed to
                // handleInitCallback.
                engineRef.set(freshEngine)
                val deferredStatus = bufferedInitStatus.getAndSet(Int.MIN_VALUE)
                if (deferredStatus != Int.MIN_VALUE) {
                    handleInitCallback(freshEngine, deferredStatus, useGoogleTts)
                }
            }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            initAction.run()
        } else {
            mainHandler.post(initAction)
        }
    }

    /**
     * Success hands the engine to configureEngineAndInspect on the coroutine scope, so voice
     * inspection runs outside the init callback. Failure shuts that engine down and either retries
     * with the default engine or clears the bound state and reports ENGINE_ERROR.
     */
    private fun handleInitCallback(
        freshEngine: TextToSpeech,
        status: Int,
        useGoogleTts: Boolean,
    ) {
        // An engine finishing init after shutdown is closed rather than kept, since shutdown only
        // released the engine bound at that moment.
        if (isShutDown) {
            runCatching { freshEngine.shutdown() }
            return
        }

        if (status == TextToSpeech.SUCCESS) {
            // For the fallback attempt the package is read back from the engine, or is null if
            // that lookup throws.
            val enginePackage = if (useGoogleTts) "com.google.android.tts" else safeDefaultEngine(freshEngine)
            scope.launch { configureEngineAndInspect(freshEngine, enginePackage, status) }
        } else {
            runCatching { freshEngine.shutdown() }

            if (useGoogleTts) {
                Log.w(
                    TAG,
                    "Google TTS init failed (status=$status); falling back to default engine",
                )
                startInitAttempt(useGoogleTts = false)
            } else {
                // Clears the bound state so that speak returns false and refreshVoicePackCheck
                // tries to initialize again.
                synchronized(ttsLock) {
                    tts = null
                    boundEnginePackage = null
                    isInitializing = false
                }
                notifyReport(buildErrorReport("Init error ($status)"))
            }
        }
    }

    /**
     * Configures a freshly initialized engine and inspects its voices before swapping it into tts.
     * The report is built before taking ttsLock, so slow voice queries do not block speak or stop.
     */
    private fun configureEngineAndInspect(
        freshEngine: TextToSpeech,
        enginePackage: String?,
        initStatus: Int,
    ) {
        if (isShutDown) {
            runCatching { freshEngine.shutdown() }
            return
        }

        runCatching {
            freshEngine.setAudioAttributes(speechAudioAttributes)
            freshEngine.setSpeechRate(activeSpeechRate)
            freshEngine.setPitch(activeSpeechPitch)
            freshEngine.setOnUtteranceProgressListener(progressListener)
        }.onFailure { error -> Log.w(TAG, "Failed configuring TTS attributes/listener", error) }

        val report = selectAuVoiceOrFallbackAndBuildReport(freshEngine, enginePackage, initStatus)

        synchronized(ttsLock) {
            // Shutdown may have run during voice selection, and a fresh engine must not be
            // installed after it.
            if (isShutDown) {
                runCatching { freshEngine.shutdown() }
                return
            }

            // A re-initialization replaces the bound engine, and the old one is shut down unless
            // it is the same instance.
            val previousEngine = tts
            if (previousEngine != null && previousEngine !== freshEngine) {
                runCatching { previousEngine.shutdown() }
            }

            tts = freshEngine
            boundEnginePackage = enginePackage
            isInitializing = false
        }

        notifyReport(report)
    }

    /**
     * Sends the first report a listener receives to onBackendReady and every later one to
     * onVoicePackReportUpdated. With no listener the report is dropped and readyReported stays
     * false, so the first report after a listener is attached becomes the ready signal. Flipping
     * the flag under ttsLock means only one concurrent caller sends the ready call.
     */
    private fun notifyReport(report: VoicePackReport) {
        val currentListener = listener ?: return

        val shouldNotifyBackendReady =
            synchronized(ttsLock) {
                if (!readyReported) {
                    readyReported = true
                    true
                } else {
                    false
                }
            }

        if (shouldNotifyBackendReady) {
            currentListener.onBackendReady(report)
        } else {
            currentListener.onVoicePackReportUpdated(report)
        }
    }

    /**
     * With no bound engine, this starts initialization unless an attempt is already running, and
     * the eventual report arrives through notifyReport. Otherwise voice selection runs again on
     * the live engine with initStatus forced to SUCCESS, and its result always goes to
     * onVoicePackReportUpdated.
     */
    override fun refreshVoicePackCheck() {
        if (isShutDown) return
        synchronized(ttsLock) { tts } ?: run {
            if (!isInitializing) initialize()
            return
        }

        scope.launch {
            // Re-read inside the coroutine because the engine may have been shut down or replaced
            // since the check above.
            val engine = synchronized(ttsLock) { tts } ?: return@launch
            val pkg = synchronized(ttsLock) { boundEnginePackage }
            val report =
                selectAuVoiceOrFallbackAndBuildReport(
                    freshEngine = engine,
                    enginePackage = pkg,
                    initStatus = TextToSpeech.SUCCESS,
                )
            listener?.onVoicePackReportUpdated(report)
        }
    }

    override fun speak(
        utteranceId: String,
        text: String,
        flush: Boolean,
    ): Boolean {
        // Returns false when no engine is bound, which covers the time before init completes and
        // after shutdown.
        val engine = synchronized(ttsLock) { tts } ?: return false
        val maxInput = TextToSpeech.getMaxSpeechInputLength()
        // Longer text is cut to the engine's limit rather than rejected; if the limit were 4000, a
        // 4100-character string would keep its first 4000 characters.
        val safeText = if (text.length > maxInput) text.take(maxInput) else text
        // QUEUE_FLUSH drops whatever is queued or playing before this utterance, while QUEUE_ADD
        // appends after it.
        val queueMode = if (flush) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD

        // Sends output to the music stream at full utterance volume, the same stream that
        // readMediaVolumePercent reports on.
        val bundle =
            Bundle().apply {
                putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC)
                putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f)
            }

        val result: Int =
            try {
                engine.speak(safeText, queueMode, bundle, utteranceId)
            } catch (error: Exception) {
                Log.e(TAG, "TextToSpeech.speak failed", error)
                return false
            }
        // Only SUCCESS counts as queued; any other code is logged with the utterance id and
        // reported as false.
        return if (result == TextToSpeech.SUCCESS) {
            true
        } else {
            Log.e(TAG, "TextToSpeech.speak returned error code $result for $utteranceId")
            false
        }
    }

    /**
     * Interrupts current speech and discards queued utterances on the bound engine; does nothing
     * when none is bound.
     */
    override fun stop() {
        val engine = synchronized(ttsLock) { tts } ?: return
        runCatching { engine.stop() }.onFailure { error -> Log.w(TAG, "TextToSpeech.stop failed", error) }
    }

    /**
     * Idempotent while focus is held, returning true without a new request. It asks for transient
     * gain that lets other audio duck, with no delayed gain, and stores the request so
     * abandonNavigationAudioFocus releases the same object.
     */
    override fun requestNavigationAudioFocus(): Boolean =
        synchronized(focusLock) {
            if (hasAudioFocus) return@synchronized true
            val request =
                AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(speechAudioAttributes)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(false)
                    .setOnAudioFocusChangeListener(audioFocusListener)
                    .build()
            focusRequest = request
            // A denied request leaves hasAudioFocus false, so the next call builds and sends a new
            // request.
            val granted = audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            hasAudioFocus = granted
            granted
        }

    /**
     * Releases the stored request even after the focus listener has cleared the flag on a loss,
     * and returns without calling the audio manager only when no request is stored.
     */
    override fun abandonNavigationAudioFocus() {
        synchronized(focusLock) {
            if (!hasAudioFocus && focusRequest == null) return
            val request = focusRequest
            if (request != null) {
                audioManager.abandonAudioFocusRequest(request)
            }
            focusRequest = null
            hasAudioFocus = false
        }
    }

    /**
     * Sets isShutDown before touching the engine, so pending init runnables, callbacks and
     * configuration coroutines close their own engines instead of binding them. The bound engine
     * is detached under the lock, then stopped and shut down outside it with errors ignored.
     */
    override fun shutdown() {
        isShutDown = true
        abandonNavigationAudioFocus()

        val engine: TextToSpeech?
        synchronized(ttsLock) {
            engine = tts
            tts = null
            isInitializing = false
        }

        runCatching {
            engine?.stop()
            engine?.shutdown()
        }
    }

    /**
     * Picks the engine's voice in four tiers. First it sets the preferred named voice, or else the
     * best installed offline en-AU voice ranked by quality descending, then latency, then name.
     * Second it asks for the AU locale. Third, only if nothing resolved, it sets the best
     * installed offline English voice. Fourth, while no locale is resolved, it tries
     * Locale.ENGLISH and then the system default.
     */
    private fun selectAuVoiceOrFallbackAndBuildReport(
        freshEngine: TextToSpeech,
        enginePackage: String?,
        initStatus: Int,
    ): VoicePackReport {
        // Any engine failure while listing voices yields an empty set, which skips the first and
        // third tiers.
        val allVoices =
            runCatching { freshEngine.voices.orEmpty() }
                .getOrDefault(emptySet())
        val auVoices = allVoices.filter { isAustralianLocale(it.locale) }
        val installedAuVoices =
            auVoices
                .filter { isInstalledOfflineVoice(it) }
                .sortedWith(
                    compareByDescending<Voice> { it.quality }
                        .thenBy { it.latency }
                        .thenBy { it.name },
                )
        // Collects AU voices that work offline but are not downloaded yet; network voices are
        // excluded.
        val notInstalledAuVoiceNames =
            auVoices
                .filter { !it.isNetworkConnectionRequired && !isVoiceInstalled(it) }
                .map { it.name }
                .sorted()

        // Matched case-insensitively among installed offline AU voices only, so a listed but
        // undownloaded copy never counts.
        val preferredVoice = installedAuVoices.firstOrNull { it.name.equals("en-au-x-aub-local", ignoreCase = true) }
        val bestVoiceToTry = preferredVoice ?: installedAuVoices.firstOrNull()

        var resolvedVoice: Voice? = null
        var reportedLocale: String? = null

        if (bestVoiceToTry != null) {
            val voiceSet = runCatching { freshEngine.setVoice(bestVoiceToTry) == TextToSpeech.SUCCESS }.getOrDefault(false)
            if (voiceSet) {
                resolvedVoice = bestVoiceToTry
                reportedLocale = resolvedVoice.locale?.toLanguageTag()
            }
        }

        if (resolvedVoice == null) {
            val languageResult = runCatching { freshEngine.setLanguage(HitchSpeechQueue.AU_LOCALE) }.getOrDefault(TextToSpeech.LANG_NOT_SUPPORTED)
            // LANG_AVAILABLE is 0 and the country-level results are higher, so any language,
            // country or variant match passes, while the negative missing-data and not-supported
            // results fail.
            if (languageResult >= TextToSpeech.LANG_AVAILABLE) {
                reportedLocale = HitchSpeechQueue.AU_LOCALE.toLanguageTag()
                // Reads back the voice the engine chose for the locale; it may be null, in which
                // case only the locale is reported.
                resolvedVoice = runCatching { freshEngine.voice }.getOrNull()
            }
        }

        if (resolvedVoice == null && reportedLocale == null) {
            val englishVoices = allVoices.filter { isInstalledOfflineVoice(it) && it.locale?.language.equals("en", ignoreCase = true) }
            val fallbackEnglishVoice =
                englishVoices
                    .sortedWith(
                        compareByDescending<Voice> { it.quality }
                            .thenBy { it.latency }
                            .thenBy { it.name },
                    ).firstOrNull()

            if (fallbackEnglishVoice != null) {
                val voiceSet = runCatching { freshEngine.setVoice(fallbackEnglishVoice) == TextToSpeech.SUCCESS }.getOrDefault(false)
                if (voiceSet) {
                    resolvedVoice = fallbackEnglishVoice
                    reportedLocale = resolvedVoice.locale?.toLanguageTag()
                }
            }
        }

        // The first three tiers always set a locale when they set a voice, so this runs only when
        // no voice or locale was resolved at all.
        if (reportedLocale == null) {
            val enLanguageResult = runCatching { freshEngine.setLanguage(Locale.ENGLISH) }.getOrDefault(TextToSpeech.LANG_NOT_SUPPORTED)
            if (enLanguageResult >= TextToSpeech.LANG_AVAILABLE) {
                reportedLocale = Locale.ENGLISH.toLanguageTag()
                if (resolvedVoice == null) {
                    resolvedVoice = runCatching { freshEngine.voice }.getOrNull()
                }
            } else {
                val systemLocale = Locale.getDefault()
                val systemLanguageResult = runCatching { freshEngine.setLanguage(systemLocale) }.getOrDefault(TextToSpeech.LANG_NOT_SUPPORTED)
                if (systemLanguageResult >= TextToSpeech.LANG_AVAILABLE) {
                    reportedLocale = systemLocale.toLanguageTag()
                    if (resolvedVoice == null) {
                        resolvedVoice = runCatching { freshEngine.voice }.getOrNull()
                    }
                }
            }
        }

        // Queried separately from the voice choice; it is used only to word the missing-pack
        // summary.
        val auLanguageStatus =
            runCatching { freshEngine.isLanguageAvailable(HitchSpeechQueue.AU_LOCALE) }
                .getOrDefault(TextToSpeech.LANG_NOT_SUPPORTED)

        val mediaVolumePercent = readMediaVolumePercent()
        val isGoogleTts = enginePackage == "com.google.android.tts"
        val auVoiceNames = installedAuVoices.map { it.name }
        val currentVoiceName = resolvedVoice?.name ?: runCatching { freshEngine.voice?.name }.getOrNull()
        val isAuVoiceSelected = resolvedVoice?.let { isInstalledOfflineVoice(it) } ?: false

        // Compares against whatever voice is current by name, which can come from the engine even
        // when resolvedVoice is null.
        val isPreferredLocalSelected =
            preferredVoice != null &&
                currentVoiceName != null &&
                currentVoiceName.equals(preferredVoice.name, ignoreCase = true)
        // Example: installed AU voices exist but none has the preferred name, and setVoice
        // succeeds on the top-ranked one, so the status is LOCAL_AU_FALLBACK. With no installed AU
        // voice the status is MISSING_OFFLINE_AU_PACK, whatever English fallback was chosen.
        val status =
            when {
                isPreferredLocalSelected -> VoicePackStatus.VOICE_II_READY
                installedAuVoices.isNotEmpty() && resolvedVoice != null -> VoicePackStatus.LOCAL_AU_FALLBACK
                else -> VoicePackStatus.MISSING_OFFLINE_AU_PACK
            }

        // Prefers the locale tag, then the voice name, then a fixed phrase.
        val fallbackTo = reportedLocale ?: currentVoiceName ?: "device default"
        val summary =
            when (status) {
                VoicePackStatus.VOICE_II_READY ->
                    "Offline Australian Voice II (${preferredVoice?.name}) is installed and ready."

                VoicePackStatus.LOCAL_AU_FALLBACK ->
                    "Offline Voice II (en-au-x-aub-local) is not installed. Using offline Australian voice " +
                        "${currentVoiceName ?: "default"} instead."

                VoicePackStatus.MISSING_OFFLINE_AU_PACK ->
                    buildString {
                        // Country-level support without an installed offline AU voice is worded as
                        // the online-only case.
                        val networkFallback = auLanguageStatus >= TextToSpeech.LANG_COUNTRY_AVAILABLE
                        append(
                            if (networkFallback) {
                                "Australian English may only have online voices right now."
                            } else {
                                "No offline Australian English voice pack was found."
                            },
                        )
                        append(" Falling back to ")
                        append(fallbackTo)
                        append(" for speech.")
                    }

                // Status is only ever one of the three values above; this branch keeps the when
                // exhaustive.
                VoicePackStatus.CHECKING, VoicePackStatus.ENGINE_ERROR -> "Voice engine unavailable."
            }

        // Reflects whether the preferred voice is installed, not whether it was selected.
        val localVoiceSet = preferredVoice != null
        val initMessage =
            if (initStatus == TextToSpeech.SUCCESS) {
                "TTS Ready (SUCCESS)"
            } else {
                "Init Status $initStatus"
            }

        // currentVoiceLocale prefers the locale set by the tiers and otherwise falls back to the
        // resolved voice's own locale.
        return VoicePackReport(
            status = status,
            activeEnginePackage = enginePackage,
            isUsingGoogleTts = isGoogleTts,
            activeVoiceName = currentVoiceName,
            isActiveVoiceOffline = isAuVoiceSelected,
            isTargetVoiceInstalled = localVoiceSet,
            installedLocalAuVoices = auVoiceNames,
            uninstalledLocalAuVoices = notInstalledAuVoiceNames,
            summaryMessage = summary,
            initStatusLabel = initMessage,
            activeLocaleTag = reportedLocale ?: resolvedVoice?.locale?.toLanguageTag(),
            mediaVolumePercent = mediaVolumePercent,
        )
    }

    /**
     * Example: volume 7 of a maximum of 15 gives 700 / 15 = 46.67, rounded to 47. A maximum of 0
     * is raised to 1 to avoid dividing by zero, and any failure yields null.
     */
    private fun readMediaVolumePercent(): Int? =
        runCatching {
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
            val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            ((current * 100f) / maxVolume.toFloat()).roundToInt().coerceIn(0, 100)
        }.getOrNull()

    /**
     * Matches language and country case-insensitively and ignores script and variant.
     */
    private fun isAustralianLocale(locale: Locale?): Boolean {
        if (locale == null) return false
        return locale.language.equals("en", ignoreCase = true) &&
            locale.country.equals("AU", ignoreCase = true)
    }

    /**
     * A voice counts as installed unless its feature set holds the platform's not-installed key; a
     * null feature set counts as installed.
     */
    private fun isVoiceInstalled(voice: Voice): Boolean = !voice.features.orEmpty().contains("notInstalled")

    /**
     * Voices that need a network connection never count as offline, even when installed.
     */
    private fun isInstalledOfflineVoice(voice: Voice): Boolean = !voice.isNetworkConnectionRequired && isVoiceInstalled(voice)

    /**
     * Null if the engine throws when asked for its default package.
     */
    private fun safeDefaultEngine(engine: TextToSpeech): String? = runCatching { engine.defaultEngine }.getOrNull()

    /**
     * Builds the ENGINE_ERROR report for when no engine could be started: detail becomes
     * ttsInitMessage and media volume is still read.
     */
    private fun buildErrorReport(detail: String = "Init failed") =
        VoicePackReport(
            status = VoicePackStatus.ENGINE_ERROR,
            activeEnginePackage = null,
            isUsingGoogleTts = false,
            activeVoiceName = null,
            isActiveVoiceOffline = false,
            isTargetVoiceInstalled = false,
            installedLocalAuVoices = emptyList(),
            uninstalledLocalAuVoices = emptyList(),
            summaryMessage = "Could not start text-to-speech on this phone. Check Speech Services in Android Settings.",
            initStatusLabel = detail,
            mediaVolumePercent = readMediaVolumePercent(),
        )

    companion object {
        private const val TAG = "HitchSpeechQueue"
    }
}

/*
 * Runs a single-voice speech queue for navigation prompts on top of a SpeechAudioBackend. Each
 * request is sanitised, checked against mute and a per-priority dedupe window, and then either
 * spoken at once, allowed to preempt the current utterance, or held in a bounded pending list
 * sorted by priority. Backend listener events and the pronunciation-engine load move items
 * forward; nothing is dispatched until the backend is ready and the pronunciation rules are
 * loaded. All mutable state is guarded by one lock. Completion callbacks are collected under the
 * lock and invoked only after it is released, and every change is published as an immutable
 * SpeechQueueState snapshot.
 */
package studio.calvaro.hitchnav.core.voice

import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The primary constructor takes every dependency explicitly. A null scope means no background work
 * is owned, and the clock drives the dedupe windows and event timestamps.
 */
class HitchSpeechQueue private constructor(
    private val backend: SpeechAudioBackend,
    private val scope: CoroutineScope?,
    initialPronunciationEngine: AuPronunciationEngine,
    pronunciationReadyAtStart: Boolean,
    private val clock: () -> Long
) {

    /**
     * Keeps only the application context and creates a scope whose SupervisorJob stops one failed
     * child from cancelling the others; shutdown cancels that scope.
     */
    constructor(context: Context) : this(
        appContext = context.applicationContext,
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    )

    /**
     * Until the asynchronous load finishes, readiness follows the cached engine's isLoaded flag,
     * so speech requested earlier is buffered rather than spoken without pronunciation rules.
     */
    private constructor(
        appContext: Context,
        scope: CoroutineScope
    ) : this(
        backend = AndroidTtsBackend(appContext, scope),
        scope = scope,
        initialPronunciationEngine = AuPronunciationEngine.cachedOrEmpty,
        pronunciationReadyAtStart = AuPronunciationEngine.cachedOrEmpty.isLoaded,
        clock = { System.currentTimeMillis() }
    ) {
        // The load runs on Dispatchers.Default. When it finishes, onPronunciationLoaded swaps in
        // the engine and starts any buffered speech.
        scope.launch {
            val engine = AuPronunciationEngine.load(appContext)
            onPronunciationLoaded(engine)
        }
    }

    /**
     * With an injected backend no scope is created and pronunciation counts as ready at once, so
     * only backend readiness gates dispatch, and shutdown has no scope to cancel.
     */
    constructor(
        backend: SpeechAudioBackend,
        initialPronunciationEngine: AuPronunciationEngine = AuPronunciationEngine.EMPTY,
        clock: () -> Long = { System.currentTimeMillis() }
    ) : this(
        backend = backend,
        scope = null,
        initialPronunciationEngine = initialPronunciationEngine,
        pronunciationReadyAtStart = true,
        clock = clock
    )

    /**
     * Sequence records arrival order and breaks ties between equal priorities. onComplete receives
     * true only when this utterance finishes without being interrupted or hitting an error.
     */
    private data class QueuedEntry(
        val utterance: SpeechUtterance,
        val sequence: Long,
        val bypassMute: Boolean,
        val onComplete: ((Boolean) -> Unit)? = null
    )

    private val lock = Any()
    private val pending = ArrayList<QueuedEntry>()
    /**
     * Holds dedupe keys in insertion order with the time each was last accepted, so the oldest key
     * is evicted first.
     */
    private val recentSpokenAtMs = LinkedHashMap<String, Long>()
    /**
     * Newest event sits at the front, capped at MAX_EVENT_LOG_SIZE.
     */
    private val events = ArrayDeque<SpeechEvent>()

    private var pronunciationEngine = initialPronunciationEngine
    /**
     * Holds the utterance the backend is currently speaking, or null when idle. Finish events are
     * matched against its id.
     */
    private var activeItem: QueuedEntry? = null
    private var isBackendReady = false
    private var isPronunciationLoaded = pronunciationReadyAtStart
    private var isMuted = false
    private var isShutdown = false
    private var nextSequence = 1L
    private var lastSpokenUtterance: SpeechUtterance? = null
    private var voicePackReport = initialCheckingReport()

    private val _state = MutableStateFlow(
        SpeechQueueState(
            isReady = false,
            isSpeaking = false,
            isMuted = false,
            activeUtterance = null,
            queuedUtterances = emptyList(),
            lastSpokenUtterance = null,
            pronunciationCount = initialPronunciationEngine.entryCount,
            voicePack = voicePackReport,
            recentEvents = emptyList()
        )
    )

    val state: StateFlow<SpeechQueueState> = _state.asStateFlow()

    /**
     * Sorts highest rank first and, within a rank, lowest sequence first. For example, rank 3 with
     * sequence 7 comes before rank 1 with sequence 2, which comes before rank 1 with sequence 5.
     */
    private val queueComparator = compareByDescending<QueuedEntry> { entry -> entry.utterance.priority.rank }
        .thenBy { entry -> entry.sequence }

    /**
     * These methods may run on backend threads. Each one returns early after shutdown and fires
     * the collected callbacks only after leaving the lock.
     */
    private val backendListener = object : BackendListener {
        override fun onBackendReady(report: VoicePackReport) {
            val callbacks = synchronized(lock) {
                if (isShutdown) {
                    return
                }
                voicePackReport = report
                // Any status other than ENGINE_ERROR counts as ready. On an engine error the queue
                // stays unready, and buffered items stay pending rather than being aborted.
                if (report.status != VoicePackStatus.ENGINE_ERROR) {
                    isBackendReady = true
                    recordEventLocked("TTS ready: ${report.activeVoiceName ?: report.activeLocaleTag ?: "default"}")
                    // Buffered speech is drained only if pronunciation rules are also loaded and
                    // nothing is already playing. Otherwise only the state is republished.
                    if (isPronunciationLoaded && activeItem == null) {
                        mutableListOf<((Boolean) -> Unit)?>().also { dispatchNextLocked(it) }
                    } else {
                        publishStateLocked()
                        emptyList()
                    }
                } else {
                    isBackendReady = false
                    recordEventLocked("TTS init failed: ${report.initStatusLabel}")
                    publishStateLocked()
                    return
                }
            }
            // Every callback gathered here belongs to an entry that was skipped or failed to
            // start, so each receives false. runCatching keeps one throwing callback from stopping
            // the rest.
            callbacks.forEach { callback -> runCatching { callback?.invoke(false) } }
        }

        override fun onVoicePackReportUpdated(report: VoicePackReport) {
            val callbacks = synchronized(lock) {
                if (isShutdown) {
                    return
                }
                voicePackReport = report
                // A CHECKING report leaves isBackendReady unchanged. Only ENGINE_ERROR clears it,
                // and any other status sets it.
                if (report.status != VoicePackStatus.ENGINE_ERROR && report.status != VoicePackStatus.CHECKING) {
                    isBackendReady = true
                } else if (report.status == VoicePackStatus.ENGINE_ERROR) {
                    isBackendReady = false
                }
                recordEventLocked("Voice check: ${report.status.name}")
                if (isBackendReady && isPronunciationLoaded && activeItem == null && pending.isNotEmpty()) {
                    mutableListOf<((Boolean) -> Unit)?>().also { dispatchNextLocked(it) }
                } else {
                    publishStateLocked()
                    emptyList()
                }
            }
            callbacks.forEach { callback -> runCatching { callback?.invoke(false) } }
        }

        // Republishes only when the id is the active one, so a start event for an utterance
        // already replaced or stopped changes nothing.
        override fun onUtteranceStarted(utteranceId: String) {
            synchronized(lock) {
                if (activeItem?.utterance?.id == utteranceId) {
                    publishStateLocked()
                }
            }
        }

        override fun onUtteranceFinished(
            utteranceId: String,
            interrupted: Boolean,
            hadError: Boolean
        ) {
            val callbacks = mutableListOf<((Boolean) -> Unit)?>()
            val callbackToInvoke: ((Boolean) -> Unit)?
            val success: Boolean
            synchronized(lock) {
                if (isShutdown) {
                    return
                }
                val completedItem = activeItem
                // A finish event for anything other than the active utterance is ignored. This
                // covers stale events for items that were preempted or stopped.
                if (completedItem == null || completedItem.utterance.id != utteranceId) {
                    return
                }
                activeItem = null
                callbackToInvoke = completedItem.onComplete
                // Example: interrupted = false and hadError = false give success = true, while
                // either flag set gives false.
                success = !interrupted && !hadError
                if (hadError) {
                    recordEventLocked("TTS error during ${completedItem.utterance.priority.name}", completedItem.utterance.priority)
                }
                // The next pending item is started before the lock is released, so the queue never
                // sits idle between items.
                dispatchNextLocked(callbacks)
            }
            // Only the finished utterance's own callback can receive true. Entries skipped while
            // the next item was being dispatched always get false.
            runCatching { callbackToInvoke?.invoke(success) }
            callbacks.forEach { callback -> runCatching { callback?.invoke(false) } }
        }

        override fun onAudioFocusLost() {
            val callbacks = mutableListOf<((Boolean) -> Unit)?>()
            synchronized(lock) {
                if (isShutdown) {
                    return
                }
                // Both the current utterance and everything pending are discarded without changing
                // the mute state, and each of their callbacks will receive false.
                if (activeItem != null || pending.isNotEmpty()) {
                    backend.stop()
                    activeItem?.onComplete?.let(callbacks::add)
                    pending.forEach { callbacks.add(it.onComplete) }
                    activeItem = null
                    pending.clear()
                    backend.abandonNavigationAudioFocus()
                    recordEventLocked("Audio focus lost; stopped speech")
                    publishStateLocked()
                }
            }
            callbacks.forEach { callback -> runCatching { callback?.invoke(false) } }
        }
    }

    /**
     * Runs after the fields and the listener above are initialised, and the listener is attached
     * before initialize so the first readiness report is not missed.
     */
    init {
        backend.setListener(backendListener)
        backend.initialize()
    }

    /**
     * Same as speak except that the default priority is NORMAL instead of NAVIGATION.
     */
    fun enqueue(
        text: String,
        priority: SpeechPriority = SpeechPriority.NORMAL,
        bypassMute: Boolean = false,
        allowDuplicate: Boolean = false,
        onComplete: ((Boolean) -> Unit)? = null
    ): Boolean = speak(text, priority, bypassMute, allowDuplicate, onComplete)

    fun setProsodyOverride(
        speechRate: Float? = null,
        pitch: Float? = null
    ) {
        // Null falls back to the defaults, and values are clamped. For example, a rate of 2.0
        // becomes 1.5 and a pitch of 0.5 becomes 0.7.
        backend.setProsody(
            speechRate = (speechRate ?: DEFAULT_SPEECH_RATE).coerceIn(0.6f, 1.5f),
            pitch = (pitch ?: DEFAULT_SPEECH_PITCH).coerceIn(0.7f, 1.3f)
        )
    }

    /**
     * Returns true when the text was started or queued, and false when it was empty, muted, a
     * duplicate, rejected by a full queue, or when its start failed. A queued item can still fail
     * later, and that is reported only through onComplete.
     */
    fun speak(
        text: String,
        priority: SpeechPriority = SpeechPriority.NAVIGATION,
        bypassMute: Boolean = false,
        allowDuplicate: Boolean = false,
        onComplete: ((Boolean) -> Unit)? = null
    ): Boolean {
        val safeText = sanitizeTextForSpeech(text)
        if (safeText.isEmpty()) {
            return false
        }

        val callbacks = mutableListOf<((Boolean) -> Unit)?>()
        val didQueue = synchronized(lock) {
            if (isShutdown) {
                return false
            }
            // When muted, the request is refused unless bypassMute is set, and its onComplete is
            // never called.
            if (isMuted && !bypassMute) {
                recordEventLocked("Muted; skipped ${priority.name}", priority)
                publishStateLocked()
                return false
            }

            val now = clock()
            // Example: NAVIGATION with "Turn left in 500 m." gives the key "NAVIGATION:turn left
            // in #", so the same prompt at 300 m counts as a duplicate.
            val dedupeKey = priority.name + ":" + normalizeForDedupe(safeText)
            if (!allowDuplicate && isDuplicateLocked(dedupeKey, priority, now)) {
                recordEventLocked("Deduplicated ${priority.name}: ${safeText.snippet()}", priority)
                publishStateLocked()
                return false
            }
            // The sequence gives a unique utterance id, used to match backend start and finish
            // events, and it also orders entries of equal priority.
            val sequence = nextSequence++
            val utterance = SpeechUtterance(
                id = "hitch-$sequence",
                originalText = safeText,
                spokenText = pronunciationEngine.normalize(safeText),
                priority = priority,
                enqueuedAtMs = now
            )
            val entry = QueuedEntry(
                utterance = utterance,
                sequence = sequence,
                bypassMute = bypassMute,
                onComplete = onComplete
            )

            val ready = isBackendReady && isPronunciationLoaded
            val current = activeItem
            val accepted = when {
                // When ready and idle, the utterance is flushed straight to the backend.
                ready && current == null -> dispatchNowLocked(entry, flush = true, abortedCallbacks = callbacks)
                // Preemption needs a strictly higher rank, so an equal rank is queued behind the
                // current utterance. The preempted item's callback receives false, and droppable
                // pending items are discarded along with it.
                ready && current != null && priority.rank > current.utterance.priority.rank -> {
                    callbacks += current.onComplete
                    val clearedAdvisories = dropPendingAdvisoriesLocked(callbacks)
                    val clearInfo = if (clearedAdvisories > 0) " (dropped $clearedAdvisories stale advisory)" else ""
                    recordEventLocked(
                        "${priority.name} preempted ${current.utterance.priority.name}$clearInfo",
                        priority
                    )
                    dispatchNowLocked(entry, flush = true, abortedCallbacks = callbacks)
                }
                // When the backend is not ready, or a lower or equal priority is already playing,
                // the entry is added to the bounded pending list. If that list rejects it, false
                // is returned.
                !enqueuePendingLocked(entry, callbacks) -> {
                    publishStateLocked()
                    false
                }
                else -> {
                    val verb = if (ready) "Queued ${priority.name}" else "Buffered while starting"
                    recordEventLocked("$verb (${pending.size} waiting)", priority)
                    publishStateLocked()
                    true
                }
            }
            // The key is recorded only once the request was started or queued, and the dedupe
            // window starts from when the request was accepted.
            if (accepted) {
                recordDedupeKeyLocked(dedupeKey, now)
            }
            accepted
        }
        // Callbacks of preempted, dropped or failed entries run here, outside the lock, each
        // receiving false.
        callbacks.forEach { callback -> runCatching { callback?.invoke(false) } }
        return didQueue
    }

    /**
     * Sets the mute flag, then stops the current speech and clears the queue, so later requests
     * without bypassMute are refused.
     */
    fun mute() {
        val callbacks = synchronized(lock) {
            if (isShutdown) {
                return
            }
            isMuted = true
            clearQueueAndStopLocked("Voice muted")
        }
        callbacks.forEach { callback -> runCatching { callback?.invoke(false) } }
    }

    /**
     * Unmuting only clears the flag. Speech discarded by an earlier mute is not restored.
     */
    fun unmute() {
        synchronized(lock) {
            if (isShutdown) {
                return
            }
            isMuted = false
            recordEventLocked("Voice unmuted")
            publishStateLocked()
        }
    }

    /**
     * unmute is called while the lock is already held, which the reentrant monitor allows. When
     * muting, the aborted callbacks run after the lock is released. The return value is the new
     * mute state.
     */
    fun toggleMute(): Boolean {
        val callbacks = mutableListOf<((Boolean) -> Unit)?>()
        val muted = synchronized(lock) {
            if (isMuted) {
                unmute()
            } else if (!isShutdown) {
                isMuted = true
                callbacks += clearQueueAndStopLocked("Voice muted")
            }
            isMuted
        }
        callbacks.forEach { callback -> runCatching { callback?.invoke(false) } }
        return muted
    }

    /**
     * Replays the original text, not the spoken text, so the current pronunciation rules are
     * applied again. allowDuplicate skips the dedupe check, and NAVIGATION priority lets the
     * replay preempt lower-ranked speech.
     */
    fun repeat(bypassMute: Boolean = false): Boolean {
        val lastText = synchronized(lock) {
            lastSpokenUtterance?.originalText ?: run {
                recordEventLocked("Nothing to repeat yet")
                publishStateLocked()
                return false
            }
        }
        return speak(
            text = lastText,
            priority = SpeechPriority.NAVIGATION,
            bypassMute = bypassMute,
            allowDuplicate = true
        )
    }

    /**
     * Clears the queue and stops speech without changing the mute flag. Every pending and active
     * callback receives false.
     */
    fun stop() {
        val callbacks = synchronized(lock) {
            if (isShutdown) {
                return
            }
            clearQueueAndStopLocked("Speech stopped")
        }
        callbacks.forEach { callback -> runCatching { callback?.invoke(false) } }
    }

    /**
     * Collects the callbacks before clearing, stops the backend, gives up navigation audio focus,
     * then logs and publishes. The caller invokes the callbacks after leaving the lock.
     */
    private fun clearQueueAndStopLocked(message: String): List<((Boolean) -> Unit)?> {
        val callbacks = buildList<((Boolean) -> Unit)?> {
            activeItem?.onComplete?.let(::add)
            pending.forEach { add(it.onComplete) }
        }
        backend.stop()
        activeItem = null
        pending.clear()
        backend.abandonNavigationAudioFocus()
        recordEventLocked(message)
        publishStateLocked()
        return callbacks
    }

    /**
     * Does nothing after shutdown. The backend call is made outside the lock, and its result comes
     * back through onVoicePackReportUpdated.
     */
    fun refreshVoicePackCheck() {
        synchronized(lock) {
            if (isShutdown) {
                return
            }
        }
        backend.refreshVoicePackCheck()
    }

    /**
     * Reads the engine under the lock but applies it outside, so a long preview does not block the
     * queue.
     */
    fun previewPronunciation(text: String): PronunciationResult {
        return synchronized(lock) { pronunciationEngine }.applyWithMatches(sanitizeTextForSpeech(text))
    }

    /**
     * Setting isShutdown first makes every later call return early. Callbacks run after the lock
     * is released, and cancelling the scope also stops an unfinished pronunciation load.
     */
    fun shutdown() {
        val callbacks = synchronized(lock) {
            if (isShutdown) {
                return
            }
            isShutdown = true
            val callbacks = buildList<((Boolean) -> Unit)?> {
                activeItem?.onComplete?.let(::add)
                pending.forEach { add(it.onComplete) }
            }
            activeItem = null
            pending.clear()
            backend.shutdown()
            publishStateLocked()
            callbacks
        }
        callbacks.forEach { callback -> runCatching { callback?.invoke(false) } }
        scope?.cancel()
    }

    /**
     * Buffered entries were created with the earlier engine, so their spoken text is rebuilt from
     * the original text using the new one.
     */
    internal fun onPronunciationLoaded(engine: AuPronunciationEngine) {
        val callbacks = mutableListOf<((Boolean) -> Unit)?>()
        synchronized(lock) {
            if (isShutdown) {
                return
            }
            pronunciationEngine = engine
            isPronunciationLoaded = true
            if (pending.isNotEmpty()) {
                for (index in pending.indices) {
                    val entry = pending[index]
                    pending[index] = entry.copy(
                        utterance = entry.utterance.copy(spokenText = engine.apply(entry.utterance.originalText))
                    )
                }
            }
            recordEventLocked("Loaded ${engine.entryCount} pronunciation rules")
            // Dispatch starts only if the backend is already ready and idle. Otherwise the queue
            // waits for onBackendReady or a report update.
            if (isBackendReady && activeItem == null) {
                dispatchNextLocked(callbacks)
            } else {
                publishStateLocked()
            }
        }
        callbacks.forEach { callback -> runCatching { callback?.invoke(false) } }
    }

    /**
     * Removes every pending entry whose priority is marked droppable on preempt and adds its
     * callback to the aborted list. Returns how many were removed, and that count is written into
     * the preemption event.
     */
    private fun dropPendingAdvisoriesLocked(
        abortedCallbacks: MutableList<((Boolean) -> Unit)?> = mutableListOf()
    ): Int {
        var dropped = 0
        val iterator = pending.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.utterance.priority.isDroppableOnPreempt) {
                abortedCallbacks.add(entry.onComplete)
                iterator.remove()
                dropped++
            }
        }
        return dropped
    }

    private fun enqueuePendingLocked(
        entry: QueuedEntry,
        abortedCallbacks: MutableList<((Boolean) -> Unit)?> = mutableListOf()
    ): Boolean {
        // When the list is full, the victim is the oldest entry of the lowest rank. For example,
        // with 8 entries whose lowest rank is 1, a new rank-0 entry is skipped, while a new rank-1
        // or higher entry evicts that oldest rank-1 entry.
        if (pending.size >= MAX_PENDING_QUEUE_SIZE) {
            val lowest = pending.minWithOrNull(
                compareBy<QueuedEntry> { it.utterance.priority.rank }.thenBy { it.sequence }
            )
            if (lowest == null || entry.utterance.priority.rank < lowest.utterance.priority.rank) {
                abortedCallbacks.add(entry.onComplete)
                recordEventLocked("Queue full; skipped ${entry.utterance.priority.name}", entry.utterance.priority)
                return false
            }
            abortedCallbacks.add(lowest.onComplete)
            pending.remove(lowest)
            recordEventLocked("Queue full; dropped ${lowest.utterance.priority.name}", lowest.utterance.priority)
        }
        pending.add(entry)
        // The list is re-sorted after every insert, so its head is always the next item to
        // dispatch.
        pending.sortWith(queueComparator)
        return true
    }

    /**
     * Handles immediate playback. If the backend refuses to start, it falls through to the pending
     * list so a failed start does not stall items waiting behind it.
     */
    private fun dispatchNowLocked(
        entry: QueuedEntry,
        flush: Boolean,
        abortedCallbacks: MutableList<((Boolean) -> Unit)?> = mutableListOf()
    ): Boolean {
        if (isMuted && !entry.bypassMute) {
            abortedCallbacks.add(entry.onComplete)
            return false
        }
        val speaking = tryStartUtteranceLocked(entry, flush)
        if (!speaking) {
            abortedCallbacks.add(entry.onComplete)
            dispatchNextLocked(abortedCallbacks)
            return false
        }
        return true
    }

    /**
     * Pops entries from the head until one starts, skipping muted ones and ones that fail to
     * start, and collects their callbacks. When the list empties, audio focus is given up and the
     * state is published.
     */
    private fun dispatchNextLocked(
        abortedCallbacks: MutableList<((Boolean) -> Unit)?> = mutableListOf()
    ) {
        while (pending.isNotEmpty()) {
            val entry = pending.removeAt(0)
            if (isMuted && !entry.bypassMute) {
                abortedCallbacks.add(entry.onComplete)
                continue
            }
            val started = tryStartUtteranceLocked(entry, flush = false)
            if (!started) {
                abortedCallbacks.add(entry.onComplete)
                continue
            }
            return
        }
        backend.abandonNavigationAudioFocus()
        publishStateLocked()
    }

    /**
     * activeItem is set before the backend call and cleared if speak returns false. A failed start
     * records an event but does not publish, and leaves that to the caller.
     */
    private fun tryStartUtteranceLocked(entry: QueuedEntry, flush: Boolean): Boolean {
        activeItem = entry
        backend.requestNavigationAudioFocus()
        val spoke = backend.speak(
            utteranceId = entry.utterance.id,
            text = entry.utterance.spokenText,
            flush = flush
        )
        return if (spoke) {
            lastSpokenUtterance = entry.utterance
            recordEventLocked("Speaking ${entry.utterance.priority.name}: ${entry.utterance.originalText.snippet()}", entry.utterance.priority)
            publishStateLocked()
            true
        } else {
            activeItem = null
            recordEventLocked("TTS failed to start ${entry.utterance.priority.name}", entry.utterance.priority)
            false
        }
    }

    /**
     * When the log is full, the oldest event at the tail is removed before the new one is added at
     * the front.
     */
    private fun recordEventLocked(message: String, priority: SpeechPriority? = null) {
        if (events.size >= MAX_EVENT_LOG_SIZE) {
            events.removeLast()
        }
        events.addFirst(
            SpeechEvent(
                timestampMs = clock(),
                message = message,
                priority = priority
            )
        )
    }

    /**
     * Builds a fresh snapshot with copied lists, so collectors never see the queue being changed
     * under them.
     */
    private fun publishStateLocked() {
        _state.value = SpeechQueueState(
            isReady = isBackendReady && isPronunciationLoaded,
            isSpeaking = activeItem != null,
            isMuted = isMuted,
            activeUtterance = activeItem?.utterance,
            queuedUtterances = pending.map { it.utterance },
            lastSpokenUtterance = lastSpokenUtterance,
            pronunciationCount = pronunciationEngine.entryCount,
            voicePack = voicePackReport,
            recentEvents = events.toList()
        )
    }

    /**
     * The text is a duplicate if the same key is currently playing or already pending, whatever
     * the time window.
     */
    private fun isDuplicateLocked(dedupeKey: String, priority: SpeechPriority, nowMs: Long): Boolean {
        activeItem?.let { current ->
            val activeKey = current.utterance.priority.name + ":" + normalizeForDedupe(current.utterance.originalText)
            if (activeKey == dedupeKey) {
                return true
            }
        }

        if (pending.any { entry ->
                entry.utterance.priority.name + ":" + normalizeForDedupe(entry.utterance.originalText) == dedupeKey
            }
        ) {
            return true
        }

        val previousAt = recentSpokenAtMs[dedupeKey] ?: return false
        val window = dedupeWindowMs(priority)
        // Example: a NAVIGATION key accepted at 10,000 ms and requested again at 40,000 ms gives
        // 30,000 ms, which lies inside the 45,000 ms window and so counts as a duplicate. A
        // negative gap is outside the range and is allowed.
        return (nowMs - previousAt) in 0 until window
    }

    /**
     * Removing the key before putting it moves it to the end of the insertion order, so the loop
     * below evicts the keys accepted longest ago until only 64 remain.
     */
    private fun recordDedupeKeyLocked(dedupeKey: String, nowMs: Long) {
        recentSpokenAtMs.remove(dedupeKey)
        recentSpokenAtMs[dedupeKey] = nowMs

        while (recentSpokenAtMs.size > MAX_DEDUPE_ENTRIES) {
            val firstKey = recentSpokenAtMs.entries.firstOrNull()?.key ?: break
            recentSpokenAtMs.remove(firstKey)
        }
    }

    /**
     * NAVIGATION repeats after 45 seconds and NORMAL after 4 seconds. Every other priority is held
     * for ten minutes.
     */
    private fun dedupeWindowMs(priority: SpeechPriority): Long {
        return when (priority) {
            SpeechPriority.CRITICAL -> 10 * 60_000L
            SpeechPriority.URGENT -> 10 * 60_000L
            SpeechPriority.NAVIGATION -> 45_000L
            SpeechPriority.NORMAL -> 4_000L
            SpeechPriority.ADVISORY -> 10 * 60_000L
            SpeechPriority.AMBIENT -> 10 * 60_000L
        }
    }

    /**
     * Example: a 50-character string becomes its first 41 characters plus "...", which is 44
     * characters in total.
     */
    private fun String.snippet(): String {
        return if (length <= 44) this else take(41) + "..."
    }

    companion object {
        const val TARGET_VOICE_NAME = "en-au-x-aub-local"
        const val GOOGLE_TTS_PACKAGE = "com.google.android.tts"
        const val DEFAULT_SPEECH_RATE = 0.96f
        const val DEFAULT_SPEECH_PITCH = 0.95f
        /**
         * Builds the en-AU locale with Locale.Builder.
         */
        val AU_LOCALE: Locale = Locale.Builder().setLanguage("en").setRegion("AU").build()
        /**
         * Uses the platform TextToSpeech.Engine action that asks the speech engine to install
         * voice data.
         */
        fun createInstallVoiceDataIntent(): Intent = Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)
        fun createTtsSettingsIntent(): Intent = Intent("com.android.settings.TTS_SETTINGS")
        private fun initialCheckingReport(): VoicePackReport {
            return VoicePackReport(
                status = VoicePackStatus.CHECKING,
                activeEnginePackage = null,
                isUsingGoogleTts = false,
                activeVoiceName = null,
                isActiveVoiceOffline = false,
                isTargetVoiceInstalled = false,
                installedLocalAuVoices = emptyList(),
                uninstalledLocalAuVoices = emptyList(),
                summaryMessage = "Checking offline Australian voice pack...",
                activeLocaleTag = null,
            )
        }

        /**
         * Blank input becomes "", which speak treats as nothing to say. Otherwise, markup tags
         * matched by CONTROL_TAG_REGEX become spaces, runs of whitespace collapse to one space,
         * and the ends are trimmed.
         */
        fun sanitizeTextForSpeech(rawText: String): String {
            if (rawText.isBlank()) {
                return ""
            }
            return rawText
                .replace(CONTROL_TAG_REGEX, " ")
                .replace(WHITESPACE_REGEX, " ")
                .trim()
        }

        /**
         * Lowercases with Locale.ROOT so the result does not depend on the device locale, replaces
         * each number-and-distance-unit phrase with "#", collapses whitespace, and strips trailing
         * sentence punctuation.
         */
        fun normalizeForDedupe(text: String): String {
            return DISTANCE_PHRASE_REGEX.replace(text.lowercase(Locale.ROOT), "#")
                .replace(WHITESPACE_REGEX, " ")
                .trim()
                .trimEnd('.', '!', '?')
        }

        private const val MAX_DEDUPE_ENTRIES = 64
        private const val MAX_EVENT_LOG_SIZE = 20
        /**
         * Bounds the pending list, which enqueuePendingLocked enforces by skipping or evicting the
         * lowest-priority entry.
         */
        private const val MAX_PENDING_QUEUE_SIZE = 8
        private val CONTROL_TAG_REGEX = Regex(
            pattern = "<start_of_turn>(?:model|user|developer|system)?\\b|" +
                "</?(?:escape|start_function_call|end_function_call|start_function_declaration|" +
                "end_function_declaration|start_of_turn|end_of_turn|bos|eos)\\b[^>]*>",
            option = RegexOption.IGNORE_CASE
        )
        private val WHITESPACE_REGEX = Regex("\\s+")
        /**
         * Matches a whole or decimal number with an optional space and a metric unit, such as "1.5
         * km" or "200 metres". The word boundaries stop "m" from matching inside longer words.
         */
        private val DISTANCE_PHRASE_REGEX = Regex(
            pattern = "\\b\\d+(?:\\.\\d+)?\\s*(?:kilometres?|kilometers?|km|metres?|meters?|m)\\b",
            option = RegexOption.IGNORE_CASE
        )
    }
}

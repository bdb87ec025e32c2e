/*
 * Tracks which single audio-focus role holds focus and passes requests and loss events through a
 * pluggable backend. Both acquire methods refuse while a ringtone or call mode is active.
 * Otherwise they release any held focus under the lock, store the new loss callback and request
 * focus with handleFocusChange as the listener. A qualifying loss clears the role and callback,
 * abandons backend focus, then runs the saved callback outside the lock. Backend exceptions are
 * swallowed and count as denial or no-op.
 */
package studio.calvaro.hitchnav.core.audio

import android.content.Context
import android.media.AudioManager

/**
 * Audio focus state machine. Only one [CabFocusRole] owns focus at a time; state is guarded by
 * [lock] and loss callbacks are invoked outside of it.
 */
class CabAudioFocusCoordinator(private val backend: CabAudioFocusBackend) {
    constructor(context: Context) : this(AndroidCabAudioFocusBackend(context.applicationContext))

    private val lock = Any()
    private var activeRole = CabFocusRole.NONE
    private var activeLossCallback: (() -> Unit)? = null
    /**
     * Read only on AUDIOFOCUS_LOSS_TRANSIENT, and TTS always sets it true, so only an ASR holder
     * can ride out a transient loss.
     */
    private var activeAbortOnTransientLoss = true

    val currentRole: CabFocusRole
        get() = synchronized(lock) { activeRole }

    fun isPhoneCallActive(): Boolean {
        // A throwing backend reads as MODE_NORMAL, so it never blocks acquisition.
        val mode = runCatching { backend.currentAudioMode() }.getOrDefault(AudioManager.MODE_NORMAL)
        return mode == AudioManager.MODE_RINGTONE ||
            mode == AudioManager.MODE_IN_CALL ||
            mode == AudioManager.MODE_IN_COMMUNICATION
    }

    fun acquireForAsr(
        abortOnTransientLoss: Boolean = true,
        onFocusLost: () -> Unit = {}
    ): Boolean {
        if (isPhoneCallActive()) {
            abandonFocus()
            return false
        }
        return synchronized(lock) {
            // The previous holder's callback is overwritten without being invoked, so switching
            // roles reports no loss to the old owner.
            if (activeRole != CabFocusRole.NONE) runCatching { backend.abandonFocus() }
            activeRole = CabFocusRole.NONE
            activeLossCallback = onFocusLost
            activeAbortOnTransientLoss = abortOnTransientLoss
            val granted = runCatching { backend.requestExclusiveAsrFocus(::handleFocusChange) }.getOrDefault(false)
            // On denial the callback is cleared and the role stays NONE, so a later focus event
            // runs nothing.
            if (granted) activeRole = CabFocusRole.STAGE2_ASR_EXCLUSIVE else activeLossCallback = null
            granted
        }
    }

    fun acquireForTts(onFocusLost: () -> Unit = {}): Boolean {
        if (isPhoneCallActive()) {
            abandonFocus()
            return false
        }
        return synchronized(lock) {
            if (activeRole != CabFocusRole.NONE) runCatching { backend.abandonFocus() }
            activeRole = CabFocusRole.NONE
            activeLossCallback = onFocusLost
            activeAbortOnTransientLoss = true
            val granted = runCatching { backend.requestTtsDuckFocus(::handleFocusChange) }.getOrDefault(false)
            if (granted) activeRole = CabFocusRole.TTS_DUCK else activeLossCallback = null
            granted
        }
    }

    fun abandonFocus() {
        synchronized(lock) {
            if (activeRole != CabFocusRole.NONE) runCatching { backend.abandonFocus() }
            activeRole = CabFocusRole.NONE
            activeLossCallback = null
        }
    }

    internal fun handleFocusChange(focusChange: Int) {
        val lost = focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
        if (!lost) return
        val callback = synchronized(lock) {
            // With abortOnTransientLoss=false, a transient loss is ignored unless a call has since
            // started.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT &&
                !activeAbortOnTransientLoss &&
                !isPhoneCallActive()
            ) return@synchronized null
            activeLossCallback.also {
                activeRole = CabFocusRole.NONE
                activeLossCallback = null
                runCatching { backend.abandonFocus() }
            }
        }
        // Runs after the lock is released, so the callback may re-acquire or abandon focus without
        // holding it.
        callback?.invoke()
    }
}

/*
 * Listens for cellular service-state changes while monitoring is on, passes each raw state through
 * a debouncer, and reports settled transitions through onEvent. It also feeds raw states and drive
 * location fixes to a drive coverage logger, whose accepted observations are written to
 * CoverageTruthStore. setMonitoringActive controls the whole cycle: enabling calls ensureStarted,
 * which registers a TelephonyCallback on API 31+ or a PhoneStateListener below that; disabling
 * calls stop. The debouncer and the logger are each guarded by synchronizing on themselves, and
 * lock guards registration state and the pending poll job. When an observation leaves a transition
 * pending, a coroutine in scope polls the debouncer again just after the debounce window.
 */
package studio.calvaro.hitchnav.core.guardian

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import studio.calvaro.hitchnav.core.data.MobileCarrier
import studio.calvaro.hitchnav.tools.coverage.CoverageTruthStore

/**
 * Wraps PhoneStateListener (below API 31) / TelephonyCallback (API 31+)
 * with the single-transition debouncer. Only listens when the device has
 * an active SIM (silently disabled otherwise); the caller's alerts flag is
 * handed to the debouncer with every observation.
 *
 * Debounced events are fed back via the [onEvent] callback. Stops cleanly
 * when monitoring is disabled.
 */
class MobileSignalMonitor(
    context: Context,
    private val scope: CoroutineScope,
    private val debounceMs: Long = 20_000L,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val onEvent: (MobileSignalEvent) -> Unit,
) {
    // The application context is kept so that a caller's Activity context is not retained by a
    // long-lived monitor.
    private val appContext = context.applicationContext
    private val debouncer = MobileSignalDebouncer(debounceMs)
    /** Passive Drive-mode coverage logging, written via [CoverageTruthStore]. */
    private val driveLogger = DriveCoverageLogger()

    // Typed as Any so the field's type does not name TelephonyCallback, which exists only from API
    // 31; unregister casts it back.
    private var modernCallback: Any? = null
    private var legacyListener: PhoneStateListener? = null
    // Written only while holding lock; volatile so reads outside the lock see the latest value.
    @Volatile private var isRegistered = false
    // At most one pending poll: every path cancels the previous job before replacing or clearing
    // it.
    private var debounceJob: Job? = null

    private val lock = Any()

    // Cached enable flags controlled by the caller. Read on emit
    // so toggling the user preference takes effect immediately
    // without re-registering the telephony callback.
    @Volatile private var monitoringEnabled: Boolean = false
    // Passed to the debouncer with every observation and every delayed poll, so a change applies
    // to the next decision.
    @Volatile private var alertsEnabled: Boolean = false

    // The flags are set before starting, so the first callback already sees them. Alerts default
    // to following the monitoring flag.
    fun setMonitoringActive(active: Boolean, spokenAlertsEnabled: Boolean = active) {
        monitoringEnabled = active
        alertsEnabled = spokenAlertsEnabled
        if (active) ensureStarted() else stop()
    }

    /**
     * Records a local coverage observation for a drive fix when sharing is
     * enabled, a SIM is active and the drive logger accepts the fix.
     */
    fun observeDriveLocation(
        lat: Double,
        lon: Double,
        speedKmh: Double,
        accuracyMeters: Double,
        extAntenna: Boolean,
        sharingEnabled: Boolean,
        carrier: MobileCarrier?,
    ) {
        // No location is logged without sharing enabled or a ready SIM.
        if (!sharingEnabled || !hasActiveSim()) return
        // shouldLogObservation returns null to reject a fix, which ends the call through the elvis
        // return.
        val observation =
            synchronized(driveLogger) {
                driveLogger.shouldLogObservation(
                    true,
                    carrier,
                    extAntenna,
                    lat,
                    lon,
                    speedKmh,
                    accuracyMeters,
                    nowProvider(),
                )
            } ?: return
        // An accepted observation with a null carrier is not recorded, although the logger has
        // already processed it.
        carrier?.let { mobileCarrier ->
            CoverageTruthStore.recordLocalObservation(
                appContext,
                mobileCarrier,
                extAntenna,
                lat,
                lon,
                observation,
            )
        }
    }

    /** Stop everything. Safe to call multiple times. */
    fun stop() {
        // Teardown order: clear the flags, cancel any pending poll, unregister, then reset the
        // debouncer and logger so a later start begins with no pending transition.
        monitoringEnabled = false
        alertsEnabled = false
        synchronized(lock) {
            debounceJob?.cancel()
            debounceJob = null
        }
        unregister()
        synchronized(debouncer) { debouncer.reset() }
        synchronized(driveLogger) { driveLogger.reset() }
    }

    // Returns false if there is no telephony feature, no TelephonyManager, phone type NONE, a SIM
    // not in READY state, or any exception. It is rechecked on every callback and poll, so losing
    // the SIM affects later decisions.
    private fun hasActiveSim(): Boolean {
        return try {
            val pm = appContext.packageManager
            if (pm == null || !pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) return false
            val tm = appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                ?: return false
            tm.phoneType != TelephonyManager.PHONE_TYPE_NONE &&
                tm.simState == TelephonyManager.SIM_STATE_READY
        } catch (_: Throwable) {
            false
        }
    }

    // Any one of the three permissions is enough; any failure counts as not granted.
    private fun hasServiceStatePermission(): Boolean {
        return try {
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.ACCESS_FINE_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    appContext,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    appContext,
                    Manifest.permission.READ_PHONE_STATE,
                ) == PackageManager.PERMISSION_GRANTED
        } catch (_: Throwable) {
            false
        }
    }

    // Returns silently when already registered, when no SIM is ready, or when permission is
    // missing. Nothing retries later, so a further setMonitoringActive(true) is needed to try
    // again.
    private fun ensureStarted() {
        synchronized(lock) {
            if (isRegistered) return
            if (!hasActiveSim()) return
            if (!hasServiceStatePermission()) return
            val tm = appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                ?: return
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    registerModernCallback(tm)
                } else {
                    @Suppress("DEPRECATION")
                    registerLegacyListener(tm)
                }
                // Set only after registration returns normally; any exception leaves the monitor
                // unregistered.
                isRegistered = true
            } catch (_: SecurityException) {
                isRegistered = false
            } catch (_: Throwable) {
                isRegistered = false
            }
        }
    }

    @Suppress("NewApi")
    private fun registerModernCallback(tm: TelephonyManager) {
        val cb = object : TelephonyCallback(), TelephonyCallback.ServiceStateListener {
            override fun onServiceStateChanged(serviceState: ServiceState) {
                handleServiceStateCode(serviceState.state)
            }
        }
        modernCallback = cb
        // Callbacks are delivered on the main thread through the main executor.
        tm.registerTelephonyCallback(appContext.mainExecutor, cb)
    }

    @Suppress("DEPRECATION")
    private fun registerLegacyListener(tm: TelephonyManager) {
        val listener = object : PhoneStateListener() {
            @Deprecated("Deprecated in Java")
            override fun onServiceStateChanged(serviceState: ServiceState?) {
                // Null service states are ignored.
                if (serviceState != null) handleServiceStateCode(serviceState.state)
            }
        }
        legacyListener = listener
        tm.listen(listener, PhoneStateListener.LISTEN_SERVICE_STATE)
    }

    private fun unregister() {
        synchronized(lock) {
            // Does nothing when not registered. Unregistration errors are swallowed, and the
            // references are cleared either way.
            if (!isRegistered) return
            val tm = appContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            if (tm != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    @Suppress("NewApi")
                    (modernCallback as? TelephonyCallback)?.let { runCatching { tm.unregisterTelephonyCallback(it) } }
                } else {
                    @Suppress("DEPRECATION")
                    legacyListener?.let { runCatching { tm.listen(it, PhoneStateListener.LISTEN_NONE) } }
                }
            }
            modernCallback = null
            legacyListener = null
            isRegistered = false
        }
    }

    private fun handleServiceStateCode(code: Int) {
        // Codes the debouncer does not map are dropped before the logger, the debouncer or the
        // poll job is touched.
        val state = MobileSignalDebouncer.mapServiceStateCode(code) ?: return
        val now = nowProvider()
        // The SIM is checked once, so the logger and the debouncer judge this observation with the
        // same value.
        val activeSim = hasActiveSim()
        synchronized(driveLogger) {
            // The logger receives raw, undebounced states, and only while a SIM is active.
            if (activeSim) driveLogger.onRawSignalState(state, now)
        }
        val ready: MobileSignalEvent?
        val needsScheduledPoll: Boolean
        synchronized(debouncer) {
            ready = debouncer.onServiceStateObserved(state, now, alertsEnabled, activeSim)
            // A poll is needed only when nothing was emitted yet a transition is still pending.
            needsScheduledPoll = ready == null && debouncer.hasPendingTransition()
        }
        // An emitted event makes any scheduled poll redundant. onEvent runs after the locks are
        // released.
        if (ready != null) {
            synchronized(lock) {
                debounceJob?.cancel()
                debounceJob = null
            }
            onEvent(ready)
            return
        }
        if (needsScheduledPoll) {
            synchronized(lock) {
                debounceJob?.cancel()
                // Each new pending observation restarts the timer. With debounceMs = 20000, the
                // poll runs 20050 ms after the latest observation; the extra 50 ms ensures the
                // window has fully elapsed when poll reads nowProvider. The poll uses the alerts
                // flag and SIM status current at that moment.
                debounceJob = scope.launch {
                    delay(debounceMs + 50L)
                    val event = synchronized(debouncer) {
                        debouncer.poll(nowProvider(), alertsEnabled, hasActiveSim())
                    }
                    if (event != null) onEvent(event)
                }
            }
        } else {
            // With no pending transition, any scheduled poll is dropped.
            synchronized(lock) {
                debounceJob?.cancel()
                debounceJob = null
            }
        }
    }
}

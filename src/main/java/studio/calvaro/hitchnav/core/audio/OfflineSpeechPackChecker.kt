/*
 * Decides whether voice navigation can both listen and speak without signal, and turns that into a
 * summary sentence plus a three-step setup checklist. check probes the Android speech recognizer
 * and passes the result, with an existing VoicePackReport, to evaluate. evaluate holds all the
 * decision logic, touches no Android API and keeps no state between calls.
 */
package studio.calvaro.hitchnav.core.audio

import android.content.Context
import android.os.Build
import android.speech.SpeechRecognizer
import studio.calvaro.hitchnav.core.voice.VoicePackReport
import studio.calvaro.hitchnav.core.voice.VoicePackStatus

/**
 * Evaluates offline speech readiness for Australian outback travel.
 *
 * - STT: Uses the on-device speech recognition check, or the system one before Android 12.
 * - TTS: Uses the voice pack report to see whether an English (Australia) voice is ready offline.
 *
 * Includes actionable recovery steps if Voice II is not yet installed.
 */
object OfflineSpeechPackChecker {

    /**
     * Verifies both TTS and STT readiness.
     * A failing recognition check counts as listening being unavailable.
     */
    fun check(context: Context, ttsReport: VoicePackReport): OfflineSpeechReadinessReport {
        // Any exception from the recognizer probe becomes false, so a failing check reports
        // listening as unavailable instead of propagating. The application context is passed
        // rather than the caller's.
        val isSttAvailable = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                SpeechRecognizer.isOnDeviceRecognitionAvailable(context.applicationContext)
            } else {
                SpeechRecognizer.isRecognitionAvailable(context.applicationContext)
            }
        }.getOrDefault(false)

        // Delegating keeps check a thin adapter, so the same readiness rules can be exercised with
        // a plain Boolean.
        return evaluate(isSttAvailable, ttsReport)
    }

    /** Pure readiness logic, independent of the Android context. */
    fun evaluate(
        isSttAvailable: Boolean,
        ttsReport: VoicePackReport
    ): OfflineSpeechReadinessReport {
        // Can Hitch speak fully offline?
        val isTtsOfflineAuReady =
            ttsReport.status == VoicePackStatus.VOICE_II_READY ||
                ttsReport.status == VoicePackStatus.LOCAL_AU_FALLBACK ||
                (ttsReport.isActiveVoiceOffline && ttsReport.installedLocalAuVoices.isNotEmpty())

        // This is separate from speaking readiness: a local Australian fallback voice can make
        // speech ready while this stays false. The flag only changes which ready-state summary is
        // chosen.
        val isTargetVoiceIiInstalled =
            ttsReport.status == VoicePackStatus.VOICE_II_READY ||
                ttsReport.isTargetVoiceInstalled

        // Both halves are required, so an offline Australian voice without recognition never
        // reaches the ready summary.
        val isFullyOfflineReady = isSttAvailable && isTtsOfflineAuReady

        // Steps always come in this order. The Wi-Fi step has no condition of its own and counts
        // as done only once both listening and speaking are ready.
        val checklist =
            listOf(
                OfflineSetupStep(
                    title = "Connect to Wi-Fi while parked",
                    instruction =
                    "Voice packs are large downloads. Download them once on Wi-Fi before leaving mobile coverage.",
                    isComplete = isFullyOfflineReady
                ),
                OfflineSetupStep(
                    title = "Install offline Australian listening (Speech-to-Text)",
                    instruction =
                    "Open Android Settings > System > Languages & input > On-device speech recognition > Add English (Australia).",
                    isComplete = isSttAvailable
                ),
                OfflineSetupStep(
                    title = "Install Hitch's Australian voice (Text-to-Speech)",
                    instruction =
                    "Open Android Settings > Accessibility > Text-to-speech output > Speech Recognition & Synthesis from Google > " +
                        "Install voice data > English (Australia) Voice II.",
                    isComplete = isTtsOfflineAuReady
                )
            )

        val summary =
            when {
                // Full readiness is tested first, so the later branches only see cases where at
                // least one half is missing.
                isFullyOfflineReady -> {
                    if (isTargetVoiceIiInstalled) {
                        "Offline Australian voice and listening are ready for the outback."
                    } else {
                        "Offline Australian voice is ready (using a local Australian fallback voice)."
                    }
                }

                // With isSttAvailable=false, isTtsOfflineAuReady=true picks the listening-only
                // message and false picks the combined download message. The else branch is left
                // with listening available but no offline voice.
                !isSttAvailable -> {
                    if (!isTtsOfflineAuReady) {
                        "Download the offline English (Australia) listening and voice packs on Wi-Fi while " +
                            "parked so Hitch works without signal."
                    } else {
                        "Offline speech listening is unavailable. Enable Google Speech Services and " +
                            "download English (Australia) on Wi-Fi while parked."
                    }
                }

                else -> {
                    "Offline Australian voice pack is missing. Download English (Australia) " +
                        "in Text-to-speech settings on Wi-Fi while parked."
                }
            }

        return OfflineSpeechReadinessReport(
            isSttAvailable = isSttAvailable,
            isTtsOfflineAuReady = isTtsOfflineAuReady,
            isTargetVoiceIiInstalled = isTargetVoiceIiInstalled,
            isFullyOfflineReady = isFullyOfflineReady,
            plainSummary = summary,
            parkedWifiChecklist = checklist
        )
    }
}

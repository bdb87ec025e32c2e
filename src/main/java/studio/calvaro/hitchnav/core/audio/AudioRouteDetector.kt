/*
 * Works out which microphone route is active and turns it into the silence and speech-length
 * timings for a listening turn. detectCurrentRoute reads a snapshot from AudioManager and passes
 * it to resolveRouteFromSnapshot. silenceProfileFor passes the route to silenceProfileForRoute,
 * which picks a constant set. Both companion functions take only plain values, so they run without
 * an AudioManager or device. Nothing here changes routing or focus.
 */
package studio.calvaro.hitchnav.core.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/**
 * 現場音訊路由偵測器與自適應靜音 profile。
 *
 * 這個類別只負責「路由偵測」與「自適應靜音時長回傳」，
 * 不會切換音訊路由、AudioFocus 或 mode，也不會開啟麥克風。
 *
 * 資料面快照：
 *   - Android 12+：`AudioManager.getCommunicationDevice()` 回傳目前通訊裝置，
 *     以 `AudioDeviceInfo.getType()` 區分路由。
 *   - 另外讀取 `AudioManager.getDevices(GET_DEVICES_INPUTS).type` 與 `isBluetoothScoOn`，
 *     在沒有通訊裝置資訊時用來推斷路由。
 *
 * 設計取捨：
 *   - `Build.VERSION.SDK_INT` 透過 `sdkIntProvider` 注入。
 *   - `detectCurrentRoute()` 中所有 AudioManager 呼叫都包在 `runCatching` 中，
 *     失敗時改用預設值。
 */
class AudioRouteDetector(
    private val context: Context? = null,
    private val sdkIntProvider: () -> Int = { Build.VERSION.SDK_INT },
) {

    /** 懶載入的 AudioManager；取得失敗時為 null。 */
    private val audioManager: AudioManager? by lazy {
        // Lazy caches the result, so a null from a missing context or a failed lookup is kept for
        // the life of the instance and never retried.
        runCatching {
            context?.applicationContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        }.getOrNull()
    }

    /**
     * 偵測現場音訊路由。
     *
     * 可能回傳：
     *  - [CabAudioRoute.USB_AUDIO]：USB 麥克風
     *  - [CabAudioRoute.WIRED_HEADSET]：有線耳機線控麥克風
     *  - [CabAudioRoute.BLUETOOTH_SCO]：藍牙 SCO 雙向耳機
     *  - [CabAudioRoute.PHONE_MIC]：手機內建麥克風
     *
     * 失敗處理：
     *  - `audioManager` 為 null → 回傳 [CabAudioRoute.PHONE_MIC]
     *  - 任何 AudioManager 呼叫拋出例外 → 該項改用預設值（null／空清單／false）
     */
    fun detectCurrentRoute(): CabAudioRoute {
        val manager = audioManager ?: return CabAudioRoute.PHONE_MIC
        // The SDK level is read on every call rather than once, so an injected provider can change
        // between calls.
        val sdkInt = sdkIntProvider()

        // The communicationDevice property exists only from Android 12 (API 31), so older levels
        // pass null and rely on input devices and the SCO flag.
        return if (sdkInt >= Build.VERSION_CODES.S) {
            // Android 12+：走 communicationDevice API（失敗時回傳 null）
            val commDeviceType = runCatching { manager.communicationDevice?.type }.getOrNull()
            val inputDeviceTypes: List<Int> = runCatching {
                manager.getDevices(AudioManager.GET_DEVICES_INPUTS).map { it.type }
            }.getOrDefault(emptyList())
            val scoOn: Boolean = runCatching { manager.isBluetoothScoOn }.getOrDefault(false)
            resolveRouteFromSnapshot(
                sdkInt = sdkInt,
                communicationDeviceType = commDeviceType,
                inputDeviceTypes = inputDeviceTypes,
                isBluetoothScoOnLegacy = scoOn,
            )
        } else {
            val inputDeviceTypes: List<Int> = runCatching {
                manager.getDevices(AudioManager.GET_DEVICES_INPUTS).map { it.type }
            }.getOrDefault(emptyList())
            val scoOn: Boolean = runCatching { manager.isBluetoothScoOn }.getOrDefault(false)
            resolveRouteFromSnapshot(
                sdkInt = sdkInt,
                communicationDeviceType = null,
                inputDeviceTypes = inputDeviceTypes,
                isBluetoothScoOnLegacy = scoOn,
            )
        }
    }

    /**
     * 取得當前路由的自適應靜音 profile。
     * @param isConfirmationTurn true 表示目前是「確認說話」回合（短句確認），false 表示初始開口。
     * @param route 預設自動偵測目前路由。
     */
    @Suppress("unused")
    fun silenceProfileFor(
        isConfirmationTurn: Boolean,
        route: CabAudioRoute = detectCurrentRoute(),
    ): AdaptiveSilenceProfile = silenceProfileForRoute(route, isConfirmationTurn)

    // The thresholds and pure functions live in the companion, so tests and callers can use them
    // without an instance or Context.
    companion object {
        // === 自適應靜音閾值（ms） ===

        /** 手機內建麥克風 — 初始開口。 */
        const val PHONE_OPEN_MIN_MS = 3_000L
        // In each set, possibly-complete silence is shorter than complete silence, e.g. 2,500 then
        // 3,000 for an opening turn on the phone mic.
        const val PHONE_OPEN_POSSIBLY_COMPLETE_MS = 2_500L
        const val PHONE_OPEN_COMPLETE_MS = 3_000L

        /** 手機內建麥克風 — 確認回合。短句確認，靜音容忍度較短。 */
        const val PHONE_CONFIRM_MIN_MS = 400L
        const val PHONE_CONFIRM_POSSIBLY_COMPLETE_MS = 700L
        const val PHONE_CONFIRM_COMPLETE_MS = 900L

        /** 藍牙 SCO — 初始開口。 */
        const val BT_SCO_OPEN_MIN_MS = 3_000L
        const val BT_SCO_OPEN_POSSIBLY_COMPLETE_MS = 2_800L
        const val BT_SCO_OPEN_COMPLETE_MS = 3_300L

        /** 藍牙 SCO — 確認回合。即使已是確認也比手機內建容忍更多靜音。 */
        const val BT_SCO_CONFIRM_MIN_MS = 800L
        // Bluetooth confirmation values are double or more the phone ones (400 vs 800 minimum, 700
        // vs 1,200, 900 vs 1,500).
        const val BT_SCO_CONFIRM_POSSIBLY_COMPLETE_MS = 1_200L
        const val BT_SCO_CONFIRM_COMPLETE_MS = 1_500L

        /** 路由建立後的等待延遲（ms）。 */
        const val PHONE_SETTLE_DELAY_MS = 120L
        // Each route uses one settle delay for both opening and confirmation turns.
        const val BT_SCO_SETTLE_DELAY_MS = 250L

        /**
         * 把系統資料面快照轉成單一列舉值的純函式。
         */
        fun resolveRouteFromSnapshot(
            sdkInt: Int,
            communicationDeviceType: Int?,
            inputDeviceTypes: List<Int>,
            isBluetoothScoOnLegacy: Boolean,
        ): CabAudioRoute {
            // The communication device is trusted only on Android 12+ and when present; e.g. at
            // SDK 31 a TYPE_BLE_HEADSET maps to BLUETOOTH_SCO. An unlisted type such as TYPE_HDMI
            // falls back to the SCO flag or the phone mic.
            if (sdkInt >= Build.VERSION_CODES.S && communicationDeviceType != null) {
                return when (communicationDeviceType) {
                    AudioDeviceInfo.TYPE_USB_DEVICE,
                    AudioDeviceInfo.TYPE_USB_HEADSET -> CabAudioRoute.USB_AUDIO
                    AudioDeviceInfo.TYPE_WIRED_HEADSET -> CabAudioRoute.WIRED_HEADSET
                    // BLE headsets share BLUETOOTH_SCO, so they receive the Bluetooth timing
                    // profile.
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                    AudioDeviceInfo.TYPE_BLE_HEADSET -> CabAudioRoute.BLUETOOTH_SCO
                    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
                    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
                    AudioDeviceInfo.TYPE_BUILTIN_MIC -> CabAudioRoute.PHONE_MIC
                    else -> if (isBluetoothScoOnLegacy) CabAudioRoute.BLUETOOTH_SCO else CabAudioRoute.PHONE_MIC
                }
            }
            // 沒有通訊裝置資訊：用 isBluetoothScoOn 與 inputDeviceTypes 推斷
            if (isBluetoothScoOnLegacy) {
                // The SCO flag outranks the input list: with SCO on and a wired headset plugged
                // in, the result is still BLUETOOTH_SCO.
                return CabAudioRoute.BLUETOOTH_SCO
            }
            return when {
                // The order decides ties: a list holding both a wired headset and a USB device
                // gives WIRED_HEADSET. An empty list, or one holding only built-in mics, gives
                // PHONE_MIC.
                inputDeviceTypes.contains(AudioDeviceInfo.TYPE_WIRED_HEADSET) -> CabAudioRoute.WIRED_HEADSET
                inputDeviceTypes.contains(AudioDeviceInfo.TYPE_USB_HEADSET) ||
                    inputDeviceTypes.contains(AudioDeviceInfo.TYPE_USB_DEVICE) -> CabAudioRoute.USB_AUDIO
                else -> CabAudioRoute.PHONE_MIC
            }
        }

        /**
         * 單一 route → 自適應靜音 profile 對照表（純函式）。
         */
        fun silenceProfileForRoute(
            route: CabAudioRoute,
            isConfirmationTurn: Boolean,
        ): AdaptiveSilenceProfile {
            // Only BLUETOOTH_SCO gets the Bluetooth values; USB and wired routes use the phone-mic
            // thresholds and settle delay.
            val isBtSco = route == CabAudioRoute.BLUETOOTH_SCO
            return when {
                // E.g. a confirmation turn on Bluetooth gives 800 minimum, 1,200 possibly
                // complete, 1,500 complete and 250 settle.
                isConfirmationTurn && isBtSco -> AdaptiveSilenceProfile(
                    route = route,
                    isConfirmationTurn = true,
                    minSpeechLengthMs = BT_SCO_CONFIRM_MIN_MS,
                    possiblyCompleteSilenceMs = BT_SCO_CONFIRM_POSSIBLY_COMPLETE_MS,
                    completeSilenceMs = BT_SCO_CONFIRM_COMPLETE_MS,
                    settleDelayMs = BT_SCO_SETTLE_DELAY_MS,
                )
                isConfirmationTurn && !isBtSco -> AdaptiveSilenceProfile(
                    route = route,
                    isConfirmationTurn = true,
                    minSpeechLengthMs = PHONE_CONFIRM_MIN_MS,
                    possiblyCompleteSilenceMs = PHONE_CONFIRM_POSSIBLY_COMPLETE_MS,
                    completeSilenceMs = PHONE_CONFIRM_COMPLETE_MS,
                    settleDelayMs = PHONE_SETTLE_DELAY_MS,
                )
                // The else branch below covers opening turns on every route except BLUETOOTH_SCO.
                // For example, USB gives 3,000 / 2,500 / 3,000 with a 120 settle delay.
                !isConfirmationTurn && isBtSco -> AdaptiveSilenceProfile(
                    route = route,
                    isConfirmationTurn = false,
                    minSpeechLengthMs = BT_SCO_OPEN_MIN_MS,
                    possiblyCompleteSilenceMs = BT_SCO_OPEN_POSSIBLY_COMPLETE_MS,
                    completeSilenceMs = BT_SCO_OPEN_COMPLETE_MS,
                    settleDelayMs = BT_SCO_SETTLE_DELAY_MS,
                )
                else -> AdaptiveSilenceProfile( // 初始開口、手機／USB／有線
                    route = route,
                    isConfirmationTurn = false,
                    minSpeechLengthMs = PHONE_OPEN_MIN_MS,
                    possiblyCompleteSilenceMs = PHONE_OPEN_POSSIBLY_COMPLETE_MS,
                    completeSilenceMs = PHONE_OPEN_COMPLETE_MS,
                    settleDelayMs = PHONE_SETTLE_DELAY_MS,
                )
            }
        }
    }
}

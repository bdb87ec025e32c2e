/*
 * Immutable snapshot of the guardian feature's settings, timers and profile. Its defaults give an
 * unconfigured, OFF state with a daily anchor of 20:00. Timestamps are UTC epoch milliseconds, and
 * copy() is the way to derive updated states.
 */
package studio.calvaro.hitchnav.core.guardian

data class GuardianState(
    val toggles: GuardianModuleToggles = GuardianModuleToggles(),
    val status: GuardianStatus = GuardianStatus.OFF,
    val mode: GuardianMode = GuardianMode.DAILY_ANCHORED,
    val anchorHour: Int = 20,
    val anchorMinute: Int = 0,
    val lastCheckInUtcMs: Long = 0L,
    val deadlineUtcMs: Long = 0L,
    val graceExpiresUtcMs: Long = 0L,
    val expectedReturnNote: String = "",
    val safeZoneAutoSnoozeEnabled: Boolean = true,
    val homeBase: SafeZonePoint? = null,
    val temporarySafeZone: SafeZonePoint? = null,
    val lastBlackspotPromptMs: Long = 0L,
    val pendingSyncCount: Int = 0,
    val lastTrigger: String = "MANUAL",
    val contactVerified: Boolean = false,
    val verificationPending: Boolean = false,
    val expectedBlackspotArmed: Boolean = false,
    val iceProfile: IceMedicalProfile = IceMedicalProfile()
) {
    /**
     * Both conditions must hold: an ACTIVE status with the trip toggle false still reports off,
     * and so does the toggle on with status OFF.
     */
    val isGuardianOn: Boolean get() = toggles.tripGuardianEnabled && status != GuardianStatus.OFF
}

/*
 * Immutable snapshot of cockpit readouts in which every default stands for "nothing known yet": no
 * satellite count, a SEARCHING fix, placeholder time and rig text, and all capability and activity
 * flags off.
 */
package studio.calvaro.hitchnav.ui

import studio.calvaro.hitchnav.core.guardian.GuardianStatus
import studio.calvaro.hitchnav.core.location.GpsFixStatus
import studio.calvaro.hitchnav.core.voice.WakeWordStatus

/**
 * gpsSatellites is nullable, so an unknown count stays distinct from zero satellites. The label
 * and the hasActiveRig flag are separate fields, so the label alone does not say whether a rig is
 * active.
 */
data class CockpitTelemetryState(
    val gpsSatellites: Int? = null,
    val gpsStatus: GpsFixStatus = GpsFixStatus.SEARCHING,
    val uhfChannel: Int = 24,
    val localTimeText: String = "--:--",
    val isOnline: Boolean = false,
    val activeRigLabel: String = "NO RIG",
    val hasActiveRig: Boolean = false,
    val guardianEnabled: Boolean = false,
    val guardianStatus: GuardianStatus = GuardianStatus.OFF,
    val hasUhfRadio: Boolean = false,
    val isOnAirUhf: Boolean = false,
    val wakeWordStatus: WakeWordStatus = WakeWordStatus.DISABLED,
    val hasMicPermission: Boolean = false,
    val isRecordingTrip: Boolean = false,
    val recordedTripDistanceKm: Double = 0.0
)

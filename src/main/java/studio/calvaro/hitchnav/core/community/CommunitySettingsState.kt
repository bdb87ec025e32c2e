/*
 * Holds community and UHF radio settings as one immutable value. Every field has a default, so a
 * no-argument instance has every flag off except both solo privacy locks, and updates build a new
 * instance, such as through the generated copy.
 */
package studio.calvaro.hitchnav.core.community

/**
 * Data-class equality compares every field, including both muted sets and the nullable on-air
 * origin, so a change to any one field makes the whole state unequal.
 */
data class CommunitySettingsState(
    val hasUhfRadio: Boolean = false,
    val radioType: UhfRadioType = UhfRadioType.CH_80,
    val uhfHandle: String = "",
    val campYarnChannel: Int = 24,
    val uhfCampYarnEnabled: Boolean = false,
    val campMateHelperEnabled: Boolean = false,
    val goodSamaritanPledgeAccepted: Boolean = false,
    val soloPrivacyLock: Boolean = true,
    val optionalContactPhone: String = "",
    val bushTelegraphEnabled: Boolean = false,
    val mutedHandles: Set<String> = emptySet(),
    val mutedTelegraphPosts: Set<String> = emptySet(),
    val isOnAirUhf: Boolean = false,
    val onAirPreset: UhfPresetStatus = UhfPresetStatus.YARN,
    val onAirExpiresAtMs: Long = 0L,
    val onAirOriginLat: Double? = null,
    val onAirOriginLon: Double? = null,
    val activeCampMateAlertId: String? = null,
    val activeCampMateSoloLock: Boolean = true
)

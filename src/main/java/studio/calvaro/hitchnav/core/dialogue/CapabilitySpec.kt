/*
 * Describes one dialogue capability: its safety tier, its internet need, whether fleet hirers may
 * use it, and its slots.
 */
package studio.calvaro.hitchnav.core.dialogue

data class CapabilitySpec(
    val id: String,
    val domain: String,
    val status: String,
    val safetyTier: SafetyTier,
    val rawSafetyTier: String,
    val internetRequirement: InternetRequirement,
    val fleetHirerAllowed: Boolean,
    val description: String,
    val slots: Map<String, String>,
    val legacyToolName: String? = null,
    val handler: String? = null,
) {
    /**
     * True for every requirement except REQUIRED.
     */
    val offlineCapable: Boolean
        get() = internetRequirement != InternetRequirement.REQUIRED
}

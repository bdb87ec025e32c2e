/*
 * Carries one advisory's spoken text, its dedup id, its criticality and any detour offer.
 */
package studio.calvaro.hitchnav.core.codriver

data class CoDriverAdvisory(
    val hazardId: String,
    val spokenText: String,
    val isCritical: Boolean,
    val detourOffer: PendingDetourOffer? = null
)

/*
 * Result of a freshness check; only the fresh tier permits a proactive alert.
 */
package studio.calvaro.hitchnav.core.codriver

data class FreshnessAssessment(
    val tier: FreshnessTier,
    val ageMs: Long,
    val spokenQualifier: String?,
) {
    val allowProactive: Boolean get() = tier == FreshnessTier.FRESH_PROACTIVE
}

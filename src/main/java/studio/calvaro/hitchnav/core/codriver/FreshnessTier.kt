/*
 * Three age grades, freshest to oldest, assigned by DataFreshnessPolicy.
 */
package studio.calvaro.hitchnav.core.codriver

/**
 * Qualify or suppress any datum based on age before it may drive a proactive alert.
 */
enum class FreshnessTier {
    FRESH_PROACTIVE,
    STALE_QUALIFIED,
    EXPIRED_SUPPRESSED,
}

/*
 * Carries the next guardian status plus flags for home entry and rearming.
 */
package studio.calvaro.hitchnav.core.guardian

data class SafeZoneDecision(
    val nextStatus: GuardianStatus,
    val justEnteredHome: Boolean,
    val justRearmed: Boolean
)

/*
 * Three stop tiers, declared from camp spot through overnight rest to roadside day stop.
 */
package studio.calvaro.hitchnav.tools.camps

/**
 * Underlying stop-tier classification.
 */
enum class StopTier {
    CAMP_SPOT,
    
    OVERNIGHT_REST,
    
    ROADSIDE_DAY_STOP,
}

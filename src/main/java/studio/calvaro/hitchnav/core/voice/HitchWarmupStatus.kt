/*
 * Warm-up phases; HitchWarmupResolver yields only WAKING or READY from these.
 */
package studio.calvaro.hitchnav.core.voice

enum class HitchWarmupStatus {
    WAKING,
    READY,
    UNAVAILABLE,
}

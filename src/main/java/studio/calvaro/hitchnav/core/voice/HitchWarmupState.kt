/*
 * Pairs a warm-up status with its display text; the defaults match the resolver's ready result.
 */
package studio.calvaro.hitchnav.core.voice

data class HitchWarmupState(
    val status: HitchWarmupStatus = HitchWarmupStatus.READY,
    val statusMessage: String = "Talk to Hitch",
) {
    val isReady: Boolean get() = status == HitchWarmupStatus.READY
    val isWaking: Boolean get() = status == HitchWarmupStatus.WAKING
}

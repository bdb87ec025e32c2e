/*
 * Maps one readiness flag to a warm-up state that holds both a status and the text to show, so
 * each branch can be tested with a single boolean.
 */
package studio.calvaro.hitchnav.core.voice

/**
 * Resolves [HitchWarmupState] from whether the voice brain is ready.
 *
 * The resolver is pure mapping from "is the brain ready" to "what do we render", so the
 * waking/ready branches can be tested with a single boolean.
 */
object HitchWarmupResolver {

    /** Hint shown when the user taps the mic while the brain is still waking. */
    const val TAPPED_WHILE_WAKING_HINT: String = "Hitch is still waking up — ready in a tick"

    /**
     * @param isBrainReady  true once the brain can take a turn; defaults to ready.
     */
    fun resolve(isBrainReady: Boolean = true): HitchWarmupState {
        if (isBrainReady) {
            return HitchWarmupState(HitchWarmupStatus.READY, "Talk to Hitch")
        }
        // Any false input lands here, so resolve yields only WAKING or READY and never
        // UNAVAILABLE.
        return HitchWarmupState(HitchWarmupStatus.WAKING, "Waking Hitch up…")
    }
}

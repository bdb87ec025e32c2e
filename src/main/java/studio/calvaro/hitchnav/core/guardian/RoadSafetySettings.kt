package studio.calvaro.hitchnav.core.guardian

/**
 * User-adjustable road-safety preferences state.
 *
 * Defaults are conservative / safety-first (see [RoadSafetyPreferences]).
 */
data class RoadSafetySettings(
    /** Opt-in audible overspeed chime; default OFF. */
    val overspeedChimeEnabled: Boolean = false,
    /** Passive clearance; default ON. */
    val passiveClearanceEnabled: Boolean = true,
    /** BoM storm warnings; default ON. */
    val stormWarningsEnabled: Boolean = true,
    /** Dusk warning; default ON. */
    val duskWarningEnabled: Boolean = true,
    /** Mobile-signal alerts; default ON. */
    val mobileSignalAlertsEnabled: Boolean = true,
    /** Anonymised coverage contribution; default ON. */
    val shareAnonymousCoverageEnabled: Boolean = true,
    /** Avoid unsealed roads; default ON. */
    val avoidUnsealedRoads: Boolean = true,
    /** Avoid toll roads; default OFF. */
    val avoidTollRoads: Boolean = false,
    /** Avoid ferries; default OFF. */
    val avoidFerries: Boolean = false,
)

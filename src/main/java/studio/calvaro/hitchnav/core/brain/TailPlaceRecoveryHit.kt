/*
 * Combines a term hit and place hit, flagging repair and its penalty.
 */
package studio.calvaro.hitchnav.core.brain

data class TailPlaceRecoveryHit(
    val termHit: TermLookupHit,
    val placeHit: PlaceLookupHit,
    val usedRepair: Boolean,
    val repairPenalty: Double
)

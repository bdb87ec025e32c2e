/*
 * Snapshot carried in HitchResponsePlan.updatedLastTurn; every field is nullable and defaults to
 * null, so an empty instance remembers nothing.
 */
package studio.calvaro.hitchnav.core.voice.reasoning

data class LastTurnContext(
    val lastPlaceName: String? = null,
    val lastPlaceLat: Double? = null,
    val lastPlaceLon: Double? = null,
    val lastCapabilityId: String? = null,
    val pendingConfirmation: PendingConfirmation? = null,
    val lastPoiId: String? = null,
    val lastDataset: String? = null,
    val lastCategory: String? = null,
)

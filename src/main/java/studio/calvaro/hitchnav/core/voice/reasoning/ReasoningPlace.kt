/*
 * Holds a candidate place's position, facilities and fee flags, and derives one preference key
 * from them.
 */
package studio.calvaro.hitchnav.core.voice.reasoning

/**
 * Place candidate used by the voice reasoning layer.
 */
data class ReasoningPlace(
    val id: String,
    val title: String,
    val town: String,
    val subtitle: String,
    val latitude: Double,
    val longitude: Double,
    val distanceKm: Double? = null,
    val kind: String = "camp",
    val isFree: Boolean = false,
    val feeStatus: String = if (isFree) "FREE" else "UNKNOWN",
    val hasWater: Boolean = false,
    val hasDumpPoint: Boolean = false,
    val keyRequired: Boolean = false,
    val paymentRequired: Boolean = false,
    val tags: List<String> = emptyList(),
) {
    /**
     * The first matching branch wins, so a free site with water gives "water", not "free_camp";
     * kind is compared ignoring case.
     */
    val preferenceKey: String
        get() = when {
            hasDumpPoint -> "dump_point"
            hasWater -> "water"
            isFree -> "free_camp"
            kind.equals("fuel", ignoreCase = true) -> "fuel"
            kind.equals("rest_area", ignoreCase = true) -> "rest_area"
            else -> "camp"
        }
}

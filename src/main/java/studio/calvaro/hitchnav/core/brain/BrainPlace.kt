/*
 * Holds one place record: names, state, postcode, coordinates, type, rank and precomputed phonetic
 * and compact match keys.
 */
package studio.calvaro.hitchnav.core.brain

data class BrainPlace(
    val id: Long,
    val nameDisplay: String,
    val nameNorm: String,
    val state: String,
    val postcode: String,
    val lat: Double,
    val lon: Double,
    val placeType: String,
    val popRank: Int,
    val phoneticStrict: String,
    val phoneticBroad: String,
    val compactStrict: String,
    val compactBroad: String,
    val wordCount: Int
) {
    /**
     * A blank or whitespace-only state yields nameDisplay alone, without a trailing comma.
     */
    val displayWithState: String
        get() = if (state.isBlank()) nameDisplay else "$nameDisplay, $state"
}

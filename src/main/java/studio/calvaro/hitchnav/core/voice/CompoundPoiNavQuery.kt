/*
 * Holds the parts of a spoken POI navigation request and derives two strings from them: an
 * optional search query, and a destination label built from the heard noun and the anchor town.
 */
package studio.calvaro.hitchnav.core.voice

/**
 * Navigate intent that mentions a compound POI noun, anchored to a town or to the nearest match, e.g.:
 * "get to car charging station in Potsdam", "get to the nearest EV charger".
 */
data class CompoundPoiNavQuery(
    val kind: CompoundPoiKind,
    /** Optional brand hint; used as the search query when not blank. */
    val brand: String?,
    /** Town the query is anchored to, if any. */
    val anchorTown: String?,
    /** Coordinates of the anchor town, if resolved. */
    val anchorCoord: TownCoord?,
    val isNearest: Boolean,
    /** Heard noun phrase; also used for the fallback destination label. */
    val noun: String,
) {
    /** Brand if present, else "free" for free camps, otherwise null. */
    val searchQuery: String?
        get() = when {
            // A blank brand counts as absent, so a whitespace-only hint falls through to the kind
            // check.
            !brand.isNullOrBlank() -> brand
            kind == CompoundPoiKind.FREE_CAMP -> "free"
            else -> null
        }

    /** Short destination label (e.g. "charging station in Potsdam" or "nearest charging station"). */
    val fallbackDestinationLabel: String
        get() {
            val town = anchorTown
            // Only anchorTown picks the form, e.g. noun "EV charger" with no town gives "nearest
            // EV charger".
            return if (town != null) "$noun in $town" else "nearest $noun"
        }
}

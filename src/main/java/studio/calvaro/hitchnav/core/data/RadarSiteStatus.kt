/*
 * Site health as three states; fromWire trims surrounding whitespace before matching, so " stale "
 * parses to STALE.
 */
package studio.calvaro.hitchnav.core.data

/**
 * Health state of a radar site.
 */
enum class RadarSiteStatus {
    ACTIVE,
    STALE,
    OFFLINE;

    companion object {
        /** Parses a status string case-insensitively; unknown or missing values map to OFFLINE. */
        fun fromWire(raw: String?): RadarSiteStatus = when (raw?.trim()?.uppercase()) {
            "ACTIVE" -> ACTIVE
            "STALE" -> STALE
            else -> OFFLINE
        }
    }
}

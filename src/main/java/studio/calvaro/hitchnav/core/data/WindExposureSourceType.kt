/*
 * Turns a wire string into a wind exposure source category, falling back to UNKNOWN for anything
 * it does not recognise.
 */
package studio.calvaro.hitchnav.core.data

import java.util.Locale

/**
 * Source of a segment's wind exposure classification.
 */
enum class WindExposureSourceType {
    SIGNED_HIGH_WIND,
    OPEN_BRIDGE,
    OPEN_CAUSEWAY,
    MOUNTAIN_PASS,
    TOPOGRAPHIC_RIDGE,
    TOPOGRAPHIC_SADDLE,
    OPEN_PLAIN,
    VALLEY_SHELTERED,
    UNKNOWN;

    companion object {
        /**
         * Trims and upper-cases with Locale.ROOT, so " open_bridge " gives OPEN_BRIDGE whatever
         * the device locale; null, blank or unknown text returns UNKNOWN instead of throwing the
         * way valueOf would.
         */
        fun fromWire(raw: String?): WindExposureSourceType =
            when (raw?.trim()?.uppercase(Locale.ROOT)) {
                "SIGNED_HIGH_WIND" -> SIGNED_HIGH_WIND
                "OPEN_BRIDGE" -> OPEN_BRIDGE
                "OPEN_CAUSEWAY" -> OPEN_CAUSEWAY
                "MOUNTAIN_PASS" -> MOUNTAIN_PASS
                "TOPOGRAPHIC_RIDGE" -> TOPOGRAPHIC_RIDGE
                "TOPOGRAPHIC_SADDLE" -> TOPOGRAPHIC_SADDLE
                "OPEN_PLAIN" -> OPEN_PLAIN
                "VALLEY_SHELTERED" -> VALLEY_SHELTERED
                else -> UNKNOWN
            }
    }
}

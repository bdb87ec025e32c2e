/*
 * Classifies where an alert's geometry comes from, using a string wire value and defaulting to
 * district-only.
 */
package studio.calvaro.hitchnav.core.data

import java.util.Locale

/**
 * Where an alert's geometry comes from, parsed from its wire value.
 */
enum class AlertGeometrySource {
    CAP_POLYGON,
    CAP_CIRCLE,
    /** No geometry; only the district is known. */
    DISTRICT_GEOCODE_ONLY;

    companion object {
        /**
         * Trimming and uppercasing with Locale.ROOT make " cap_circle " map to CAP_CIRCLE whatever
         * the device locale is.
         */
        fun fromWire(raw: String?): AlertGeometrySource =
            when (raw?.trim()?.uppercase(Locale.ROOT)) {
                "CAP_POLYGON" -> CAP_POLYGON
                "CAP_CIRCLE" -> CAP_CIRCLE
                // Missing or unknown values fall back to district-only.
                else -> DISTRICT_GEOCODE_ONLY
            }
    }
}

/*
 * Lists the fuel types with their full and short labels, and maps free text onto one of them.
 */
package studio.calvaro.hitchnav.core.data

/**
 * Supported fuel types — kept separate from VehicleType. "gas" maps to LPG.
 */

enum class FuelType(val displayName: String, val shortLabel: String) {
    DIESEL("Diesel", "Diesel"),
    PREMIUM_DIESEL("Premium / High-Flow Diesel", "Prem Diesel"),
    UNLEADED_91("Unleaded 91", "U91"),
    E10("E10 Unleaded", "E10"),
    PREMIUM_95("Premium 95", "P95"),
    PREMIUM_98("Premium 98", "P98"),
    LPG("LPG Autogas", "LPG");

    /** Column holding this grade's price in the statutory station feed. */
    val columnKey: String get() = name.lowercase()

    companion object {
        /**
         * The raw text is trimmed and lower-cased, then checked against the aliases; anything else
         * is compared with each enum name, display name and short label, ignoring case. Null or
         * unmatched text gives DIESEL.
         */
        fun fromName(raw: String?): FuelType =
            when (raw?.trim()?.lowercase()) {
                "dsl", "diesel" -> DIESEL
                "premdsl", "premium diesel", "premium_diesel", "prem diesel" -> PREMIUM_DIESEL
                "u91", "ulp", "unleaded", "91", "unleaded 91" -> UNLEADED_91
                "e10", "e10 unleaded" -> E10
                "p95", "95", "u95", "premium 95" -> PREMIUM_95
                "p98", "98", "u98", "premium 98" -> PREMIUM_98
                "lpg", "gas", "autogas" -> LPG
                else -> entries.find {
                    // Here raw is compared untrimmed, so "PREMIUM_95" matches by enum name, while
                    // " PREMIUM_95 " matches nothing and falls back to DIESEL.
                    it.name.equals(raw, ignoreCase = true) ||
                        it.displayName.equals(raw, ignoreCase = true) ||
                        it.shortLabel.equals(raw, ignoreCase = true)
                } ?: DIESEL
            }
    }
}

/*
 * Lists vehicle powertrains, each with a full and a short label, and turns stored or shown text
 * back into a type.
 */
package studio.calvaro.hitchnav.core.data

enum class PowertrainType(
    val displayName: String,
    val shortLabel: String,
) {
    COMBUSTION(
        displayName = "Fuel (Petrol / Diesel)",
        shortLabel = "Fuel (ICE)",
    ),
    HYBRID(
        displayName = "Hybrid (Fuel + Electric)",
        shortLabel = "Hybrid",
    ),
    ELECTRIC(
        displayName = "100% Electric (EV)",
        shortLabel = "Electric (EV)",
    ),
    ;

    companion object {
        /**
         * Matches the enum name or either label, ignoring case; null or unknown input falls back
         * to COMBUSTION.
         */
        fun fromName(raw: String?): PowertrainType =
            entries.firstOrNull {
                it.name.equals(raw, ignoreCase = true) ||
                    it.displayName.equals(raw, ignoreCase = true) ||
                    it.shortLabel.equals(raw, ignoreCase = true)
            } ?: COMBUSTION
    }
}

/*
 * Sorts a free-text station brand or name into a fixed set of fuel brands, each with a display
 * name, a short badge, an ARGB badge colour and aliases. fromStation lowercases the input and
 * tests substrings in a fixed priority order, while fromString first tries an exact,
 * case-insensitive match on the enum constant name and otherwise falls back to fromStation.
 */
package studio.calvaro.hitchnav.core.data

import java.util.Locale

enum class FuelBrand(
    val displayName: String,
    val shortBadge: String,
    val badgeColorArgb: Long,
    val aliases: List<String>,
) {
    AMPOL("Ampol", "AMP", 0xFFE31B23, listOf("ampol", "foodary")),
    EG_AMPOL("EG Ampol", "EG", 0xFF005EB8, listOf("eg ampol", "eg", "woolworths ampol", "caltex woolworths")),
    BP("BP", "BP", 0xFF007A33, listOf("bp")),
    SHELL("Shell / Reddy Express / OTR", "SHL", 0xFFD97706, listOf("shell", "reddy express", "reddy", "otr", "on the run", "coles express")),
    SEVEN_ELEVEN("7-Eleven", "7-11", 0xFF008060, listOf("7-eleven", "7 eleven", "7-11", "seven eleven")),
    MOBIL("Mobil", "MOB", 0xFF0047BA, listOf("mobil")),
    FREEDOM_FUELS("Freedom Fuels", "FRD", 0xFF0F766E, listOf("freedom fuels", "freedom")),
    CALTEX("Caltex", "CTX", 0xFFB91C1C, listOf("caltex")),
    UNITED_PETROLEUM("United Petroleum", "UTD", 0xFF004B87, listOf("united petroleum", "united")),
    COSTCO("Costco", "CST", 0xFF0369A1, listOf("costco")),
    PUMA("Puma", "PMA", 0xFF00847F, listOf("puma")),
    LIBERTY_OIL("Liberty Oil", "LIB", 0xFFD2232A, listOf("liberty oil", "liberty")),
    METRO("Metro Petroleum", "MTR", 0xFF0A3161, listOf("metro petroleum", "metro")),
    INDEPENDENT("Independent", "IND", 0xFF475569, listOf("independent", "servo", "roadhouse", "outback", "amber", "general store", "budget", "co-op"));

    companion object {
        fun fromStation(brandOrName: String): FuelBrand {
            // Locale.US keeps lowercasing the same on every device locale, so the literal
            // substrings below still match.
            val n = brandOrName.trim().lowercase(Locale.US)
            // Blank or whitespace-only input is treated as an independent station.
            if (n.isEmpty()) return INDEPENDENT
            // Order matters because the tests are plain substring checks: combined names come
            // before their parts, so "Caltex Woolworths" gives EG_AMPOL rather than CALTEX, and
            // "EG Ampol" never reaches the AMPOL branch. Short tokens such as "bp" and "otr" match
            // anywhere in the text, so a name that contains them inside another word also lands on
            // that brand.
            return when {
                n.contains("eg ampol") || n.contains("caltex woolworths") || n.contains("woolworths ampol") -> EG_AMPOL
                n.contains("reddy express") || n.contains("coles express")
                    || n.contains("otr") || n.contains("on the run") -> SHELL
                n.contains("freedom") -> FREEDOM_FUELS
                n.contains("7-eleven") || n.contains("7 eleven") || n.contains("7-11") || n.contains("seven eleven") -> SEVEN_ELEVEN
                n.contains("united") -> UNITED_PETROLEUM
                n.contains("costco") -> COSTCO
                n.contains("puma") -> PUMA
                n.contains("liberty") -> LIBERTY_OIL
                n.contains("metro") -> METRO
                n.contains("mobil") -> MOBIL
                n.contains("caltex") -> CALTEX
                n.contains("bp") -> BP
                n.contains("shell") -> SHELL
                n.contains("ampol") || n.contains("foodary") -> AMPOL
                else -> INDEPENDENT
            }
        }

        /**
         * "seven_eleven" matches the constant name directly, while "7-Eleven" misses it and is
         * resolved by substring in fromStation.
         */
        fun fromString(name: String): FuelBrand =
            entries.find { it.name.equals(name.trim(), ignoreCase = true) }
                ?: fromStation(name)
    }
}

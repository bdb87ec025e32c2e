/*
 * Pairs each carrier with display text and converts sets of carriers to and from stored text.
 */
package studio.calvaro.hitchnav.core.data

/**
 * Mobile networks, each with example brands that run on it.
 * A selection is stored as a comma-separated list of enum names.
 */
enum class MobileCarrier(
    val displayName: String,
    val examples: String,
) {
    TELSTRA(
        displayName = "Telstra",
        examples = "Telstra, Boost Mobile, JB Hi-Fi",
    ),
    TELSTRA_WHOLESALE(
        displayName = "Telstra Wholesale",
        examples = "ALDI, Belong, Everyday, Tangerine, Cmobile Blue",
    ),
    OPTUS(
        displayName = "Optus",
        examples = "Optus, Amaysim, Aussie BB, Dodo, Coles, SpinTel",
    ),
    VODAFONE_TPG(
        displayName = "Vodafone / TPG",
        examples = "Vodafone, TPG, Moose, Felix, iiNet, Kogan, Lebara",
    ),
    ;

    companion object {
        /**
         * Null or blank input gives an empty set; each token is trimmed and matched exactly
         * against enum names, unknown names are dropped and duplicates collapse, so "
         * OPTUS,foo,OPTUS" gives {OPTUS}.
         */
        fun parseCsv(raw: String?): Set<MobileCarrier> =
            raw.orEmpty()
                .takeIf { it.isNotBlank() }
                ?.split(",")
                ?.mapNotNull { token -> entries.find { it.name == token.trim() } }
                ?.toSet()
                .orEmpty()

        /**
         * Names come out in declaration order, not set order, so {OPTUS, TELSTRA} becomes
         * "TELSTRA,OPTUS"; an empty set gives "".
         */
        fun toCsv(carriers: Set<MobileCarrier>): String =
            entries.filter(carriers::contains).joinToString(",") { it.name }
    }
}

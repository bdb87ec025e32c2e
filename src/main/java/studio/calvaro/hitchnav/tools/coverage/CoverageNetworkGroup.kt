/*
 * Maps each mobile carrier to its display title, subtitle, map fill colour and coverage profile
 * names. resolveProfile picks which profile name to query, and fromCarrier gives the reverse
 * lookup from a carrier.
 */
package studio.calvaro.hitchnav.tools.coverage

import studio.calvaro.hitchnav.core.data.MobileCarrier

enum class CoverageNetworkGroup(
    val carrier: MobileCarrier,
    val title: String,
    val subtitle: String,
    val outdoorProfile: String,
    val extProfile: String?,
    val fillColorHex: String,
) {
    TELSTRA_FULL(
        carrier = MobileCarrier.TELSTRA,
        title = "Telstra (Full Network)",
        subtitle = "Telstra, Boost Mobile, JB Hi-Fi",
        outdoorProfile = "telstra_retail_outdoor",
        extProfile = "telstra_retail_ext",
        fillColorHex = "#1976D2",
    ),
    TELSTRA_WHOLESALE(
        carrier = MobileCarrier.TELSTRA_WHOLESALE,
        title = "Telstra (Wholesale)",
        subtitle = "ALDI, Belong, Everyday, Tangerine, Cmobile Blue",
        outdoorProfile = "telstra_wholesale_outdoor",
        extProfile = "telstra_wholesale_ext",
        fillColorHex = "#00897B",
    ),
    OPTUS(
        carrier = MobileCarrier.OPTUS,
        title = "Optus Network",
        subtitle = "Optus, Amaysim, Aussie BB, Dodo, Coles, SpinTel",
        outdoorProfile = "optus_outdoor",
        extProfile = "optus_ext",
        fillColorHex = "#F9A825",
    ),
    /**
     * With no external profile, resolveProfile always returns tpg_vodafone_outdoor for this group,
     * even when an external antenna is set.
     */
    VODAFONE_TPG(
        carrier = MobileCarrier.VODAFONE_TPG,
        title = "Vodafone / TPG",
        subtitle = "Vodafone, TPG, Moose, Felix, iiNet, Kogan, Lebara",
        outdoorProfile = "tpg_vodafone_outdoor",
        extProfile = null,
        fillColorHex = "#D32F2F",
    ),
    ;

    /**
     * Is true for every group except VODAFONE_TPG.
     */
    val supportsExternalAntenna: Boolean get() = extProfile != null

    /**
     * Uses the external profile only when an antenna is present and the group has one. For
     * example, OPTUS with true gives "optus_ext", and VODAFONE_TPG with true gives
     * "tpg_vodafone_outdoor".
     */
    fun resolveProfile(hasExternalAntenna: Boolean): String =
        if (hasExternalAntenna && extProfile != null) extProfile else outdoorProfile

    companion object {
        /**
         * This when has no else branch, so a new MobileCarrier entry stops this code compiling
         * until it is mapped here.
         */
        fun fromCarrier(carrier: MobileCarrier): CoverageNetworkGroup = when (carrier) {
            MobileCarrier.TELSTRA -> TELSTRA_FULL
            MobileCarrier.TELSTRA_WHOLESALE -> TELSTRA_WHOLESALE
            MobileCarrier.OPTUS -> OPTUS
            MobileCarrier.VODAFONE_TPG -> VODAFONE_TPG
        }
    }
}

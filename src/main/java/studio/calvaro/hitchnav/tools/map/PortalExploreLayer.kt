/*
 * Lists the explore layers, each with a lookup id, display label, icon key and badge color, plus a
 * mapping to a touring category string.
 */
package studio.calvaro.hitchnav.tools.map

enum class PortalExploreLayer(
    val id: String,
    val label: String,
    val iconKey: String,
    /** Map pin badge tint (ARGB). */
    val badgeColorArgb: Int,
) {
    /**
     * The hex literals exceed Int's maximum, so toInt() keeps the same 32 bits as a signed ARGB
     * value.
     */
    BAKERIES("bakeries", "Country Bakeries", "poi_portal_bakery", 0xFFB45309.toInt()),
    PUBS("pubs", "Country Pubs", "poi_portal_pub", 0xFF9A3412.toInt()),
    PUB_STAYS("pub_stays", "Pub & Showground Stays", "poi_portal_stay", 0xFF6D28D9.toInt()),
    MUSEUMS("museums", "Museums & Historic Sites", "poi_portal_heritage", 0xFF8B5A2B.toInt()),
    WINERIES("wineries", "Wineries & Farm Gates", "poi_portal_winery", 0xFF7C2D52.toInt()),
    LOOKOUTS("lookouts", "Lookouts & Silo Art", "poi_portal_lookout", 0xFF4F46E5.toInt());

    fun toTouringCategory(): String = when (this) {
        BAKERIES -> "BAKERY"
        PUBS -> "PUB_TAVERN"
        PUB_STAYS -> "PUB_STAY"
        MUSEUMS -> "MUSEUM_HERITAGE"
        WINERIES -> "WINERY_BREWERY"
        LOOKOUTS -> "LOOKOUT_SILO"
    }

    companion object {
        /**
         * Matches the id case-insensitively, and returns null for a null or unknown id.
         */
        fun fromId(id: String?): PortalExploreLayer? =
            entries.find { it.id.equals(id, ignoreCase = true) }
    }
}

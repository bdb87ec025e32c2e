package studio.calvaro.hitchnav.tools.map

import studio.calvaro.hitchnav.core.data.MapPoiItem
import java.util.Locale

/** One rendered fuel marker standing for [clusterCount] stations. */
data class ClusteredFuelMarker(
    /** Representative station of the cluster. */
    val representative: MapPoiItem,
    /** Cheapest known price of the cluster in cents, if any. */
    val cheapestPriceCents: Double?,
    val tier: FuelPriceTier,
    val brand: FuelSpriteBrand,
    /** 1 = a single station; >1 = a cluster. */
    val clusterCount: Int
) {
    /** Price text, e.g. "17.9", or null when unpriced. */
    val priceLabel: String?
        get() = cheapestPriceCents?.let { "%.1f".format(Locale.US, it) }

    /**
     * Image key built from brand, price label, tier and count, so that
     * differently drawn markers get distinct keys.
     */
    val imageKey: String
        get() = "fuel_${brand.name}_${priceLabel ?: "NOPRICE"}_${tier.name}_${if (clusterCount > 1) clusterCount else 1}"
}

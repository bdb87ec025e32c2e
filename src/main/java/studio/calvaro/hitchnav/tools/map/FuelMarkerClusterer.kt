/*
 * Turns fuel stations into map markers. At zoom 12 and above every station gets its own marker,
 * and below that stations in the same latitude/longitude grid cell merge under their cheapest
 * member. Tiers are measured against one price range taken from all stations, so they compare
 * across clusters.
 */
package studio.calvaro.hitchnav.tools.map

import kotlin.math.floor
import kotlin.math.pow

import studio.calvaro.hitchnav.core.data.MapPoiItem

/**
 * Groups fuel stations into grid cells depending on zoom and tags each group with a price tier.
 */
object FuelMarkerClusterer {

    fun clusterFuelStations(
        items: List<MapPoiItem>,
        zoom: Double,
    ): List<ClusteredFuelMarker> {
        // Stations with non-finite coordinates are dropped before the grid math, and an empty
        // result gives no markers.
        val valid = items.filter {
            it.latitude.isFinite() && it.longitude.isFinite()
        }
        if (valid.isEmpty()) return emptyList()

        // Missing prices and prices of 50 or below are left out of the range; if none remain, min
        // and max are null and every tier is UNKNOWN.
        val prices = valid.mapNotNull { s ->
            val p = s.fuelPriceCents ?: return@mapNotNull null
            if (p > 50.0) p else null
        }
        val minPrice = prices.minOrNull()
        val maxPrice = prices.maxOrNull()

        if (zoom >= 12.0) {
            return valid.map { station ->
                val price = station.fuelPriceCents?.takeIf { it > 50.0 }
                val brand = FuelSpriteBrand.resolve(station.subtitle + " " + station.title)
                ClusteredFuelMarker(
                    representative = station,
                    cheapestPriceCents = price,
                    tier = classifyPriceTier(price, minPrice, maxPrice),
                    brand = brand,
                    clusterCount = 1,
                )
            }
        }

        // Cell size doubles per zoom level below 12, from 0.015° up to 1.5°.
        val cellDeg = computeCellDegrees(zoom)
        val grouped = mutableMapOf<Long, MutableList<MapPoiItem>>()
        for (s in valid) {
            val gx = floor(s.latitude / cellDeg).toLong()
            val gy = floor(s.longitude / cellDeg).toLong()
            // Packs gx into the high 32 bits and gy into the low 32 bits, and masks gy so a
            // negative value cannot spill into gx's bits.
            val key = (gx shl 32) xor (gy and 0xffffffffL)
            grouped.getOrPut(key) { mutableListOf() }.add(s)
        }

        // Missing prices and prices of 50 or below sort last and ties go to the lower id; the
        // representative's price still becomes null if it is 50 or below.
        return grouped.values.map { bucket ->
            val representative = bucket.minWithOrNull(
                compareBy<MapPoiItem> { it.fuelPriceCents?.takeIf { p -> p > 50.0 } ?: Double.MAX_VALUE }.thenBy { it.id },
            ) ?: bucket.first()

            val price = representative.fuelPriceCents?.takeIf { it > 50.0 }
            val brand = FuelSpriteBrand.resolve(representative.subtitle + " " + representative.title)
            ClusteredFuelMarker(
                representative = representative,
                cheapestPriceCents = price,
                tier = classifyPriceTier(price, minPrice, maxPrice),
                brand = brand,
                clusterCount = bucket.size,
            )
        }
    }

    fun classifyPriceTier(
        price: Double?,
        minPrice: Double?,
        maxPrice: Double?,
    ): FuelPriceTier {
        if (price == null || minPrice == null || maxPrice == null) {
            return FuelPriceTier.UNKNOWN
        }
        val span = maxPrice - minPrice
        // A spread under 2 makes every priced station CHEAPEST, which also avoids dividing by zero
        // when all prices match.
        if (span < 2.0) return FuelPriceTier.CHEAPEST
        // Example: min 300, max 400 and price 350 give a ratio of 0.5, so AVERAGE.
        val ratio = (price - minPrice) / span
        return when {
            ratio <= 0.33 -> FuelPriceTier.CHEAPEST
            ratio <= 0.67 -> FuelPriceTier.AVERAGE
            else -> FuelPriceTier.EXPENSIVE
        }
    }

    private fun computeCellDegrees(zoom: Double): Double {
        val collapseBelow = 12.0 - zoom
        // Example: zoom 10 gives 0.015 × 2² = 0.06°, while zoom 4 caps the exponent at 8, giving
        // 3.84°, which is then clamped to 1.5°.
        val scale = 0.015 * 2.0.pow(collapseBelow.coerceIn(0.0, 8.0))
        return scale.coerceIn(0.015, 1.5)
    }
}

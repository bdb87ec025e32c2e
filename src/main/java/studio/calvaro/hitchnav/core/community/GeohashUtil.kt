/*
 * Converts coordinates to geohash strings and back to cell bounds, and lists a cell together with
 * its eight neighbours. encode interleaves longitude and latitude bisection bits, longitude first,
 * and packs every five bits into one BASE32 character. decodeBounds replays the same bits to
 * recover the cell rectangle. neighborsAndSelf uses that rectangle's size to step into adjacent
 * cells and re-encode them.
 */
package studio.calvaro.hitchnav.core.community

/** Minimal geohash encode + neighbor cells. */
object GeohashUtil {

    private const val BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz"

    fun encode(lat: Double, lon: Double, precision: Int): String {
        var latMin = -90.0
        var latMax = 90.0
        var lonMin = -180.0
        var lonMax = 180.0
        val sb = StringBuilder()
        var isEven = true
        var bit = 0
        var ch = 0
        // Precision is clamped to 1..12, and a value on a midpoint goes to the upper half. For lat
        // 0, lon 0 and precision 1, the bits are 1,1,0,0,0, which gives 24, the character s.
        while (sb.length < precision.coerceIn(1, 12)) {
            if (isEven) {
                val mid = (lonMin + lonMax) / 2.0
                if (lon >= mid) {
                    ch = ch or (1 shl (4 - bit))
                    lonMin = mid
                } else {
                    lonMax = mid
                }
            } else {
                val mid = (latMin + latMax) / 2.0
                if (lat >= mid) {
                    ch = ch or (1 shl (4 - bit))
                    latMin = mid
                } else {
                    latMax = mid
                }
            }
            isEven = !isEven
            bit++
            if (bit == 5) {
                sb.append(BASE32[ch])
                bit = 0
                ch = 0
            }
        }
        return sb.toString()
    }

    fun neighborsAndSelf(lat: Double, lon: Double, precision: Int): List<String> {
        val center = encode(lat, lon, precision)
        val bounds = decodeBounds(center)
        val cells = linkedSetOf(center)
        for (dLat in -1..1) {
            for (dLon in -1..1) {
                if (dLat == 0 && dLon == 0) continue
                // Latitude is clamped short of the poles and longitude is wrapped across ±180, so
                // near a pole the clamped neighbours can repeat. The linked set drops duplicates
                // and keeps the centre first.
                val nLat = (bounds.centerLat + dLat * bounds.latStep).coerceIn(-89.999, 89.999)
                var nLon = bounds.centerLon + dLon * bounds.lonStep
                if (nLon > 180) nLon -= 360.0
                if (nLon < -180) nLon += 360.0
                cells.add(encode(nLat, nLon, precision))
            }
        }
        return cells.toList()
    }

    data class Bounds(
        val minLat: Double,
        val maxLat: Double,
        val minLon: Double,
        val maxLon: Double,
    ) {
        val centerLat: Double get() = (minLat + maxLat) / 2.0
        val centerLon: Double get() = (minLon + maxLon) / 2.0
        /**
         * These are one cell's height and width, used as the offset to a neighbouring cell.
         */
        val latStep: Double get() = maxLat - minLat
        val lonStep: Double get() = maxLon - minLon
    }

    fun decodeBounds(hash: String): Bounds {
        var latMin = -90.0
        var latMax = 90.0
        var lonMin = -180.0
        var lonMax = 180.0
        var isEven = true
        for (c in hash.lowercase()) {
            val idx = BASE32.indexOf(c)
            // Characters outside the alphabet are skipped, and an empty hash returns the
            // whole-world bounds.
            if (idx < 0) continue
            for (bit in intArrayOf(16, 8, 4, 2, 1)) {
                if (isEven) {
                    val mid = (lonMin + lonMax) / 2.0
                    if ((idx and bit) != 0) lonMin = mid else lonMax = mid
                } else {
                    val mid = (latMin + latMax) / 2.0
                    if ((idx and bit) != 0) latMin = mid else latMax = mid
                }
                isEven = !isEven
            }
        }
        return Bounds(latMin, latMax, lonMin, lonMax)
    }
}

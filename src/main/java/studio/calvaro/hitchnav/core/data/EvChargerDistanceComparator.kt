/*
 * Orders EV chargers by ascending distance, with unknown distances sorted last.
 */
package studio.calvaro.hitchnav.core.data

internal class EvChargerDistanceComparator : Comparator<EvChargerRecord> {
    override fun compare(a: EvChargerRecord, b: EvChargerRecord): Int =
        compareValues(a.distanceKm ?: Double.MAX_VALUE, b.distanceKm ?: Double.MAX_VALUE)
}

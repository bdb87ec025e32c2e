/*
 * Persists hazard pins and returns those inside map bounds, capped at 220 by default.
 */
package studio.calvaro.hitchnav.core.data

interface HazardPinStorage {
    fun insert(record: HazardPinRecord)
    fun queryInBounds(bounds: MapBounds, limit: Int = 220): List<HazardPinRecord>
}

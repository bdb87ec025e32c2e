/*
 * Holds the fields of a map pin being drafted; hazard, clearance, dump and water have defaults
 * when not given.
 */
package studio.calvaro.hitchnav.tools.map

import studio.calvaro.hitchnav.core.data.HazardPinCategory

data class PendingMapPinDraft(
    val kind: NewPinKind,
    val title: String,
    val notes: String,
    val hazardCategory: HazardPinCategory = HazardPinCategory.ROUGH,
    val clearanceMeters: Double? = null,
    val hasDump: Boolean = false,
    val hasWater: Boolean = true,
)

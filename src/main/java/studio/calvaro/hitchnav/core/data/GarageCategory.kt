/*
 * Lists the garage categories, each with the label text shown for it in setup guidance.
 */
package studio.calvaro.hitchnav.core.data

/** Active garage categories for setup guidance. */
enum class GarageCategory(val label: String) {
    TOURING_RIG("Towing & Touring Setup"),
    DAILY_RUNABOUT("Solo Car, 4WD or Van"),
    MOTORHOME_TOAD("Motorhome & Runabout"),
    HEAVY_COMMERCIAL("Rigid Truck, Coach & Heavy Setup");
}

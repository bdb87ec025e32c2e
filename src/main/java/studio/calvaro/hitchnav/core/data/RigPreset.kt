/*
 * Enumerates rig body types, each carrying a short label and a one-line description. fromName
 * restores a preset from stored text. Callers such as RigDimensionCalculator branch on specific
 * constants, so adding a towing type means updating its towing list too.
 */
package studio.calvaro.hitchnav.core.data

enum class RigPreset(
    val shortLabel: String,
    val description: String,
) {
    CARAVAN_4WD(
        shortLabel = "Car / 4WD + Caravan",
        description = "4WD, ute, or SUV towing a caravan, pop-top, or hybrid van.",
    ),
    HORSE_FLOAT_TRAILER(
        shortLabel = "Horse Float / Trailer",
        description = "4WD, ute, or light truck towing a horse float, boat, car carrier, or work trailer.",
    ),
    CAMPER_TRAILER(
        shortLabel = "Camper Trailer",
        description = "4WD or car towing a compact off-road or touring camper trailer.",
    ),
    MOTORHOME(
        shortLabel = "Motorhome",
        description = "Self-contained motorhome with higher roof clearance and wind profile.",
    ),
    /**
     * This is the only preset for which RigDimensionCalculator reads and writes the separate toad
     * height and length.
     */
    MOTORHOME_FLAT_TOW(
        shortLabel = "MH + Flat-Tow",
        description = "Motorhome flat-towing a runabout car on an A-frame.",
    ),
    CAMPERVAN(
        shortLabel = "Van / Campervan",
        description = "High-roof delivery van, tradie van, or campervan conversion.",
    ),
    BUS_TRUCK_CONVERSION(
        shortLabel = "Expedition Truck",
        description = "Heavy 4x4 expedition truck or overland truck conversion.",
    ),
    COACH_BUS(
        shortLabel = "Coach / Bus",
        description = "Touring coach, charter bus, or motorhome bus conversion (up to 14.5 m).",
    ),
    GENERAL_ACCESS_TRUCK(
        shortLabel = "Rigid Truck / Heavy Rig",
        description = "Rigid freight truck, pantech, or general-access truck setup (up to 19 m / 50 t).",
    ),
    FIFTH_WHEELER(
        shortLabel = "5th Wheeler / Gooseneck",
        description = "Ute or light truck towing a 5th wheeler, gooseneck horse float, or gooseneck trailer.",
    ),
    SLIDE_ON_CAMPER(
        shortLabel = "Ute + Slide-On / Canopy",
        description = "Ute or light truck carrying a slide-on camper, service body, or tall canopy.",
    );

    companion object {
        /**
         * Matches the constant's name case-insensitively, never its shortLabel. Null, unknown or
         * renamed values fall back to CARAVAN_4WD rather than throwing, so renaming a constant
         * silently changes presets that were saved under the old name.
         */
        fun fromName(raw: String?): RigPreset =
            entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: CARAVAN_4WD
    }
}

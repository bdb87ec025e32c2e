/*
 * Lists fixed rig add-on presets in two groups: roof items that raise height and front or rear
 * items that add length. Roof presets are all created disabled, and three of them share one
 * stacking key. Length presets set only a length delta and leave every other field at RigAddon's
 * defaults.
 */
package studio.calvaro.hitchnav.core.data

/**
 * Preset rig add-ons that raise the vehicle's height or extend its length.
 */
object AustralianRigAddonPresets {
    /**
     * Shared stackGroup for the rack, rooftop tent and boat loader; the rack preset's own id is
     * this same string.
     */
    const val STACK_ROOF_RACK = "roof_rack"

    /**
     * Height presets; each sets only heightMm and passes includedInBase = false, so none starts
     * active.
     */
    val ROOF_PRESETS = listOf(
        RigAddon(id = "roof_ac", name = "Rooftop Air Conditioner", heightMm = 260, includedInBase = false),
        RigAddon(id = "coach_hvac", name = "Coach / Bus HVAC Roof Pod", heightMm = 300, includedInBase = false),
        RigAddon(id = "vast_dish", name = "Auto VAST Satellite Dish (Folded)", heightMm = 195, includedInBase = false),
        RigAddon(id = "solar_vent", name = "Solar Panels / Vent Hatch / Starlink", heightMm = 100, includedInBase = false),
        RigAddon(id = "float_vent", name = "Horse Float Roof Vent / Hay Rack", heightMm = 220, includedInBase = false),
        RigAddon(id = "cab_fairing", name = "Cab Wind Deflector / Exhaust Stack", heightMm = 300, includedInBase = false),
        RigAddon(
            id = "roof_rack",
            name = "Roof Rack / Platform",
            heightMm = 90,
            includedInBase = false,
            stackGroup = STACK_ROOF_RACK
        ),
        RigAddon(
            id = "rooftop_tent",
            name = "Rooftop Tent (on Rack)",
            heightMm = 320,
            includedInBase = false,
            stackGroup = STACK_ROOF_RACK
        ),
        RigAddon(
            id = "boat_loader",
            name = "Boat Loader / Tinnie (on Rack)",
            heightMm = 450,
            includedInBase = false,
            stackGroup = STACK_ROOF_RACK
        )
    )

    /**
     * Only lengthMm is given here, so includedInBase, heightMm and stackGroup take RigAddon's
     * defaults.
     */
    val LENGTH_PRESETS = listOf(
        RigAddon(id = "bullbar", name = "Bullbar / Roo Bar", lengthMm = 250),
        RigAddon(id = "bike_rack", name = "Rear Bike Rack", lengthMm = 550),
        RigAddon(id = "spare_carrier", name = "Rear Spare / Jerry Carrier", lengthMm = 350),
        RigAddon(id = "gen_box", name = "Drawbar / Rear Generator Box", lengthMm = 450),
        RigAddon(id = "tailgate_lifter", name = "Tailgate Lifter / Rear Loader", lengthMm = 450)
    )
}

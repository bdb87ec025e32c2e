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
     * Shared stackWithId for the rack, rooftop tent and boat loader; the rack preset's own id is
     * this same string.
     */
    const val STACK_ROOF_RACK = "roof_rack"

    /**
     * Height presets; each sets only heightDelta and passes enabled = false, so none starts
     * active.
     */
    val ROOF_PRESETS = listOf(
        RigAddon(id = "roof_ac", label = "Rooftop Air Conditioner", heightDelta = 260, enabled = false),
        RigAddon(id = "coach_hvac", label = "Coach / Bus HVAC Roof Pod", heightDelta = 300, enabled = false),
        RigAddon(id = "vast_dish", label = "Auto VAST Satellite Dish (Folded)", heightDelta = 195, enabled = false),
        RigAddon(id = "solar_vent", label = "Solar Panels / Vent Hatch / Starlink", heightDelta = 100, enabled = false),
        RigAddon(id = "float_vent", label = "Horse Float Roof Vent / Hay Rack", heightDelta = 220, enabled = false),
        RigAddon(id = "cab_fairing", label = "Cab Wind Deflector / Exhaust Stack", heightDelta = 300, enabled = false),
        RigAddon(
            id = "roof_rack",
            label = "Roof Rack / Platform",
            heightDelta = 90,
            enabled = false,
            stackWithId = STACK_ROOF_RACK
        ),
        RigAddon(
            id = "rooftop_tent",
            label = "Rooftop Tent (on Rack)",
            heightDelta = 320,
            enabled = false,
            stackWithId = STACK_ROOF_RACK
        ),
        RigAddon(
            id = "boat_loader",
            label = "Boat Loader / Tinnie (on Rack)",
            heightDelta = 450,
            enabled = false,
            stackWithId = STACK_ROOF_RACK
        )
    )

    /**
     * Only lengthDelta is given here, so enabled, heightDelta and stackWithId take RigAddon's
     * defaults.
     */
    val LENGTH_PRESETS = listOf(
        RigAddon(id = "bullbar", label = "Bullbar / Roo Bar", lengthDelta = 250),
        RigAddon(id = "bike_rack", label = "Rear Bike Rack", lengthDelta = 550),
        RigAddon(id = "spare_carrier", label = "Rear Spare / Jerry Carrier", lengthDelta = 350),
        RigAddon(id = "gen_box", label = "Drawbar / Rear Generator Box", lengthDelta = 450),
        RigAddon(id = "tailgate_lifter", label = "Tailgate Lifter / Rear Loader", lengthDelta = 450)
    )
}

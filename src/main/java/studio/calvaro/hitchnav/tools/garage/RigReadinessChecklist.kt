/*
 * Holds fixed pre-departure checklists for each rig preset, each made of a title plus ordered
 * categories of item strings. getCategoriesForPreset is the only source of items.
 * getFlatItemsForPreset joins those categories into one list, and the walkaround session steps
 * through that flat list and refers to each item by its position in it. getTitleForPreset gives
 * the heading announced when a session starts. Nothing is cached or changed: each call builds new
 * lists, so callers can keep the results without sharing any state.
 */
package studio.calvaro.hitchnav.tools.garage

import studio.calvaro.hitchnav.core.data.RigPreset

/**
 * A singleton with no fields, so each method is a pure lookup by preset and there is no shared
 * state to guard between threads.
 */
object RigReadinessChecklist {

    /**
     * The when is an expression with no else branch, so it must name every preset. Adding a preset
     * stops compilation until that preset gets a title here and a branch in
     * getCategoriesForPreset.
     */
    fun getTitleForPreset(preset: RigPreset): String = when (preset) {
        RigPreset.CARAVAN_4WD -> "Car & Caravan Pre-Departure Check"
        RigPreset.HORSE_FLOAT_TRAILER -> "Horse Float / Trailer Pre-Departure Check"
        RigPreset.CAMPER_TRAILER -> "Car & Camper Trailer Pre-Departure Check"
        RigPreset.MOTORHOME -> "Motorhome Pre-Departure Check"
        RigPreset.MOTORHOME_FLAT_TOW -> "Motorhome & Flat-Tow Car Check"
        RigPreset.CAMPERVAN -> "Van / Campervan Pre-Departure Check"
        RigPreset.BUS_TRUCK_CONVERSION -> "Expedition Truck Pre-Start Check"
        RigPreset.COACH_BUS -> "Coach / Bus Pre-Start Check"
        RigPreset.GENERAL_ACCESS_TRUCK -> "Rigid / Heavy Truck NHVR Circle Check"
        RigPreset.FIFTH_WHEELER -> "5th Wheeler / Gooseneck Check"
        RigPreset.SLIDE_ON_CAMPER -> "Slide-On / Ute Canopy Check"
    }

    /**
     * Joins category items in category order, so an item's position in the result is its step
     * index. For CARAVAN_4WD, categories of 6, 6 and 4 items give 16 entries, and index 6 is the
     * first EXTERIOR & RUNNING GEAR item. Reordering or inserting items shifts the indices that
     * stored completion sets point to.
     */
    fun getFlatItemsForPreset(preset: RigPreset): List<String> {
        return getCategoriesForPreset(preset).flatMap { it.items }
    }

    /**
     * Each branch lists its categories in the order their items are stepped through. Every branch
     * has at least one category with items, so a walkaround started for any of these presets has
     * steps.
     */
    fun getCategoriesForPreset(preset: RigPreset): List<ReadinessCheckCategory> = when (preset) {
        RigPreset.CARAVAN_4WD -> listOf(
            ReadinessCheckCategory("COUPLING & DRAWBAR", listOf(
                "Coupling fully seated and locked on tow ball or off-road pin",
                "Safety chains crossed underneath drawbar with rated shackles",
                "Breakaway cable clipped to vehicle chassis eyelet",
                "7/12-pin trailer plug and 50A Anderson plug firmly seated",
                "Jockey wheel raised and stowed",
                "Caravan handbrake fully released"
            )),
            ReadinessCheckCategory("EXTERIOR & RUNNING GEAR", listOf(
                "All 4 corner stabiliser legs wound up and pinned",
                "Wheel chocks and levelling ramps packed",
                "Awning rolled in and travel locks clicked shut",
                "TV antenna wound down and gas valves closed",
                "240V mains lead and water hoses disconnected and stowed",
                "External locker doors locked and towing mirrors fitted"
            )),
            ReadinessCheckCategory("INTERIOR & HATCHES", listOf(
                "Fridge switched to 12V DC with travel catch engaged",
                "12V water pump turned off",
                "Roof hatches, vents, and windows double-latched",
                "Cupboards, drawers, and shower screen locked"
            ))
        )
        // Two categories of 4 items each give an 8-step flat list; the float body checks start at
        // index 4.
        RigPreset.HORSE_FLOAT_TRAILER -> listOf(
            ReadinessCheckCategory("HITCH & BRAKES", listOf(
                "Tow coupling locked on 50 mm ball or heavy-duty pin with safety clip",
                "Safety chains crossed under drawbar with rated D-shackles",
                "Breakaway cable clipped to chassis and trailer plug seated",
                "Electric brake controller tested and jockey wheel raised and stowed"
            )),
            ReadinessCheckCategory("FLOAT BODY & LOAD", listOf(
                "Rear ramp and storm doors pinned and double-latched",
                "Chest bars, breeching bars, and divider pins locked securely",
                "Side access door locked, roof vents set, and tyres/wheel nuts checked",
                "Load balanced cleanly and brake/indicator lights verified"
            ))
        )
        // 4 hitch items, then 3 canvas and kitchen items, for 7 steps.
        RigPreset.CAMPER_TRAILER -> listOf(
            ReadinessCheckCategory("HITCH & DRAWBAR", listOf(
                "Polyblock / DO35 head locked with safety clip inserted",
                "Safety chains crossed and connected with rated D-shackles",
                "Breakaway lanyard connected and trailer plug seated",
                "Jockey wheel stowed and trailer handbrake released"
            )),
            ReadinessCheckCategory("CANVAS & KITCHEN", listOf(
                "Canvas tucked inside perimeter seals and latches locked",
                "Stabiliser legs retracted and spare tyre bracket tight",
                "Slide-out kitchen pinned and gas cylinder valve closed"
            ))
        )
        // 4 exterior items, then 2 interior ones, for 6 steps.
        RigPreset.MOTORHOME -> listOf(
            ReadinessCheckCategory("SYSTEMS & EXTERIOR", listOf(
                "Engine oil, coolant, fuel, and AdBlue levels checked",
                "Levelling jacks retracted and slide-outs locked in",
                "Shore power cord, water hose, and dump pipe stowed",
                "Awning retracted, entry step up, and bay doors locked"
            )),
            ReadinessCheckCategory("INTERIOR", listOf(
                "LPG valves off, roof vents shut, TV/sat dish lowered",
                "Fridge, cupboards, and sliding doors latched"
            ))
        )
        // Three motorhome and A-frame checks sit at indices 0 to 2, and three towed-car checks at
        // indices 3 to 5.
        RigPreset.MOTORHOME_FLAT_TOW -> listOf(
            ReadinessCheckCategory("MOTORHOME & A-FRAME", listOf(
                "Motorhome jacks, slide-outs, awning, step, 240V, and gas stowed",
                "A-frame shank pinned, arms latched, and baseplate lynch pins in",
                "Safety cables crossed and breakaway lanyard attached"
            )),
            ReadinessCheckCategory("TOWED CAR", listOf(
                "Transmission and transfer case set for flat towing",
                "Steering unlocked, handbrake released, auxiliary brake armed",
                "Umbilical cable plugged in and rear lights tested"
            ))
        )
        // A single category of 3 combined items, the shortest list here.
        RigPreset.CAMPERVAN -> listOf(
            ReadinessCheckCategory("INTERIOR & PERIMETER", listOf(
                "Pop-top roof clamped down and rear bed locked in travel mode",
                "Gas knobs isolated, fridge latch shut, swivel seats locked forward",
                "240V lead unplugged, awning wound in, and sliding doors shut"
            ))
        )
        RigPreset.BUS_TRUCK_CONVERSION -> listOf(
            ReadinessCheckCategory("EXPEDITION TRUCK PRE-START", listOf(
                "Fluids checked, air tanks drained, air pressure built to cut-out",
                "Park brake and low-air buzzer tested; UHF set to Ch 40",
                "Wheel nuts, tyre pressures, and dual wheels clear of stones",
                "Roof hatches, lockers, spare carrier, and recovery gear locked"
            ))
        )
        RigPreset.COACH_BUS -> listOf(
            ReadinessCheckCategory("COACH PRE-START & AIR BRAKES", listOf(
                "Engine oil, coolant, fuel, and AdBlue levels checked",
                "Air tanks drained, build-up pressure verified, and low-air warning tested",
                "Suspension kneeling / ride-height level and all tyres checked"
            )),
            ReadinessCheckCategory("DOORS, BINS & SAFETY", listOf(
                "All under-floor luggage bin doors locked and mirrors adjusted",
                "Emergency exits, hammers, first-aid kit, and fire extinguisher checked",
                "All indicator, brake, and clearance marker lights working"
            ))
        )
        // One category of 5 items. Category names are left out of the flat list, so the walkaround
        // steps never read them out.
        RigPreset.GENERAL_ACCESS_TRUCK -> listOf(
            ReadinessCheckCategory("NHVR CIRCLE CHECK", listOf(
                "Fluids, coolant, fuel, and AdBlue checked; air tanks drained",
                "Air brake cut-out pressure, park brake, and low-air buzzer tested",
                "Wheel nuts, hub seals, dual tyres, and mudflaps checked",
                "Load restraint straps, curtains, rear doors, and tailgate lifter locked",
                "Clearance marker lights working, UHF on Ch 40, and rig height confirmed"
            ))
        )
        RigPreset.FIFTH_WHEELER -> listOf(
            ReadinessCheckCategory("KINGPIN & CLEARANCES", listOf(
                "Kingpin seated in 5th wheel jaws and tug test completed",
                "Breakaway cable, 7/12-pin plug, and landing gear retracted",
                "Tub rail clearance and tailgate clearance verified",
                "Slide-outs, awning, roof hatches, and brake controller tested"
            ))
        )
        RigPreset.SLIDE_ON_CAMPER -> listOf(
            ReadinessCheckCategory("TIE-DOWNS & LOAD", listOf(
                "Turnbuckle tie-downs tensioned and lock pins inserted",
                "Corner camper jacks raised or stowed and Anderson plug secured",
                "Airbags/springs inflated and wheel nuts checked",
                "Pop-top clamped, entry step folded, gas off, and fridge latched"
            ))
        )
    }
}

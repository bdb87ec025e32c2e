/*
 * Lists every cockpit screen along with its route id, its display title and subtitle, a longer
 * note, a spoken example, and two grouping flags. The companion builds the home-screen groupings
 * once, partly from the isTool flag in declaration order and partly from hand-written lists. It
 * also resolves a route id back to its entry. An empty string in any text field means that screen
 * has no such text.
 */
package studio.calvaro.hitchnav.ui

/**
 * isTool defaults to true, so every entry that does not pass false is a tool; isSafetyCommunity
 * defaults to false.
 */
internal enum class CockpitDestination(
    val routeId: String,
    val title: String,
    val subtitle: String,
    val phaseNote: String,
    val voiceHint: String,
    val isTool: Boolean = true,
    val isSafetyCommunity: Boolean = false,
) {
    /**
     * The screens from HOME through BUSH_TELEGRAPH all set isTool to false, so none of them
     * appears in tools or primaryHomeTools.
     */
    HOME(
        routeId = "home",
        title = "HITCHNAV",
        subtitle = "",
        phaseNote = "",
        voiceHint = "",
        isTool = false,
    ),
    SETTINGS(
        routeId = "settings",
        title = "SETTINGS",
        subtitle = "",
        phaseNote = "",
        voiceHint = "",
        isTool = false,
    ),
    VOICE_BENCH(
        routeId = "voice_bench",
        title = "VOICE TEST BENCH",
        subtitle = "",
        phaseNote = "",
        voiceHint = "",
        isTool = false,
    ),
    WHAT_HITCH_LEARNED(
        routeId = "what_hitch_learned",
        title = "WHAT HITCH HAS LEARNED",
        subtitle = "Accent fixes, personal phrases, habits & place nicknames",
        phaseNote = "",
        voiceHint = "Try: \"What have you learned?\"",
        isTool = false,
    ),
    /**
     * The five entries that set isSafetyCommunity are also listed by hand in safetyCommunityTools,
     * and nothing links the flag to that list, so both must be changed together.
     */
    EMERGENCY_MEDICAL(
        routeId = "emergency_medical",
        title = "EMERGENCY MEDICAL & ICE",
        subtitle = "Offline hospitals, 000 & ICE card",
        phaseNote = "",
        voiceHint = "Try: \"I need a hospital\"",
        isTool = false,
        isSafetyCommunity = true,
    ),
    TRIP_GUARDIAN(
        routeId = "trip_guardian",
        title = "TRIP GUARDIAN",
        subtitle = "Off - Tap to enable",
        phaseNote = "",
        voiceHint = "Try: \"Check me in\"",
        isTool = false,
        isSafetyCommunity = true,
    ),
    CAMP_MATE(
        routeId = "camp_mate",
        title = "CAMP MATE",
        subtitle = "Off - Tap to enable",
        phaseNote = "",
        voiceHint = "",
        isTool = false,
        isSafetyCommunity = true,
    ),
    UHF_CAMP_YARN(
        routeId = "uhf_camp_yarn",
        title = "UHF CAMP YARN",
        subtitle = "Off - Tap to enable",
        phaseNote = "",
        voiceHint = "Try: \"Is anyone on UHF nearby?\"",
        isTool = false,
        isSafetyCommunity = true,
    ),
    BUSH_TELEGRAPH(
        routeId = "bush_telegraph",
        title = "BUSH TELEGRAPH",
        subtitle = "Off - Tap to enable",
        phaseNote = "",
        voiceHint = "",
        isTool = false,
        isSafetyCommunity = true,
    ),
    /**
     * This is the first entry left with the default isTool, and tools follows declaration order,
     * so moving entries reorders tools and primaryHomeTools.
     */
    NAVIGATOR(
        routeId = "navigator",
        title = "NAVIGATOR",
        subtitle = "Offline Route Guidance Ready • GPS Locked",
        phaseNote = "Rig-safe turn-by-turn guidance with offline fallback and Aussie speech.",
        voiceHint = "Try: \"Guide me to Roma\"",
    ),
    MAP(
        routeId = "map",
        title = "MAP",
        subtitle = "Live Fuel Prices, Hazards, Dump Points & Water",
        phaseNote = "Offline map with fuel, hazards, coverage overlays, dump points and water.",
        voiceHint = "Try: \"Find cheap diesel near Gympie\"",
    ),
    TRIP_PLANNER(
        routeId = "trip_planner",
        title = "SAVED TRIPS",
        subtitle = "Synced Trips from plan.roadtrip.example & Rig Pair",
        phaseNote = "Launch multi-day trips synced from plan.roadtrip.example or imported via .hitchnav.json.",
        voiceHint = "Try: \"Open saved trips\"",
    ),
    FUEL_LOGBOOK(
        routeId = "fuel_logbook",
        title = "FUEL & LOG BOOK",
        subtitle = "Refills, Fuel Discounts & Trip Events",
        phaseNote = "Fuel prices, discount dockets, fill-up records and Free-Drive trip logs.",
        voiceHint = "Try: \"Log 60 litres of diesel\"",
    ),
    CAMPS_STOPS(
        routeId = "camps_stops",
        title = "CAMPS & STOPS",
        subtitle = "Amenity Filters & Favourite Camps Offline",
        phaseNote = "Find camps, rest areas, drinking water and dump points 100% offline.",
        voiceHint = "Try: \"Find a free camp with water near Roma\"",
    ),
    TRACER(
        routeId = "tracer",
        title = "TRACER",
        subtitle = "Trace Your Steps • Mark Spot & Smart Backtrack",
        phaseNote = "Mark a spot and follow your breadcrumb trail or compass straight back.",
        voiceHint = "Try: \"Mark this spot\"",
    ),
    COVERAGE(
        routeId = "coverage",
        title = "COVERAGE & ROAD CHECK",
        subtitle = "Cellular Coverage of all Networks",
        phaseNote = "Check offline 4G and external-antenna mobile coverage across Australia.",
        voiceHint = "Try: \"What is Telstra coverage like in Longreach?\"",
    ),
    GARAGE(
        routeId = "garage",
        title = "GARAGE",
        subtitle = "Rigs, Vehicles & Tow Profiles",
        phaseNote = "Manage your tow vehicle, caravan dimensions and hands-free walkaround check.",
        voiceHint = "Try: \"Start my walkaround check\"",
    ),
    ANTENNA_DIRECTOR(
        routeId = "antenna_director",
        title = "ANTENNA DIRECTOR",
        subtitle = "TV Towers & Optus VAST Dish",
        phaseNote = "Point your Free-to-Air TV aerial or Optus VAST satellite dish 100% offline.",
        voiceHint = "Try: \"Which way is the TV tower?\"",
    ),
    STORM_TRACKER(
        routeId = "storm_tracker",
        title = "STORM TRACKER",
        subtitle = "Live Storm Cells, Gusts & Awning Watch",
        phaseNote = "Track approaching severe storm cells, live wind gusts, and overnight awning watch.",
        voiceHint = "",
    ),
    /**
     * Unlike STORM_TRACKER, this entry sets isTool to false, so it stays out of every derived
     * list.
     */
    STORM_RADAR_MAP(
        routeId = "storm_radar_map",
        title = "STORM RADAR",
        subtitle = "Animated 256 km BOM Storm Radar",
        phaseNote = "Clutter-free 6-frame animated BOM storm radar centred on your camp.",
        voiceHint = "",
        isTool = false,
    ),
    /**
     * SPIRIT_LEVEL is in utilityTools even though it is not a tool, which means utilityTools is
     * not a subset of tools.
     */
    SPIRIT_LEVEL(
        routeId = "spirit_level",
        title = "SPIRIT LEVEL",
        subtitle = "Caravan Side-to-Side & Jockey Wheel Level",
        phaseNote = "Level your caravan side-to-side and front-to-back 100% offline.",
        voiceHint = "",
        isTool = false,
    ),
    /**
     * ROADSIDE_ASSISTANCE has isTool false but is still listed in utilityTools, so filtering tools
     * by utilityTools never reaches it.
     */
    ROADSIDE_ASSISTANCE(
        routeId = "roadside_assistance",
        title = "ROADSIDE ASSISTANCE",
        subtitle = "Breakdown location, club cover & 000",
        phaseNote = "100% offline GPS breakdown coordinates, club call & SMS.",
        voiceHint = "",
        isTool = false,
    );

    companion object {
        /**
         * Evaluated once when the companion is initialised, this holds NAVIGATOR, MAP,
         * TRIP_PLANNER, FUEL_LOGBOOK, CAMPS_STOPS, TRACER, COVERAGE, GARAGE, ANTENNA_DIRECTOR and
         * STORM_TRACKER.
         */
        val tools: List<CockpitDestination> = entries.filter { it.isTool }
        /**
         * The order here is fixed by hand and does not follow declaration order.
         */
        val utilityTools: List<CockpitDestination> = listOf(
            STORM_TRACKER, ANTENNA_DIRECTOR, SPIRIT_LEVEL, TRACER, COVERAGE, ROADSIDE_ASSISTANCE
        )
        /**
         * Removing utilityTools from tools leaves NAVIGATOR, MAP, TRIP_PLANNER, FUEL_LOGBOOK,
         * CAMPS_STOPS and GARAGE; TRACER, COVERAGE, ANTENNA_DIRECTOR and STORM_TRACKER drop out.
         */
        val primaryHomeTools: List<CockpitDestination> = tools.filter { it !in utilityTools }
        val safetyCommunityTools: List<CockpitDestination> = listOf(
            EMERGENCY_MEDICAL, TRIP_GUARDIAN, CAMP_MATE, UHF_CAMP_YARN, BUSH_TELEGRAPH
        )

        /**
         * Matching is exact and case-sensitive, and an unknown or empty id gives null. Because
         * every routeId is distinct, the first match is the only one.
         */
        fun fromRouteId(id: String?): CockpitDestination? = entries.firstOrNull { it.routeId == id }
    }
}

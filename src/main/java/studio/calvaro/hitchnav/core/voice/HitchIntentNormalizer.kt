/*
 * Lists the fixed set of tool names recognised by the voice layer, from routing and fuel search
 * through map edits to emergencies.
 */
package studio.calvaro.hitchnav.core.voice

/**
 * Exact, case-sensitive snake_case strings; Set.contains fails for any other spelling.
 */
val V3_TOOL_NAMES = setOf(
    "navigate_to",
    "add_stop",
    "cancel_route",
    "confirm_detour",
    "set_towing_mode",
    "add_vehicle",
    "remove_vehicle",
    "walkaround_check",
    "voice_control",
    "find_fuel",
    "fuel_discount",
    "find_ev_charger",
    "find_camp",
    "find_supplies",
    "check_coverage",
    "road_ahead_status",
    "mark_spot",
    "save_favorite",
    "backtrack",
    "log_fuel",
    "add_poi",
    "edit_poi",
    "update_amenities",
    "update_map_data",
    "update_hazard",
    "update_fuel_price",
    "guardian_action",
    "medical_emergency",
    "uhf_action",
    "antenna_director",
    "trip_control",
    "roadside_help",
    "driver_fatigue_check",
    "cockpit_control",
    "browse_results",
)

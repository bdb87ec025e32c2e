/*
 * Lists the scenarios a voice line can belong to, grouped by comment into fuel, camps,
 * maintenance, route, tracer, antenna, nudges, startup and a GENERAL fallback. PersonaDeckStore
 * loads and saves one PersistedDeckState per constant, and clearAll drops them all. Reordering
 * constants changes their ordinal values.
 */
package studio.calvaro.hitchnav.core.voice

/**
 * Semantic scenario for a voice line.
 */
enum class PersonaCategory {
    // Fuel & Range
    FUEL_SAVINGS,
    FUEL_EMPTY_STRETCH,
    COVERAGE_PATCHY,

    // Camps
    CAMPS_FOUND,
    GOOD_CAMPSITE,
    WATER_FOUND,
    DUMP_POINT_FOUND,
    SUPPLIES_FOUND,
    EV_CHARGER_FOUND,

    // Maintenance
    MAINTENANCE_DUE,

    // Route lifecycle
    ROUTE_CALCULATING,
    ROUTE_LONG,
    ROUTE_RECALCULATING,
    ROUTE_ARRIVAL,
    WALKAROUND_COMPLETE,
    RIG_MODE_CHANGED,

    // Signal Tracer
    TRACER_STARTED,
    TRACER_RETURN,

    // Antenna alignment
    ANTENNA_LOCKED,

    // Automatic nudges / suggestions
    SUGGESTION_IGNORED,
    USER_FRUSTRATED,
    USER_APOLOGY,
    HITCH_MISTAKE,
    WEATHER_COLD,
    WEATHER_HOT,
    OFFLINE_FALLBACK,
    EMPTY_RESULT,
    ERROR_RECOVERABLE,
    INSTALLATION,

    // Startup greeting
    STARTUP,

    // Fallback
    GENERAL,
}

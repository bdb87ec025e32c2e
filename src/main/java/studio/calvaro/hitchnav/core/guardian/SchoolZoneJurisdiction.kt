/*
 * Binds each of eight Australian jurisdictions to fixed constructor values, so lookups need no
 * computation. Every code string matches its constant's name, and the schedule is free text rather
 * than parsed hours.
 */
package studio.calvaro.hitchnav.core.guardian

/**
 * State-bounded operating fields for the school-zone guardian.
 *
 * Each Australian state or territory carries its own code, display name,
 * default school-zone speed limit (40 km/h, or 25 km/h in SA when
 * children are present) and a summary of the signposted hours.
 */
enum class SchoolZoneJurisdiction(
    val code: String,
    val displayName: String,
    val defaultLimitKmh: Int,
    val scheduleSummary: String
) {
    QLD("QLD", "Queensland", defaultLimitKmh = 40, scheduleSummary = "Mon–Fri 07:00–09:00 & 14:00–16:00"),
    NSW("NSW", "New South Wales", defaultLimitKmh = 40, scheduleSummary = "Mon–Fri 08:00–09:30 & 14:30–16:00"),
    VIC("VIC", "Victoria", defaultLimitKmh = 40, scheduleSummary = "Mon–Fri 08:00–09:30 & 14:30–16:00"),
    TAS("TAS", "Tasmania", defaultLimitKmh = 40, scheduleSummary = "Mon–Fri 08:00–09:30 & 14:30–16:00"),
    WA("WA", "Western Australia", defaultLimitKmh = 40, scheduleSummary = "Mon–Fri 07:30–09:00 & 14:30–16:00"),
    /**
     * This is the only entry below 40 km/h, and its schedule text carries the children-present
     * condition that the numeric limit cannot express.
     */
    SA("SA", "South Australia", defaultLimitKmh = 25, scheduleSummary = "Mon–Fri 08:00–09:30 & 14:30–16:00 (25 km/h when children present)"),
    /**
     * ACT and NT each use one continuous window instead of a morning and an afternoon period.
     */
    ACT("ACT", "Australian Capital Territory", defaultLimitKmh = 40, scheduleSummary = "Mon–Fri 08:00–16:00"),
    NT("NT", "Northern Territory", defaultLimitKmh = 40, scheduleSummary = "Mon–Fri 07:00–17:00")
}

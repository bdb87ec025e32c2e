/*
 * Decides whether a school zone speed limit is in force for a given moment and place in an
 * Australian jurisdiction. evaluateActive resolves the jurisdiction from coordinates, or else from
 * the time zone id. It then parses an optional OSM-style conditional spec, picks a plausible
 * posted limit and rules out weekends. Finally it tests the local time against the spec's windows
 * or the jurisdiction's fixed table. The object holds only immutable lookup data and two compiled
 * regexes.
 */
package studio.calvaro.hitchnav.core.guardian

import java.time.DayOfWeek
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

object SchoolZoneSchedule {
    /**
     * Fixed local-time windows per jurisdiction, used whenever a conditional spec supplies no
     * windows. ACT and NT each have a single daytime window rather than separate morning and
     * afternoon periods.
     */
    private val SCHEDULE_WINDOWS: Map<SchoolZoneJurisdiction, List<SchoolTimeWindow>> = mapOf(
        SchoolZoneJurisdiction.QLD to listOf(
            SchoolTimeWindow(LocalTime.of(7, 0), LocalTime.of(9, 0)),
            SchoolTimeWindow(LocalTime.of(14, 0), LocalTime.of(16, 0)),
        ),
        SchoolZoneJurisdiction.NSW to listOf(
            SchoolTimeWindow(LocalTime.of(8, 0), LocalTime.of(9, 30)),
            SchoolTimeWindow(LocalTime.of(14, 30), LocalTime.of(16, 0)),
        ),
        SchoolZoneJurisdiction.VIC to listOf(
            SchoolTimeWindow(LocalTime.of(8, 0), LocalTime.of(9, 30)),
            SchoolTimeWindow(LocalTime.of(14, 30), LocalTime.of(16, 0)),
        ),
        SchoolZoneJurisdiction.TAS to listOf(
            SchoolTimeWindow(LocalTime.of(8, 0), LocalTime.of(9, 30)),
            SchoolTimeWindow(LocalTime.of(14, 30), LocalTime.of(16, 0)),
        ),
        SchoolZoneJurisdiction.WA to listOf(
            SchoolTimeWindow(LocalTime.of(7, 30), LocalTime.of(9, 0)),
            SchoolTimeWindow(LocalTime.of(14, 30), LocalTime.of(16, 0)),
        ),
        SchoolZoneJurisdiction.SA to listOf(
            SchoolTimeWindow(LocalTime.of(8, 0), LocalTime.of(9, 30)),
            SchoolTimeWindow(LocalTime.of(14, 30), LocalTime.of(16, 0)),
        ),
        SchoolZoneJurisdiction.ACT to listOf(
            SchoolTimeWindow(LocalTime.of(8, 0), LocalTime.of(16, 0)),
        ),
        SchoolZoneJurisdiction.NT to listOf(
            SchoolTimeWindow(LocalTime.of(7, 0), LocalTime.of(17, 0)),
        ),
    )

    /**
     * A jurisdiction missing from the table gets an empty list, which makes evaluateActive report
     * the zone as inactive at every time.
     */
    fun windowsFor(jurisdiction: SchoolZoneJurisdiction): List<SchoolTimeWindow> =
        SCHEDULE_WINDOWS[jurisdiction].orEmpty()

    fun resolveJurisdiction(
        lat: Double? = null,
        lon: Double? = null,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): SchoolZoneJurisdiction {
        if (lat != null && lon != null && lat.isFinite() && lon.isFinite()) {
            // The ACT bounding box is tested before the state lookup, so points inside it resolve
            // to ACT whatever resolveState would return.
            if (lat in -35.92..-35.12 && lon in 148.76..149.40) return SchoolZoneJurisdiction.ACT
            when (StateBorderMonitor.resolveState(lat, lon)) {
                AuStateCode.QLD -> return SchoolZoneJurisdiction.QLD
                AuStateCode.NSW -> return SchoolZoneJurisdiction.NSW
                AuStateCode.VIC -> return SchoolZoneJurisdiction.VIC
                AuStateCode.SA -> return SchoolZoneJurisdiction.SA
                AuStateCode.WA -> return SchoolZoneJurisdiction.WA
                AuStateCode.NT -> return SchoolZoneJurisdiction.NT
                AuStateCode.TAS -> return SchoolZoneJurisdiction.TAS
                null -> Unit
            }
        }
        // Substring match on the lowercase zone id, checked in order. For example, Australia/Eucla
        // contains "eucla" and gives WA, while Australia/Sydney or UTC matches nothing and
        // defaults to NSW.
        val tz = zoneId.id.lowercase()
        return when {
            "brisbane" in tz || "lindeman" in tz -> SchoolZoneJurisdiction.QLD
            "perth" in tz || "eucla" in tz -> SchoolZoneJurisdiction.WA
            "adelaide" in tz -> SchoolZoneJurisdiction.SA
            "darwin" in tz -> SchoolZoneJurisdiction.NT
            "hobart" in tz || "currie" in tz -> SchoolZoneJurisdiction.TAS
            "melbourne" in tz -> SchoolZoneJurisdiction.VIC
            "canberra" in tz -> SchoolZoneJurisdiction.ACT
            else -> SchoolZoneJurisdiction.NSW
        }
    }

    private val TIME_RANGE_REGEX = Regex("""(\d{1,2}):(\d{2})\s*[-–]\s*(\d{1,2}):(\d{2})""")
    private val CONDITIONAL_LIMIT_REGEX = Regex("""^\s*(\d{2,3})\s*@""")

    /**
     * Returns null for null, blank or unrecognised input; the limit and the windows may each be
     * absent. For "40 @ (Mo-Fr 08:00-09:30,14:30-16:00)" the limit is 40, the windows are
     * 08:00–09:30 and 14:30–16:00, and weekdaysOnly is true.
     */
    fun parseConditionalOsmSpec(raw: String?): ConditionalSchoolRule? {
        val spec = raw?.trim().orEmpty()
        if (spec.isEmpty()) return null
        val limit = CONDITIONAL_LIMIT_REGEX.find(spec)?.groupValues?.getOrNull(1)?.toIntOrNull()
        val windows = TIME_RANGE_REGEX.findAll(spec).mapNotNull { match ->
            val (h1, m1, h2, m2) = match.destructured
            // LocalTime.of throws on values such as 25:00, so that one range is dropped rather
            // than failing the whole parse.
            runCatching {
                SchoolTimeWindow(
                    LocalTime.of(h1.toInt(), m1.toInt()),
                    LocalTime.of(h2.toInt(), m2.toInt()),
                )
            }.getOrNull()
        }.toList()
        if (windows.isEmpty() && limit == null) return null
        val lower = spec.lowercase()
        // The last clause binds as (no "sa") and (no "su"). The rule is therefore weekdays-only
        // when it names Mo-Fr or school, or when neither substring appears anywhere.
        val weekdaysOnly = lower.contains("mo-fr") ||
            lower.contains("mo - fr") ||
            lower.contains("school") ||
            !lower.contains("sa") && !lower.contains("su")
        return ConditionalSchoolRule(limitKmh = limit, weekdaysOnly = weekdaysOnly, windows = windows)
    }

    fun evaluateActive(
        lat: Double? = null,
        lon: Double? = null,
        zonedDateTime: ZonedDateTime = ZonedDateTime.now(),
        conditionalSpec: String? = null,
        explicitLimitKmh: Int? = null,
    ): SchoolZoneEvalResult {
        val zoneId = zonedDateTime.zone
        val jurisdiction = resolveJurisdiction(lat, lon, zoneId)
        val day = zonedDateTime.dayOfWeek
        val time = zonedDateTime.toLocalTime()
        val conditional = parseConditionalOsmSpec(conditionalSpec)
        // Posted limit from the conditional spec or the caller, only if plausible (15..100 km/h).
        val limitKmh = conditional?.limitKmh?.takeIf { it in 15..100 }
            ?: explicitLimitKmh?.takeIf { it in 15..100 }
        // The effective limit falls back to the jurisdiction default, while the raw limitKmh stays
        // null when neither source was plausible.
        val effectiveLimitKmh = limitKmh ?: jurisdiction.defaultLimitKmh

        // A weekend is inactive unless a parsed rule exists that is not weekdays-only; its windows
        // then decide.
        if (day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY) {
            if (conditional == null || conditional.weekdaysOnly) {
                return SchoolZoneEvalResult(
                    jurisdiction,
                    false,
                    effectiveLimitKmh,
                    "Weekend — school zones inactive",
                    limitKmh,
                )
            }
        }

        // A limit-only spec such as "40 @ school" has no windows, so it still uses the
        // jurisdiction table.
        val windows = conditional?.windows?.takeIf { it.isNotEmpty() } ?: windowsFor(jurisdiction)
        val inWindow = windows.any { it.contains(time) }
        return SchoolZoneEvalResult(
            jurisdiction,
            inWindow,
            effectiveLimitKmh,
            if (inWindow) {
                "Active weekday school hours (${jurisdiction.code})"
            } else {
                "Outside ${jurisdiction.code} school zone hours (${jurisdiction.scheduleSummary})"
            },
            limitKmh,
        )
    }
}

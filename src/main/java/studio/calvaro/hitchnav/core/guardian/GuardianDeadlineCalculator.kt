/*
 * Holds the time, distance and text rules behind the Guardian check-in feature. It computes the
 * next check-in deadline from a mode, and decides safe-zone status changes from the distance to
 * home. It decides when a pre-blackspot prompt is due, and formats destination, rig, age and
 * deadline strings for display and payloads. Every function is pure and takes the current time as
 * a parameter, so results are repeatable and can be tested with fixed clocks. The constants are
 * the shared thresholds that the lookahead and the heartbeat code depend on.
 */
package studio.calvaro.hitchnav.core.guardian

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sqrt

object GuardianDeadlineCalculator {

    const val STAGE_1_LEAD_MS = 2L * 60L * 60L * 1000L
    const val STAGE_2_LEAD_MS = 30L * 60L * 1000L
    const val GRACE_WINDOW_MS = 15L * 60L * 1000L
    /**
     * The enter radius is smaller than the exit radius, which gives hysteresis: between 500 m and
     * 2 km the status stays as it is.
     */
    const val SAFE_ZONE_ENTER_METERS = 500.0
    const val SAFE_ZONE_EXIT_METERS = 2_000.0
    const val BLACKSPOT_MIN_KM = 25.0
    const val BLACKSPOT_COOLDOWN_MS = 6L * 60L * 60L * 1000L
    /**
     * A blackspot prompt is only offered when the deadline is less than this far away.
     */
    const val BLACKSPOT_MAX_DEADLINE_MS = 24L * 60L * 60L * 1000L

    fun computeNextDeadlineMs(
        nowMs: Long,
        mode: GuardianMode,
        anchorHour: Int = 20,
        anchorMinute: Int = 0,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): Long {
        // Modes that are not anchored daily just add their hour count to now, with no calendar or
        // time-zone logic.
        if (mode.isAnchoredDaily().not()) {
            return nowMs + mode.hours * 60L * 60L * 1000L
        }
        val now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(nowMs), zoneId)
        // Out-of-range anchors are clamped rather than rejected, so an hour of 25 becomes 23:00.
        val anchorTime = LocalTime.of(anchorHour.coerceIn(0, 23), anchorMinute.coerceIn(0, 59))
        val eveningCutoff = LocalTime.of(6, 0)
        val todayAnchor = now.toLocalDate().atTime(anchorTime).atZone(zoneId)
        return when (mode) {
            GuardianMode.DAILY_ANCHORED ->
                if (now.toLocalTime().isBefore(eveningCutoff)) {
                    todayAnchor
                } else {
                    todayAnchor.plusDays(1)
                }
            // Bush-camp modes land on the anchor time two or three calendar days ahead, not a flat
            // 48 or 72 hours from now.
            GuardianMode.BUSH_CAMP_48H -> todayAnchor.plusDays(2)
            GuardianMode.BUSH_CAMP_72H -> todayAnchor.plusDays(3)
            else -> now.plusHours(mode.hours.toLong())
        }.toInstant().toEpochMilli()
    }

    fun evaluateSafeZoneTransition(
        currentStatus: GuardianStatus,
        distanceToHomeMeters: Double,
    ): SafeZoneDecision {
        // OFF always stays OFF and raises neither flag.
        if (currentStatus == GuardianStatus.OFF) {
            return SafeZoneDecision(GuardianStatus.OFF, false, false)
        }
        if (distanceToHomeMeters <= SAFE_ZONE_ENTER_METERS) {
            // The second flag is true only on the first entry into the zone, so repeated location
            // updates inside 500 m do not raise it again.
            val muted = currentStatus != GuardianStatus.SNOOZED_SAFE_ZONE
            return SafeZoneDecision(
                GuardianStatus.SNOOZED_SAFE_ZONE,
                muted,
                false,
            )
        }
        // Only a snoozed status goes back to ACTIVE, and only beyond 2 km, with the third flag
        // set. At 1 km from home a snoozed status stays snoozed.
        if (
            distanceToHomeMeters > SAFE_ZONE_EXIT_METERS &&
            currentStatus == GuardianStatus.SNOOZED_SAFE_ZONE
        ) {
            return SafeZoneDecision(
                GuardianStatus.ACTIVE,
                false,
                true,
            )
        }
        // The band between the radii, and any other non-snoozed status outside 500 m, keeps the
        // current status unchanged.
        return SafeZoneDecision(currentStatus, false, false)
    }

    fun formatPlannedDestination(
        activeDestination: String?,
        primaryCorridor: String?,
        expectedReturnNote: String?,
    ): String {
        val dest = activeDestination?.trim().orEmpty()
        val corridor = primaryCorridor?.trim().orEmpty()
        val note = expectedReturnNote?.trim().orEmpty()
        // Blank or null inputs count as absent after trimming, and the fixed fallback is used only
        // when both destination and corridor are empty.
        val base = when {
            dest.isNotEmpty() && corridor.isNotEmpty() -> "$dest via $corridor"
            dest.isNotEmpty() -> dest
            corridor.isNotEmpty() -> corridor
            else -> "Touring Australia"
        }
        // A note is appended in parentheses. For example, "Broome", "Great Northern Hwy" and "back
        // Friday" give "Broome via Great Northern Hwy (back Friday)".
        return if (note.isNotEmpty()) "$base ($note)" else base
    }

    fun formatRigSummary(
        rigDescription: String?,
        rego: String?,
        estimatedRangeKm: Int?,
        fuelLoggedAtMs: Long?,
        nowMs: Long,
    ): String {
        val desc = rigDescription?.trim().orEmpty()
        val plate = rego?.trim().orEmpty()
        val parts = mutableListOf<String>()
        when {
            desc.isNotEmpty() && plate.isNotEmpty() -> parts.add("$desc ($plate)")
            desc.isNotEmpty() -> parts.add(desc)
            plate.isNotEmpty() -> parts.add("Rego $plate")
        }
        // Range is shown only when it is positive, and the age only when a positive log time
        // exists. For example, "Ute", "ABC123" and 600 logged three hours ago give "Ute (ABC123) •
        // Est. ~600 km range — logged 3h ago".
        if (estimatedRangeKm != null && estimatedRangeKm > 0) {
            val logged = fuelLoggedAtMs?.takeIf { it > 0L }
            val age = logged?.let { formatAge(nowMs - it) }
            val rangePart = buildString {
                append("Est. ~")
                append(estimatedRangeKm)
                append(" km range")
                if (age != null) append(" — logged ").append(age)
            }
            parts.add(rangePart)
        }
        // With no description, plate or range, the list joins to an empty string, and the fallback
        // label is returned.
        return parts.joinToString(" • ").ifBlank { "Touring Rig" }
    }

    fun formatAge(elapsedMs: Long): String {
        // Negative elapsed time is treated as zero. Each unit truncates, so 90 minutes gives "1h
        // ago" and 59 seconds gives "just now".
        val minutes = elapsedMs.coerceAtLeast(0L) / 60_000L
        val hours = minutes / 60
        val days = hours / 24
        return when {
            days >= 1 -> "${days}d ago"
            hours >= 1 -> "${hours}h ago"
            minutes >= 1 -> "${minutes}m ago"
            else -> "just now"
        }
    }

    fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val earthRadius = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = kotlin.math.sin(dLat / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * kotlin.math.sin(dLon / 2).pow(2)
        // Clamping `a` to [0, 1] keeps floating-point rounding from pushing asin outside its
        // domain for near-antipodal points.
        val c = 2 * asin(sqrt(a.coerceIn(0.0, 1.0)))
        return earthRadius * c
    }

    fun formatDeadlineReadable(deadlineMs: Long, zoneId: ZoneId = ZoneId.systemDefault()): String {
        // Zero or negative means no deadline is set, so no date is built from epoch values.
        if (deadlineMs <= 0L) return "Not scheduled"
        val zdt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(deadlineMs), zoneId)
        val hour12 = when {
            // Converts to a 12-hour clock: 00:15 becomes 12:15 AM, 12:30 stays 12:30 PM, and 13:05
            // becomes 1:05 PM.
            zdt.hour == 0 -> 12
            zdt.hour > 12 -> zdt.hour - 12
            else -> zdt.hour
        }
        val amPm = if (zdt.hour < 12) "AM" else "PM"
        // Builds a three-letter weekday such as "Mon" from the enum name, independent of device
        // locale.
        val day = zdt.dayOfWeek.name.lowercase(Locale.US).replaceFirstChar { it.uppercase() }.take(3)
        return String.format(Locale.US, "%s %d:%02d %s", day, hour12, zdt.minute, amPm)
    }

    fun computeGraceExpiresMs(deadlineUtcMs: Long): Long = deadlineUtcMs + GRACE_WINDOW_MS

    fun shouldPromptPreBlackspot(
        deadZoneKm: Double,
        lastPromptMs: Long,
        nowMs: Long,
        deadlineMs: Long,
    ): Boolean {
        if (deadZoneKm < BLACKSPOT_MIN_KM) return false
        // A lastPromptMs of zero means no earlier prompt, so the six-hour cooldown only applies
        // after a real prompt.
        if (lastPromptMs > 0L && nowMs - lastPromptMs < BLACKSPOT_COOLDOWN_MS) {
            return false
        }
        val msUntilDeadline = deadlineMs - nowMs
        // The deadline must be strictly in the future and under 24 hours away. A deadline already
        // passed, or one 30 hours out, gives false.
        return msUntilDeadline in 1..<BLACKSPOT_MAX_DEADLINE_MS
    }
}

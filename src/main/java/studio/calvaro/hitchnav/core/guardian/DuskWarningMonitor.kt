/*
 * Decides, at most once per local day, whether to warn a driving user that sunset is near.
 * evaluate rejects disabled, stationary or missing positions and derives today's sunset from the
 * companion's solar approximation. It returns an alert only when sunset is 1 to 60 minutes away.
 * lastAlertDate, guarded by lock, records the day already warned, and reset clears it so another
 * alert can fire that same day.
 */
package studio.calvaro.hitchnav.core.guardian

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

class DuskWarningMonitor {
    private val lock = Any()
    /**
     * Local date of the last alert returned, or null until one fires or after reset.
     */
    private var lastAlertDate: LocalDate? = null

    fun reset() {
        synchronized(lock) { lastAlertDate = null }
    }

    fun evaluate(
        lat: Double,
        lon: Double,
        isDriving: Boolean,
        enabled: Boolean,
        nowEpochMs: Long = System.currentTimeMillis(),
        zoneId: ZoneId = ZoneId.systemDefault()
    ): DuskWarningAlert? {
        if (!enabled || !isDriving || lat.isNaN() || lon.isNaN()) return null
        // A position of exactly 0,0 is treated as no fix and never produces an alert.
        if (lat == 0.0 && lon == 0.0) return null

        val today = Instant.ofEpochMilli(nowEpochMs).atZone(zoneId).toLocalDate()
        synchronized(lock) {
            // This cheap early exit skips the sunset maths, but the day is claimed only by the
            // second check under the lock, since another thread may get there in between.
            if (lastAlertDate == today) return null
        }

        val sunset = calculateLocalSunset(lat, lon, today, zoneId) ?: return null
        // For example, a sunset at 18:30:40 with now at 17:45:00 gives 45.67 minutes, which rounds
        // to 46; after sunset the value is negative.
        val minutesUntil = ((sunset.toInstant().toEpochMilli() - nowEpochMs) / 60_000.0).roundToInt()
        // Returning here does not record the day, so a later call that day can still alert once
        // sunset falls within the hour.
        if (minutesUntil !in 1..DUSK_WINDOW_MINUTES) return null

        synchronized(lock) {
            if (lastAlertDate == today) return null
            lastAlertDate = today
        }

        // 45 minutes or more reads as "~1 hour", while 30 reads as "30 min".
        val timeText = if (minutesUntil >= 45) "~1 hour" else "$minutesUntil min"
        return DuskWarningAlert(
            date = today,
            minutesUntilSunset = minutesUntil,
            bannerText = "Sunset in $timeText — wildlife active soon",
            spokenMessage = "Heads up: sunset is in about $timeText. Kangaroos and wildlife will be active on country roads soon."
        )
    }

    companion object {
        const val DUSK_WINDOW_MINUTES = 60

        // Approximate sunset from the solar declination and the equation of time; null when the sun never sets or rises that day.
        fun calculateLocalSunset(
            lat: Double,
            lon: Double,
            date: LocalDate,
            zoneId: ZoneId
        ): ZonedDateTime? {
            val day = date.dayOfYear
            // Fractional-year angle in radians, close to 0 on the first day of the year; the
            // results are eqTime in minutes and solarDec in radians.
            val gamma = 2.0 * PI / 365.0 * (day - 1 + 0.25)
            val eqTime = 229.18 * (
                0.000075 +
                    0.001868 * cos(gamma) -
                    0.032077 * sin(gamma) -
                    0.014615 * cos(2 * gamma) -
                    0.040849 * sin(2 * gamma)
                )
            val solarDec =
                0.006918 -
                    0.399912 * cos(gamma) +
                    0.070257 * sin(gamma) -
                    0.006758 * cos(2 * gamma) +
                    0.000907 * sin(2 * gamma) -
                    0.002697 * cos(3 * gamma) +
                    0.00148 * sin(3 * gamma)
            val latRad = Math.toRadians(lat)
            // cos of the 90.833° zenith
            val cosZenith = -0.014538080502496963
            // Cosine of the sunset hour angle; outside [-1, 1] the sun stays up or down all day.
            val cosHa = (cosZenith / (cos(latRad) * cos(solarDec))) - tan(latRad) * tan(solarDec)
            if (cosHa < -1.0 || cosHa > 1.0) return null
            val ha = Math.toDegrees(acos(cosHa))
            // Minutes after UTC midnight, at 4 minutes per degree of east longitude; with lon 0,
            // ha 90 and eqTime 0 this gives 1080, which is 18:00 UTC. Values below 0 or above 1440
            // roll into the adjacent UTC day through the epoch arithmetic below.
            val sunsetMinutesUtc = 720 - 4 * (lon - ha) - eqTime
            val midnightUtc = date.atStartOfDay(ZoneId.of("UTC"))
            // Fractional minutes become milliseconds and are then truncated by toLong.
            val sunsetEpoch = midnightUtc.toInstant().toEpochMilli() + (sunsetMinutesUtc * 60_000.0).toLong()
            return Instant.ofEpochMilli(sunsetEpoch).atZone(zoneId)
        }
    }
}

/*
 * Converts ISO-8601 text to epoch milliseconds, falling back across formats and returning 0 when
 * none parse.
 */
package studio.calvaro.hitchnav.core.data

import java.time.Instant
import java.time.OffsetDateTime

object WeatherTimeParser {
    fun parseIsoUtcToEpochMs(raw: String?): Long {
        // Null or blank input yields 0, the same value as unparseable text.
        if (raw == null || raw.isBlank()) return 0L
        val s = raw.trim()
        // Each fallback runs only if the previous parse threw.
        return runCatching { Instant.parse(s).toEpochMilli() }
            .recoverCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }
            .recoverCatching {
                // Minute-precision timestamp without zone (yyyy-MM-ddTHH:mm), read as UTC.
                if (s.length == 16 && s[10] == 'T') Instant.parse("$s:00Z").toEpochMilli() else 0L
            }
            .getOrDefault(0L)
    }
}

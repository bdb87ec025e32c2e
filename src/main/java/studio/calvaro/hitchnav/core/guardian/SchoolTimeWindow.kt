/*
 * Defines a same-day time range with a half-open membership test.
 */
package studio.calvaro.hitchnav.core.guardian

import java.time.LocalTime

data class SchoolTimeWindow(
    val start: LocalTime,
    val end: LocalTime
) {
    /**
     * The start counts but the end does not, so 08:00–15:00 contains 08:00 but not 15:00.
     */
    fun contains(time: LocalTime): Boolean =
        !time.isBefore(start) && time.isBefore(end)
}

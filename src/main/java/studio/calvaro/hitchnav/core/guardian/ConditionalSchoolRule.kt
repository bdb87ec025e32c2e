/*
 * School-zone speed rule: optional limit, weekday flag and time windows.
 */
package studio.calvaro.hitchnav.core.guardian

data class ConditionalSchoolRule(
    val limitKmh: Int?,
    val weekdaysOnly: Boolean,
    val windows: List<SchoolTimeWindow>,
)

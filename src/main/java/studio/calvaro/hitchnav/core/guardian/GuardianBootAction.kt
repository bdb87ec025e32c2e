/*
 * Three outcomes: do nothing, schedule alarms, or trigger overdue handling immediately.
 */
package studio.calvaro.hitchnav.core.guardian

enum class GuardianBootAction {
    NONE,
    SCHEDULE_ALARMS,
    TRIGGER_OVERDUE_NOW
}

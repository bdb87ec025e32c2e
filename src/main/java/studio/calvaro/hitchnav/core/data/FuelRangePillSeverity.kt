/*
 * Pill severities from calmest to most urgent, one picked per estimate.
 */
package studio.calvaro.hitchnav.core.data

enum class FuelRangePillSeverity { COMFORTABLE, LOW_AMBER, RESERVE_RED }

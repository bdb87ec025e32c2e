/*
 * Grades wind risk from LOW up to SEVERE, with UNKNOWN as a separate last value.
 */
package studio.calvaro.hitchnav.core.guardian

enum class WindRiskBand {
    LOW,
    CAUTION,
    HIGH,
    SEVERE,
    UNKNOWN,
}

/*
 * Parses a wire string into a severity level, ignoring case and surrounding spaces.
 */
package studio.calvaro.hitchnav.core.data

enum class ExposureSeverity {
    HIGH,
    MODERATE,
    LOW,
    UNKNOWN;

    companion object {
        fun fromWire(raw: String?): ExposureSeverity {
            // For example " low " becomes LOW, while null or any unlisted text becomes UNKNOWN.
            return when (raw?.trim()?.uppercase()) {
                "HIGH" -> HIGH
                "MODERATE" -> MODERATE
                "LOW" -> LOW
                else -> UNKNOWN
            }
        }
    }
}

/*
 * Parses a wire string into an exposure class, ignoring case and surrounding spaces.
 */
package studio.calvaro.hitchnav.core.data

enum class ExposureClass {
    EXPOSED,
    SHELTERED,
    UNKNOWN;

    companion object {
        fun fromWire(raw: String?): ExposureClass {
            // Null or unmatched text yields UNKNOWN instead of throwing.
            return when (raw?.trim()?.uppercase()) {
                "EXPOSED" -> EXPOSED
                "SHELTERED" -> SHELTERED
                else -> UNKNOWN
            }
        }
    }
}

/*
 * Community trail categories, each pairing a display label and an API code with the travel mode
 * used for tracing.
 */
package studio.calvaro.hitchnav.tools.tracer

enum class CommunityTrailType(
    val label: String,
    val apiCode: String,
    val travelMode: TracerTravelMode
) {
    WALK("Walking Trail", "WALK", TracerTravelMode.WALK),
    DRIVE_4WD("4WD Track", "DRIVE_4WD", TracerTravelMode.DRIVE),
    BOAT("Waterway / Boat", "BOAT", TracerTravelMode.BOAT);

    companion object {
        fun fromTravelMode(mode: TracerTravelMode): CommunityTrailType = when (mode) {
            TracerTravelMode.WALK -> WALK
            TracerTravelMode.DRIVE -> DRIVE_4WD
            TracerTravelMode.BOAT -> BOAT
        }

        /**
         * Matches apiCode ignoring case; null or unknown codes default to WALK.
         */
        fun fromApi(code: String?): CommunityTrailType {
            return entries.firstOrNull { it.apiCode.equals(code, ignoreCase = true) } ?: WALK
        }
    }
}

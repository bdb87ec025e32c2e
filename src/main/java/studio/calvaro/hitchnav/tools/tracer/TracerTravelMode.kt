/*
 * Maps stored travel-mode codes to labeled modes; lookup ignores case, so "drive" gives DRIVE, and
 * null or unknown codes give WALK.
 */
package studio.calvaro.hitchnav.tools.tracer

enum class TracerTravelMode(
    val label: String,
) {
    WALK("Walk"),
    DRIVE("Drive"),
    BOAT("Boat"),
    ;

    companion object {
        fun fromCode(code: String?): TracerTravelMode = entries.firstOrNull { it.name.equals(code, ignoreCase = true) } ?: WALK
    }
}

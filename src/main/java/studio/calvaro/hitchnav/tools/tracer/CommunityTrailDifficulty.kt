/*
 * Trail difficulty levels with display labels; null or unknown API codes parse as MODERATE.
 */
package studio.calvaro.hitchnav.tools.tracer

enum class CommunityTrailDifficulty(val label: String) {
    EASY("Easy"),
    MODERATE("Moderate"),
    HARD("Hard");

    companion object {
        fun fromApi(code: String?): CommunityTrailDifficulty {
            return entries.firstOrNull { it.name.equals(code, ignoreCase = true) } ?: MODERATE
        }
    }
}

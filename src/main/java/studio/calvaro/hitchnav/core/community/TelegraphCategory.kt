/*
 * Fixed categories for telegraph posts, with stored codes and display labels; fromCode matches
 * case-insensitively and falls back to QUESTION.
 */
package studio.calvaro.hitchnav.core.community

enum class TelegraphCategory(val code: String, val label: String) {
    ROAD("ROAD", "Road"),
    MECHANIC("MECHANIC", "Mechanic"),
    CAMP_WATER("CAMP_WATER", "Camp & Water"),
    QUESTION("QUESTION", "Question"),
    ;

    companion object {
        fun fromCode(code: String?): TelegraphCategory =
            entries.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: QUESTION
    }
}

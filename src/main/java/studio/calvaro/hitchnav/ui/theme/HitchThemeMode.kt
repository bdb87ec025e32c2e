/*
 * Lists the three theme choices, each with a stored key and a display label, and maps a choice
 * plus the system setting to dark or light.
 */
package studio.calvaro.hitchnav.ui.theme

enum class HitchThemeMode(val storageKey: String, val label: String) {
    AUTO("auto", "Auto"),
    SUNLIT("sunlit", "Sunlit Day"),
    DUSK("dusk", "Dusk Night");

    fun resolveDarkTheme(systemDark: Boolean): Boolean = when (this) {
        AUTO -> systemDark
        SUNLIT -> false
        DUSK -> true
    }

    companion object {
        fun fromStorageKey(raw: String?): HitchThemeMode {
            // A null or unknown key falls back to SUNLIT, not AUTO.
            return entries.firstOrNull { it.storageKey == raw } ?: SUNLIT
        }
    }
}

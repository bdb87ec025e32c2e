/*
 * Keeps the theme mode in app-private shared preferences. load prefers the string key and falls
 * back to the older boolean, but save writes only the string key, so after one save the boolean is
 * ignored.
 */
package studio.calvaro.hitchnav.ui.theme

import android.content.Context

object ThemePreferenceStore {
    private const val PREFS_NAME = "hitchnav_ui_prefs"
    private const val KEY_THEME_MODE = "theme_mode"
    private const val LEGACY_KEY_NIGHT_MODE = "night_mode"

    fun load(context: Context): HitchThemeMode {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val savedMode = prefs.getString(KEY_THEME_MODE, null)
        if (savedMode != null) {
            return HitchThemeMode.fromStorageKey(savedMode)
        }
        // If neither key is present, the result is SUNLIT.
        return if (prefs.getBoolean(LEGACY_KEY_NIGHT_MODE, false)) {
            HitchThemeMode.DUSK
        } else {
            HitchThemeMode.SUNLIT
        }
    }

    /**
     * apply() updates the in-memory values at once, so a following load sees the new mode.
     */
    fun save(context: Context, mode: HitchThemeMode) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_THEME_MODE, mode.storageKey)
            .apply()
    }
}

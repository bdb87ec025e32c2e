/*
 * Persists boolean flags for KeyValueBoolStore in a private SharedPreferences file named
 * prefsName, opened through the application context.
 */
package studio.calvaro.hitchnav.core.guardian

import android.content.Context
import android.content.SharedPreferences

/** Thin adapter over [SharedPreferences] for [KeyValueBoolStore]. */
internal class SharedPrefsBoolStore(
    context: Context,
    prefsName: String,
) : KeyValueBoolStore {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        prefs.getBoolean(key, defaultValue)

    override fun putBoolean(key: String, value: Boolean) {
        // apply() updates the in-memory value at once and writes to disk in the background,
        // without reporting failure.
        prefs.edit().putBoolean(key, value).apply()
    }
}

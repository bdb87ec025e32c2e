/*
 * Backs the beta-report key-value store with a private SharedPreferences file; writes use apply,
 * so they are queued and return before reaching disk.
 */
package studio.calvaro.hitchnav.core.data

import android.content.Context

internal class SharedPrefsBetaReportStore(context: Context) : BetaReportKeyValueStore {
    /**
     * The application context keeps the store from holding a caller's Activity alive.
     */
    private val prefs = context.applicationContext.getSharedPreferences(
        "hitchnav_beta_reports",
        Context.MODE_PRIVATE,
    )

    override fun getString(key: String, defaultValue: String?): String? {
        return prefs.getString(key, defaultValue)
    }

    override fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}

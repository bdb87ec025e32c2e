/*
 * Implements the touring key-value store over a SharedPreferences file named by the caller, so
 * separate stores can use separate files. Each getter returns the given default when the key is
 * absent, and each put writes one value with apply, which queues it asynchronously.
 */
package studio.calvaro.hitchnav.core.data

import android.content.Context

internal class SharedPrefsTouringStore(
    context: Context,
    prefsName: String,
) : TouringKeyValueStore {
    private val prefs = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    /**
     * Reading a key that was stored under another type throws ClassCastException, so each key must
     * keep one type.
     */
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        prefs.getBoolean(key, defaultValue)

    override fun putBoolean(key: String, value: Boolean) =
        prefs.edit().putBoolean(key, value).apply()

    override fun getInt(key: String, defaultValue: Int): Int =
        prefs.getInt(key, defaultValue)

    override fun putInt(key: String, value: Int) =
        prefs.edit().putInt(key, value).apply()

    override fun getFloat(key: String, defaultValue: Float): Float =
        prefs.getFloat(key, defaultValue)

    override fun putFloat(key: String, value: Float) =
        prefs.edit().putFloat(key, value).apply()

    override fun getString(key: String, defaultValue: String?): String? =
        prefs.getString(key, defaultValue)

    override fun putString(key: String, value: String) =
        prefs.edit().putString(key, value).apply()
}

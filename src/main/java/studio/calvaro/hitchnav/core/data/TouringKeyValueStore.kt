/*
 * The typed key-value storage that TouringPreferences reads and writes; SharedPrefsTouringStore
 * keeps it in a SharedPreferences file.
 */
package studio.calvaro.hitchnav.core.data

interface TouringKeyValueStore {
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
    fun getInt(key: String, defaultValue: Int): Int
    fun putInt(key: String, value: Int)
    fun getFloat(key: String, defaultValue: Float): Float
    fun putFloat(key: String, value: Float)
    fun getString(key: String, defaultValue: String?): String?
    fun putString(key: String, value: String)
}

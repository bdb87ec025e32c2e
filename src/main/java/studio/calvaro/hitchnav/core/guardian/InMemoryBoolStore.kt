/*
 * Keeps boolean flags in a HashMap for the life of the instance, and returns the caller's default
 * for keys never put.
 */
package studio.calvaro.hitchnav.core.guardian

import java.util.HashMap

class InMemoryBoolStore : KeyValueBoolStore {
    private val map = HashMap<String, Boolean>()
    override fun getBoolean(key: String, defaultValue: Boolean): Boolean = map[key] ?: defaultValue
    override fun putBoolean(key: String, value: Boolean) {
        map[key] = value
    }
}

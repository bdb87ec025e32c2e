/*
 * Reads and writes named boolean flags, with a caller-supplied default for absent keys.
 */
package studio.calvaro.hitchnav.core.guardian

interface KeyValueBoolStore {
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
}

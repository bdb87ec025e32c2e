/*
 * Minimal string get and put contract for storing report values by key.
 */
package studio.calvaro.hitchnav.core.data

interface BetaReportKeyValueStore {
    fun getString(key: String, defaultValue: String?): String?
    fun putString(key: String, value: String)
}

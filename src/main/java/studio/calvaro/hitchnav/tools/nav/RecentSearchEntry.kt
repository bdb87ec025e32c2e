/*
 * Stores one remembered place search with its coordinates and the time, in milliseconds, when it
 * was searched.
 */
package studio.calvaro.hitchnav.tools.nav

data class RecentSearchEntry(
    val id: String,
    val title: String,
    val subtitle: String,
    val category: String,
    val latitude: Double,
    val longitude: Double,
    val source: String,
    val searchedAtMs: Long,
)

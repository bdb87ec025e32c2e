/*
 * Groups category, make, model and an optional year, blank by default, for a spec lookup.
 */
package studio.calvaro.hitchnav.core.data

data class RigSpecLookupRequest(
    val category: String,
    val make: String,
    val model: String,
    val year: String = "",
)

/*
 * Locates one named, branded site by town, address, state and coordinates, keyed by id.
 */
package studio.calvaro.hitchnav.core.data

data class NationwideDirectoryEntry(
    val id: String,
    val name: String,
    val brand: String,
    val town: String,
    val address: String,
    val state: String,
    val latitude: Double,
    val longitude: Double,
)

/*
 * Describes a saved place with coordinates, notes, a deleted flag and an update time that defaults
 * to the moment of construction.
 */
package studio.calvaro.hitchnav.core.data

data class SavedFavoriteRecord(
    val id: String,
    val poiId: String = "",
    val name: String,
    val category: String = "CAMP",
    val lat: Double,
    val lon: Double,
    val notes: String = "",
    val deleted: Boolean = false,
    val updatedAtMs: Long = System.currentTimeMillis(),
)

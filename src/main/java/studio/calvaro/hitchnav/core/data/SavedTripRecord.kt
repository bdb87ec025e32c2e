/*
 * Holds a saved trip whose stops stay as unparsed JSON text.
 */
package studio.calvaro.hitchnav.core.data

data class SavedTripRecord(
    val id: String,
    val title: String,
    val stopsJson: String,
    val updatedAtMs: Long,
)

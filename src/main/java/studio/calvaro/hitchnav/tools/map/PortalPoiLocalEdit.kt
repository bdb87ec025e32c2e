package studio.calvaro.hitchnav.tools.map

/** Locally stored edit of an Explore POI. */
data class PortalPoiLocalEdit(
    val poiId: String,
    val address: String,
    val town: String,
    val phone: String,
    val openingHours: String,
    val notes: String,
    val isFreePubStay: Boolean?,
    val updatedAtMs: Long,
    val synced: Boolean = false
)

/*
 * Describes one revision-numbered change to a point of interest within a dataset.
 */
package studio.calvaro.hitchnav.core.data

/**
 * Only revision, poiId, dataset and action are required; other fields default to null, and
 * updatedAtMs defaults to 0.
 */
data class MasterPoiPatch(
    val revision: Long,
    val poiId: String,
    val dataset: String,
    val action: String,
    val name: String? = null,
    val category: String? = null,
    val portalLayer: String? = null,
    val town: String? = null,
    val state: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val address: String? = null,
    val phone: String? = null,
    val hours: String? = null,
    val feeStatus: String? = null,
    val notes: String? = null,
    val updatedAtMs: Long = 0,
)

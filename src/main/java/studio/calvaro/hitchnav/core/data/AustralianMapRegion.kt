package studio.calvaro.hitchnav.core.data

/**
 * An offline map region described by a latitude/longitude bounding box and a zoom range.
 */
data class AustralianMapRegion(
    val id: String,
    val name: String,
    val coverageSubtitle: String,
    /** South latitude (min lat). */
    val southLat: Double,
    /** West longitude (min lon). */
    val westLon: Double,
    /** North latitude (max lat). */
    val northLat: Double,
    /** East longitude (max lon). */
    val eastLon: Double,
    /** Minimum tile zoom to include in the pack. */
    val minZoom: Double,
    /** Maximum tile zoom to include in the pack. */
    val maxZoom: Double,
    /** Rough size estimate in MB. */
    val estimatedSizeMb: Int,
    val kind: OfflineRegionKind = OfflineRegionKind.STATE,
    /** Groups related corridor regions; empty by default. */
    val corridorGroupId: String = ""
)

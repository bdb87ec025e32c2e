/*
 * Parsed region fields; subtitle and corridor group default to empty strings.
 */
package studio.calvaro.hitchnav.core.data

data class ParsedRegionMetadata(
    val regionId: String,
    val name: String,
    val kind: OfflineRegionKind,
    val createdAtMs: Long,
    val coverageSubtitle: String = "",
    val corridorGroupId: String = "",
)

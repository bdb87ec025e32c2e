/*
 * Immutable record of one telegraph post; parentId may be null, and timestamps are kept as
 * strings.
 */
package studio.calvaro.hitchnav.core.community

data class TelegraphPostItem(
    val postId: String,
    val parentId: String?,
    val geohash3: String,
    val areaLabel: String,
    val category: TelegraphCategory,
    val handle: String,
    val message: String,
    val createdAt: String,
    val expiresAt: String,
)

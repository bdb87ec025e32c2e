/*
 * Three freshness grades, each with a label, a one-symbol badge and a compact badge text.
 */
package studio.calvaro.hitchnav.core.data

enum class FreshnessLevel(
    val displayLabel: String,
    val badgeSymbol: String,
    val compactBadge: String,
) {
    FRESH("Fresh", "●", "● Live"),
    STALE("Getting old", "▲", "▲ Stale"),
    EXPIRED("Old", "■", "■ Old"),
}

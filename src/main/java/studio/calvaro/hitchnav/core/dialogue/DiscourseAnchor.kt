package studio.calvaro.hitchnav.core.dialogue

/**
 * Short-lived anchor for "there", "that one" and similar references after a navigation turn.
 */
data class DiscourseAnchor(
    val town: String? = null,
    val poiName: String? = null,
    val poiLat: Double? = null,
    val poiLon: Double? = null,
    val domain: String? = null,
    val recordedAtMs: Long = System.currentTimeMillis()
)

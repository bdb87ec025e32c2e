/*
 * Holds one place search result with its coordinates and optional category, id and source, and
 * derives the text used to label a route.
 */
package studio.calvaro.hitchnav.tools.nav

data class PlaceSuggestion(
    val title: String,
    val subtitle: String,
    val latitude: Double,
    val longitude: Double,
    val category: String = "",
    val id: String = "",
    val source: String = "",
) {
    /**
     * Title "Main St" with subtitle "Springfield" gives "Main St, Springfield"; a blank subtitle,
     * or one already inside the title, leaves just the title.
     */
    val routeLabel: String
        get() = if (subtitle.isNotBlank() && !title.contains(subtitle, ignoreCase = true)) {
            "$title, $subtitle"
        } else {
            title
        }
}

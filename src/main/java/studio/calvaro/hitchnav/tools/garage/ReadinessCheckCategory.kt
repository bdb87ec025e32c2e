/*
 * Holds a titled group of readiness-check items as plain strings.
 */
package studio.calvaro.hitchnav.tools.garage

data class ReadinessCheckCategory(
    val title: String,
    val items: List<String>,
)

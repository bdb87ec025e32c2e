/*
 * Binds a connector to an anchor and an optional second anchor.
 */
package studio.calvaro.hitchnav.core.brain

data class SpatialClause(
    val connector: SpatialConnector,
    val primaryAnchor: String,
    val secondaryAnchor: String? = null
)

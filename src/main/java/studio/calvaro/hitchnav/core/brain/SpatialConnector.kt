/*
 * Enumerates the six connectors a SpatialClause can carry.
 */
package studio.calvaro.hitchnav.core.brain

enum class SpatialConnector {
    NEAR,
    BEFORE,
    AFTER,
    BETWEEN,
    ALONG,
    IN_TOWN,
}

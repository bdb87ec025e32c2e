/*
 * Pairs a visible dock label with its target CockpitDestination.
 */
package studio.calvaro.hitchnav.ui

internal data class DockNavItem(
    val label: String,
    val destination: CockpitDestination
)

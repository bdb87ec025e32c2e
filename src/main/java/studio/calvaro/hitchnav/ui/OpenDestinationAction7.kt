/*
 * Wraps a destination and its open callback as a no-argument action that opens it.
 */
package studio.calvaro.hitchnav.ui

/** Opens [dest] through [onOpen]. */
internal class OpenDestinationAction7(
    private val onOpen: (CockpitDestination) -> Unit,
    private val dest: CockpitDestination,
) : () -> Unit {
    override operator fun invoke() {
        onOpen(dest)
    }
}

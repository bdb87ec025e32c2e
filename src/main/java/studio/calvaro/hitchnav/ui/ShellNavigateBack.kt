/*
 * Captures the route back stack, the free-drive map flag, the trip repository and the route id,
 * and hands them to navigateBack on each call. Any back press therefore acts on the holders given
 * at construction.
 */
package studio.calvaro.hitchnav.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import studio.calvaro.hitchnav.core.location.FreeDriveTripRepository

internal class ShellNavigateBack(
    private val routeBackStack: SnapshotStateList<String>,
    private val isFreeDriveMapView: MutableState<Boolean>,
    private val freeDriveTripRepository: FreeDriveTripRepository,
    private val routeId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        navigateBack(
            routeBackStack,
            isFreeDriveMapView,
            freeDriveTripRepository,
            routeId,
        )
    }
}

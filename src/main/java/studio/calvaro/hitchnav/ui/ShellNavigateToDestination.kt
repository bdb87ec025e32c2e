/*
 * Turns navigateToDestination into a one-argument callback. The guardian manager, GPS snapshot,
 * community settings, trip repository, route back stack, route id and the flags for the guardian,
 * CampMate, UHF and Bush Telegraph sheets and dialogs are captured once. Each call then supplies
 * only the chosen CockpitDestination. The shared state travels as mutable holders, so anything
 * navigateToDestination writes, such as a pushed route or a raised dialog flag, is visible to
 * every reader of those same holders.
 */
package studio.calvaro.hitchnav.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import studio.calvaro.hitchnav.core.community.CommunitySettingsState
import studio.calvaro.hitchnav.core.guardian.TripGuardianManager
import studio.calvaro.hitchnav.core.location.FreeDriveTripRepository
import studio.calvaro.hitchnav.core.location.GpsTelemetrySnapshot

/**
 * Typed as (CockpitDestination) -> Unit so a screen can take it as its navigation callback without
 * seeing the captured state.
 */
internal class ShellNavigateToDestination(
    private val tripGuardianManager: TripGuardianManager,
    private val gps: State<GpsTelemetrySnapshot>,
    private val showGuardianSheet: MutableState<Boolean>,
    private val communityState: State<CommunitySettingsState>,
    private val showCampMateSheet: MutableState<Boolean>,
    private val showCampMatePledgeDialog: MutableState<Boolean>,
    private val showUhfSheet: MutableState<Boolean>,
    private val showUhfQuickEnableDialog: MutableState<Boolean>,
    private val routeBackStack: SnapshotStateList<String>,
    private val isFreeDriveMapView: MutableState<Boolean>,
    private val freeDriveTripRepository: FreeDriveTripRepository,
    private val routeId: MutableState<String>,
    private val showBushTelegraphEnableDialog: MutableState<Boolean>,
) : (CockpitDestination) -> Unit {
    /**
     * The destination goes last, after the thirteen captured values, matching
     * navigateToDestination's parameter order.
     */
    override fun invoke(destination: CockpitDestination) {
        navigateToDestination(
            tripGuardianManager,
            gps,
            showGuardianSheet,
            communityState,
            showCampMateSheet,
            showCampMatePledgeDialog,
            showUhfSheet,
            showUhfQuickEnableDialog,
            routeBackStack,
            isFreeDriveMapView,
            freeDriveTripRepository,
            routeId,
            showBushTelegraphEnableDialog,
            destination,
        )
    }
}

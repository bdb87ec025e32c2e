/*
 * Confirms the roadside cover was saved offline, suspending until the snackbar is dismissed.
 */
package studio.calvaro.hitchnav.tools.roadside

import androidx.compose.material3.SnackbarHostState

internal suspend fun showRoadsideSavedOfflineSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Roadside cover saved offline")
}

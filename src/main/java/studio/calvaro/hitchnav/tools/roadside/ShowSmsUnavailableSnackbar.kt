/*
 * Tells the user no SMS app is available, suspending until the snackbar closes.
 */
package studio.calvaro.hitchnav.tools.roadside

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSmsUnavailableSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("No SMS app available")
}

/*
 * Shows a snackbar saying location details were copied, suspending until it is dismissed or times
 * out.
 */
package studio.calvaro.hitchnav.tools.roadside

import androidx.compose.material3.SnackbarHostState

internal suspend fun showLocationCopiedSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Location details copied to clipboard")
}

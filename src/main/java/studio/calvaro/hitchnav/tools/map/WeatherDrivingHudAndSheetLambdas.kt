/*
 * Holds two fixed button labels as RowScope composable lambdas, one for refreshing and one for
 * opening the storm tracker. Because they are object properties, every caller shares the same
 * lambda instances.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button content lambdas for the weather driving HUD and sheet.
 */
internal object WeatherDrivingHudAndSheetLambdas {
    val refreshButtonLambda: @Composable RowScope.() -> Unit = {
        Text("Refresh")
    }

    val openStormTrackerLambda: @Composable RowScope.() -> Unit = {
        Text("Open Full Storm Tracker & Camp Watch")
    }
}

/*
 * Converts the weather risk state into the main map's GeoJSON overlay payload and reads both
 * states once per call.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.runtime.State
import studio.calvaro.hitchnav.core.guardian.WeatherRiskUiState
import studio.calvaro.hitchnav.tools.nav.ActiveNavigationState

fun buildWeatherOverlayPayload(
    weatherRiskState: State<WeatherRiskUiState>,
    navState: State<ActiveNavigationState>
): WeatherOverlayGeoJsonPayload {
    val wx = weatherRiskState.value.weatherOverlayEnabled
    if (!wx) {
        // Each of the three payload strings is a valid empty FeatureCollection, so the overlay
        // layers receive empty data while the overlay is off.
        return WeatherOverlayGeoJsonPayload(
            """{"type":"FeatureCollection","features":[]}""",
            """{"type":"FeatureCollection","features":[]}""",
            """{"type":"FeatureCollection","features":[]}"""
        )
    }
    // A missing snapshot or assessment becomes an empty list, so the builder always receives
    // non-null lists.
    val alerts = weatherRiskState.value.alertsSnapshot?.alerts ?: emptyList()
    val legs = weatherRiskState.value.routeAssessment?.windLegs ?: emptyList()
    // The navigation flag is read at call time along with the alerts and wind legs.
    return WeatherOverlayGeoJsonBuilder.buildMainMapOverlays(
        alerts,
        legs,
        navState.value.isNavigating
    )
}

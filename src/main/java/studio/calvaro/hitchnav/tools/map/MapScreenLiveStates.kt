package studio.calvaro.hitchnav.tools.map

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import studio.calvaro.hitchnav.core.data.DatasetFreshness
import studio.calvaro.hitchnav.core.data.GarageState
import studio.calvaro.hitchnav.core.data.MapLayerKind
import studio.calvaro.hitchnav.core.data.MapPoiItem
import studio.calvaro.hitchnav.core.data.OfflineMapsSnapshot
import studio.calvaro.hitchnav.core.guardian.WeatherRiskUiState
import studio.calvaro.hitchnav.core.location.GpsTelemetrySnapshot
import studio.calvaro.hitchnav.tools.coverage.CoverageOverlayPrefsState
import studio.calvaro.hitchnav.tools.nav.ActiveNavigationState
import studio.calvaro.hitchnav.tools.tracer.TracerState

/**
 * Groups the live state holders used by MapScreen.
 */
class MapScreenLiveStates(
	val uiState: State<MapUiState>,
	val gps: State<GpsTelemetrySnapshot>,
	val garage: State<GarageState>,
	val packsSnapshot: State<OfflineMapsSnapshot>,
	val coverageState: State<CoverageOverlayPrefsState>,
	val navState: State<ActiveNavigationState>,
	val tracerState: State<TracerState>,
	val weatherRiskState: State<WeatherRiskUiState>,
	val enabledExploreLayers: State<Set<PortalExploreLayer>>,
	val datasetFreshnessList: MutableState<List<DatasetFreshness>>,
	val latestNavState: State<ActiveNavigationState>,
	val latestIsPureNavigation: State<Boolean>,
	val latestPoisByLayer: State<Map<MapLayerKind, List<MapPoiItem>>>,
	val latestPortalPoisByLayer: State<Map<PortalExploreLayer, List<PortalExplorePoi>>>,
	val portalPoisByLayer: State<Map<PortalExploreLayer, List<PortalExplorePoi>>>,
)

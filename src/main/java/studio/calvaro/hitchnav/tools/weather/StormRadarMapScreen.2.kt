/*
 * Supports a storm radar screen that shows a MapLibre map inside Compose. Two label composables
 * show the satellite toggle and the radius toggle. Small accessors read and write the shared
 * Compose state holders. onMapReady sets up the map and its style, and a disposable effect links
 * the MapView to the host lifecycle. The satellite and radius holders feed both the labels and the
 * style-load callback, and the style-loaded flag turns true only after that callback has added its
 * layers.
 */
package studio.calvaro.hitchnav.tools.weather

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import studio.calvaro.hitchnav.tools.map.MapStyleAndPuckBinder
import studio.calvaro.hitchnav.ui.theme.HitchNavExtendedColors

/**
 * Satellite state is read for both the text and the color, so one toggle recomposes both together.
 * "Sat" uses the chrome foreground color and "Map" uses the primary text color.
 */
@Composable
private fun satelliteOrMapLabel(
    satelliteOnState: MutableState<Boolean>,
    colors: HitchNavExtendedColors,
) {
    Text(
        text = if (isSatelliteOn(satelliteOnState)) "Sat" else "Map",
        modifier = Modifier.padding(horizontal = 13.dp, vertical = 10.dp),
        color = if (isSatelliteOn(satelliteOnState)) colors.onChrome else colors.textPrimary,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * The current radius comes before the arrow and the other choice after it. Any value other than
 * 100 takes the else branch, so 75 would display as "50 km ⇄ 100".
 */
@Composable
private fun scaleLabel(
    radiusKmState: MutableIntState,
    colors: HitchNavExtendedColors,
) {
    Text(
        text = if (radiusKmOf(radiusKmState) == 100) "100 km \u21c4 50" else "50 km \u21c4 100",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        color = colors.textPrimary,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.Medium,
    )
}

/**
 * These accessors read or write value or intValue where they are called, so a read during
 * composition is still tracked and triggers recomposition.
 */
private fun radiusKmOf(radiusKmState: MutableIntState): Int = radiusKmState.intValue

private fun isSatelliteOn(state: MutableState<Boolean>): Boolean = state.value

private fun setSatelliteOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isMapReady(state: MutableState<Boolean>): Boolean = state.value

private fun radiusKmValue(state: MutableIntState): Int = state.intValue

private fun isLoaded(state: MutableState<Boolean>): Boolean = state.value

private fun setLoaded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun mapInstance(state: MutableState<MapLibreMap?>): MapLibreMap? = state.value

private fun isStyleLoaded(state: MutableState<Boolean>): Boolean = state.value

private fun setStyleLoaded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setMapReady(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onMapReady(
    map: MapLibreMap,
    isDarkTheme: Boolean,
    lat: Double,
    lon: Double,
    mapState: MutableState<MapLibreMap?>,
    satelliteOnState: MutableState<Boolean>,
    radiusKmState: MutableIntState,
    styleLoadedState: MutableState<Boolean>,
) {
    setMapInstance(mapState, map)
    // Turning off rotation and tilt keeps the map flat and north-up.
    map.uiSettings.isRotateGesturesEnabled = false
    map.uiSettings.isTiltGesturesEnabled = false
    // The style asset depends on the dark theme flag, and the lambda runs only after that style
    // has loaded.
    map.setStyle(MapStyleAndPuckBinder.resolveStyleAsset(isDarkTheme)) { style ->
        // Satellite and radius are read when the style has finished loading.
        addHybridSatelliteLayer(style, isSatelliteOn(satelliteOnState))
        addCampRingAndDot(style, lat, lon, radiusKmOf(radiusKmState).toDouble(), isSatelliteOn(satelliteOnState))
        // The flag is set after both layer calls, so any code that checks it finds the layers
        // already added.
        setStyleLoaded(styleLoadedState, true)
        // The camera fits bounds built from the current radius around lat and lon, with 48 pixels
        // of padding.
        map.moveCamera(
            CameraUpdateFactory.newLatLngBounds(
                StormRadarMapHelpers.boundsForRadiusKm(lat, lon, radiusKmOf(radiusKmState).toDouble()),
                48,
            ),
        )
    }
}

// Forwards the host lifecycle to the MapView while the effect is active.
private fun DisposableEffectScope.disposableMapObserver(
    lifecycleOwner: LifecycleOwner,
    mapView: MapView,
    radarFrames: SnapshotStateList<*>,
): DisposableEffectResult {
    val observer =
        LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
    // ON_CREATE and ON_DESTROY go to the else branch, so the view is destroyed only through
    // onDispose.
    lifecycleOwner.lifecycle.addObserver(observer)
    // The observer is removed before onDestroy, so no later lifecycle event reaches a view that
    // has already been destroyed.
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
        radarFrames.clear()
        mapView.onDestroy()
    }
}

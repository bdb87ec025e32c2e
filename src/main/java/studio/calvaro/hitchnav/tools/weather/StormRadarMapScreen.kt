/*
 * Shows a full-screen MapLibre map with radar frames from nearby towers, storm motion arrows and a
 * dashed ring around the camp, with overlay controls and a timeline player on top. Data comes from
 * the coordinator's state. The camp position and storms snapshot pick the towers, and the aligner
 * turns those towers into timeline slots. Frames are prefetched into a shared bitmap map keyed by
 * product id and timestamp, and the slot index chooses which bitmap each tower shows. The map view
 * is created once and follows the host lifecycle. Its style loads asynchronously, so every
 * map-changing effect waits until the style callback has set styleReady and stored the map
 * reference.
 */
package studio.calvaro.hitchnav.tools.weather

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.ImageSource

import studio.calvaro.hitchnav.R
import studio.calvaro.hitchnav.core.data.RadarSiteStatus
import studio.calvaro.hitchnav.core.guardian.WeatherRiskCoordinator
import studio.calvaro.hitchnav.tools.map.MapStyleAndPuckBinder
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * Interactive MapLibre storm radar map centred on the watched camp.
 */
@Composable
fun StormRadarMapScreen(
  coordinator: WeatherRiskCoordinator,
  isDuskMode: Boolean,
  onBack: () -> Unit,
) {
  val context = LocalContext.current
  val lifecycleOwner = LocalLifecycleOwner.current
  val colors = HitchNavTheme.colors
  val shapes = HitchNavTheme.shapes
  val uiState by coordinator.state.collectAsState()
  val campAssessment = uiState.campAssessment
  // With no camp assessment the screen falls back to fixed coordinates, so the ring, camera and
  // tower selection always have a centre.
  val campLat = campAssessment?.lat ?: -26.65
  val campLon = uiState.campAssessment?.lon ?: 150.18
  val stormsSnapshot = uiState.stormsSnapshot

  // Recomputed only when the camp position or the snapshot changes. A missing snapshot hands the
  // selector an empty site list. The numeric arguments go to the selector unchanged.
  val selectedTowers = remember(campLat, campLon, stormsSnapshot) {
    RadarTowerSelector.selectDirectionalRadarTowers(
      campLat,
      campLon,
      uiState.stormsSnapshot?.coverageSites.orEmpty(),
      4,
      380.0,
      90.0,
    )
  }
  // Radius in km for both the camp ring and the camera bounds; the zoom chip switches it between
  // 100 and 50.
  var zoomRadiusKm by remember { mutableIntStateOf(100) }
  var satelliteEnabled by remember { mutableStateOf(true) }
  var stormTimelinePlaying by remember { mutableStateOf(true) }
  // Index into timelineSlots; each finished prefetch resets it to the newest slot.
  var stormTimelineSlotIndex by remember { mutableIntStateOf(0) }
  var isLoadingFrames by remember { mutableStateOf(false) }
  // Decoded frames keyed as "productId:timestamp". The layer-binding effect builds the same key,
  // so both formats must change together.
  val decodedBitmaps = remember { mutableStateMapOf<String, Bitmap>() }
  // Product ids whose prefetch failed; read only by the offline badge.
  val failedProductIds = remember { mutableStateMapOf<String, Boolean>() }
  // Set only at the end of the style callback, so a non-null map means the custom sources and
  // layers already exist.
  var cachedRadarMapRef by remember { mutableStateOf<MapLibreMap?>(null) }
  var styleReady by remember { mutableStateOf(false) }

  // Each slot maps product ids to the frame metadata for that moment. Slots are rebuilt only when
  // the selected towers change.
  val timeline = remember(selectedTowers) {
    MultiRadarTimelineAligner.align(selectedTowers)
  }
  val timelineSlots = timeline.slots
  // Built only from the storms list, so arrows refresh with the snapshot and not with playback.
  val motionGeoJson = remember(uiState.stormsSnapshot) {
    StormRadarMotionVectorBuilder.build(
      uiState.stormsSnapshot?.storms.orEmpty(),
      30.0,
    )
  }

  // MapLibre.getInstance runs before the MapView is constructed. The view is remembered, so it is
  // built once and onCreate gets no saved state.
  val mapView = remember {
    MapLibre.getInstance(context.applicationContext)
    MapView(context).apply { onCreate(null) }
  }

  // Forwards host lifecycle events to the MapView by hand. On disposal it removes the observer,
  // recycles every cached bitmap and destroys the view. Each recycle sits in runCatching, so one
  // failure does not skip the others.
  DisposableEffect(lifecycleOwner, mapView) {
    val observer = LifecycleEventObserver { _, event ->
      when (event) {
        Lifecycle.Event.ON_START -> mapView.onStart()
        Lifecycle.Event.ON_RESUME -> mapView.onResume()
        Lifecycle.Event.ON_PAUSE -> mapView.onPause()
        Lifecycle.Event.ON_STOP -> mapView.onStop()
        else -> Unit
      }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    onDispose {
      lifecycleOwner.lifecycle.removeObserver(observer)
      decodedBitmaps.values.forEach { bmp ->
        runCatching { if (!bmp.isRecycled) bmp.recycle() }
      }
      decodedBitmaps.clear()
      val hostState = lifecycleOwner.lifecycle.currentState
      if (hostState.isAtLeast(Lifecycle.State.RESUMED)) mapView.onPause()
      if (hostState.isAtLeast(Lifecycle.State.STARTED)) mapView.onStop()
      mapView.onDestroy()
    }
  }

  // Keyed on Unit, so the storm data refresh runs once when the screen enters composition, off the
  // main thread.
  LaunchedEffect(Unit) {
    withContext(Dispatchers.IO) { coordinator.refreshNow() }
  }

  // One "productId:firstTimestamp" entry per tower, joined with "|", for example "A:t1|B:t2". The
  // prefetch effect restarts only when this string changes, not each time a new tower list
  // instance is produced.
  val radarDigest = remember(selectedTowers) {
    selectedTowers.joinToString("|") { site ->
      "${site.productId}:${site.frames.firstOrNull()?.timestamp.orEmpty()}"
    }
  }

  // A digest change cancels any prefetch still running and starts a new one. With no towers the
  // old bitmaps and loading state stay as they are.
  LaunchedEffect(radarDigest) {
    if (selectedTowers.isEmpty()) return@LaunchedEffect
    isLoadingFrames = true
    failedProductIds.clear()

    // Bitmaps are copied out and removed from state before they are recycled, so the binding
    // effect can no longer look up a recycled bitmap by key.
    val oldBitmaps = decodedBitmaps.values.toList()
    decodedBitmaps.clear()
    oldBitmaps.forEach { bmp ->
      runCatching { if (!bmp.isRecycled) bmp.recycle() }
    }

    // Only active towers with frame bounds and at least one frame are fetched. Other towers get no
    // bitmaps, so their raster layers are hidden.
    val activeTowers = selectedTowers.filter { site ->
      site.status == RadarSiteStatus.ACTIVE && site.frameBounds != null && site.frames.isNotEmpty()
    }
    // coroutineScope returns only after every coroutine started inside it has finished, so the
    // slot reset and loading flag below wait for the whole prefetch.
    coroutineScope {
      fetchAllSitesRadar(
        activeSites = activeTowers,
        coordinator = coordinator,
        decodedBitmaps = decodedBitmaps,
        failedProductIds = failedProductIds,
      )
    }
    // Jumps to the newest slot. With no slots lastIndex is -1, and coerceAtLeast keeps the index
    // at 0.
    stormTimelineSlotIndex = timelineSlots.lastIndex.coerceAtLeast(0)
    isLoadingFrames = false
  }

  // Restarts when play is toggled or the slot count changes. With zero or one slot there is
  // nothing to animate, so no loop starts.
  LaunchedEffect(stormTimelinePlaying, timelineSlots.size) {
    if (!stormTimelinePlaying || timelineSlots.size <= 1) return@LaunchedEffect
    while (true) {
      val lastIdx = timelineSlots.lastIndex
      // Hold the newest frame a little longer before the loop restarts.
      val pause = if (stormTimelineSlotIndex >= lastIdx) {
        1200L
      } else {
        650L
      }
      delay(pause)
      // Modulo wraps past the end: with 5 slots, indices 0 to 3 each wait 650 ms, index 4 waits
      // 1200 ms and then becomes 0.
      stormTimelineSlotIndex = (stormTimelineSlotIndex + 1) % timelineSlots.size
    }
  }

  // Applies the satellite toggle to the existing layers. The colour and opacity choices match
  // those used when the ring layer is first created, so the two places must stay in step.
  LaunchedEffect(cachedRadarMapRef, styleReady, satelliteEnabled) {
    val map = cachedRadarMapRef ?: return@LaunchedEffect
    if (!styleReady) return@LaunchedEffect
    val style = map.style ?: return@LaunchedEffect
    style.getLayerAs<RasterLayer>(LYR_SATELLITE)?.setProperties(
      PropertyFactory.visibility(if (satelliteEnabled) Property.VISIBLE else Property.NONE),
    )
    style.getLayerAs<LineLayer>(LYR_CAMP_RING)?.setProperties(
      PropertyFactory.lineColor(if (satelliteEnabled) "#FFFFFF" else "#243B2C"),
      PropertyFactory.lineOpacity(if (satelliteEnabled) 0.78f else 0.55f),
    )
  }

  // Redraws the ring and animates the camera to the radius bounds with 48 px padding over 450 ms
  // whenever the zoom or camp changes.
  LaunchedEffect(cachedRadarMapRef, styleReady, zoomRadiusKm, campLat, campLon) {
    val map = cachedRadarMapRef ?: return@LaunchedEffect
    if (!styleReady) return@LaunchedEffect
    val style = map.style ?: return@LaunchedEffect
    updateCampRingGeoJson(style, campLat, campLon, zoomRadiusKm.toDouble())
    val bounds = StormRadarMapHelpers.boundsForRadiusKm(campLat, campLon, zoomRadiusKm.toDouble())
    map.animateCamera(
      CameraUpdateFactory.newLatLngBounds(bounds, 48),
      450,
    )
  }

  // Binds each tower's frame for the current slot into an image source and raster layer.
  // decodedBitmaps.size is a key so frames appear as prefetch adds them.
  LaunchedEffect(
    cachedRadarMapRef,
    styleReady,
    selectedTowers,
    stormTimelineSlotIndex,
    decodedBitmaps.size,
    motionGeoJson,
  ) {
    val map = cachedRadarMapRef ?: return@LaunchedEffect
    if (!styleReady) return@LaunchedEffect
    val style = map.style ?: return@LaunchedEffect
    val slot = timelineSlots.getOrNull(stormTimelineSlotIndex)
    // The first symbol layer other than the arrow tip is the fallback anchor that keeps radar
    // below basemap labels.
    val beforeLayerId = style.layers.firstOrNull { layer ->
      layer is SymbolLayer && layer.id != LYR_ARROW_TIP
    }?.id

    // Source and layer ids depend on the index, not the tower, so four fixed pairs are reused. An
    // index with no tower at it gets a null tower and is hidden.
    for (towerIndex in 0 until 4) {
      val sourceId = "$SRC_RADAR_PREFIX$towerIndex"
      val layerId = "$LYR_RADAR_PREFIX$towerIndex"
      val tower = selectedTowers.getOrNull(towerIndex)
      val quad = tower?.frameBounds
      // A slot with no entry for this tower, or no map at all, yields no frame, and the tower's
      // layer is hidden for that slot.
      val frameMeta = if (tower != null && slot != null) slot.framesByProductId?.get(tower.productId) else null
      val bitmap = if (frameMeta != null && tower != null) {
        // Same "productId:timestamp" key format the prefetch stores under.
        decodedBitmaps["${tower.productId}:${frameMeta.timestamp}"]
      } else {
        null
      }
      val rasterLayer = style.getLayerAs<RasterLayer>(layerId)
      if (quad != null && bitmap != null && !bitmap.isRecycled) {
        val latLngQuad = StormRadarMapHelpers.toLatLngQuad(quad)
        val existingSource = style.getSourceAs<ImageSource>(sourceId)
        // The first usable frame creates the source and layer. Later frames update that source's
        // corners and image in place.
        if (existingSource == null) {
          style.addSource(ImageSource(sourceId, latLngQuad, bitmap))
          val radarRaster = RasterLayer(layerId, sourceId).withProperties(
            PropertyFactory.rasterOpacity(0.72f),
            PropertyFactory.rasterFadeDuration(0f),
          )
          // Keep radar rasters underneath the storm arrows and labels.
          val beforeRadar = style.getLayer(LYR_ARROW_CONE_FILL)?.id
            ?: style.getLayer(LYR_ARROW_HALO)?.id
            ?: beforeLayerId
          if (beforeRadar != null) style.addLayerBelow(radarRaster, beforeRadar)
          else style.addLayer(radarRaster)
        } else {
          existingSource.setCoordinates(latLngQuad)
          existingSource.setImage(bitmap)
          rasterLayer?.setProperties(PropertyFactory.rasterOpacity(0.72f))
        }
      } else {
        // Hidden through zero opacity instead of being removed, so the source and layer are reused
        // and set back to 0.72 when a frame arrives.
        rasterLayer?.setProperties(PropertyFactory.rasterOpacity(0f))
      }
    }

    // Arrows are rebound on every run with the same label anchor as the radar layers.
    bindStormMotionArrows(style, motionGeoJson, beforeLayerId)
  }

  Box(Modifier.fillMaxSize()) {
    // The map setup in update runs only while no map reference is cached.
    AndroidView(
      factory = { mapView },
      modifier = Modifier.fillMaxSize(),
      update = { view ->
        if (cachedRadarMapRef == null) {
          view.getMapAsync { map ->
            map.uiSettings.apply {
              isZoomGesturesEnabled = true
              isScrollGesturesEnabled = true
              isTiltGesturesEnabled = false
              isRotateGesturesEnabled = false
              isAttributionEnabled = false
              isLogoEnabled = false
            }
            // Loads the offline style. Each custom source is added only if absent, so running the
            // callback again adds no duplicates.
            map.setStyle(MapStyleAndPuckBinder.resolveStyleAsset(isDuskMode)) { style ->
              if (style.getSourceAs<ImageSource>(SRC_SATELLITE) == null) {
                // A bundled drawable stretched over the coverage extent from the helpers.
                style.addSource(
                  ImageSource(
                    SRC_SATELLITE,
                    StormRadarMapHelpers.toLatLngQuad(StormRadarMapHelpers.sarNswCoverageExtent()),
                    R.drawable.sar_nsw,
                  ),
                )
                val satLayer = RasterLayer(LYR_SATELLITE, SRC_SATELLITE).withProperties(
                  PropertyFactory.rasterOpacity(0.68f),
                  PropertyFactory.visibility(if (satelliteEnabled) Property.VISIBLE else Property.NONE),
                )
                // The imagery goes below the first fill or symbol layer, so basemap fills and
                // labels draw above it.
                val firstLabel = style.layers.firstOrNull {
                  it is FillLayer || it is SymbolLayer
                }?.id
                if (firstLabel != null) style.addLayerBelow(satLayer, firstLabel)
                else style.addLayer(satLayer)
              }
              // The ring source starts empty; updateCampRingGeoJson fills it.
              if (style.getSourceAs<GeoJsonSource>(SRC_CAMP_RING) == null) {
                style.addSource(GeoJsonSource(SRC_CAMP_RING))
                style.addLayer(
                  LineLayer(LYR_CAMP_RING, SRC_CAMP_RING).withProperties(
                    PropertyFactory.lineColor(if (satelliteEnabled) "#FFFFFF" else "#243B2C"),
                    PropertyFactory.lineOpacity(if (satelliteEnabled) 0.78f else 0.55f),
                    PropertyFactory.lineDasharray(arrayOf(2f, 2f)),
                    PropertyFactory.lineWidth(1.5f),
                    PropertyFactory.lineBlur(0.9f),
                    PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                    PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                  ),
                )
              }
              if (style.getSourceAs<GeoJsonSource>(SRC_CAMP_DOT) == null) {
                style.addSource(GeoJsonSource(SRC_CAMP_DOT))
                // The camp dot sits directly above the ring layer.
                style.addLayerAbove(
                  CircleLayer(LYR_CAMP_DOT, SRC_CAMP_DOT).withProperties(
                    PropertyFactory.circleRadius(4.5f),
                    PropertyFactory.circleColor("#243B2C"),
                    PropertyFactory.circleStrokeWidth(1.5f),
                    PropertyFactory.circleStrokeColor("#FFFFFF"),
                  ),
                  LYR_CAMP_RING,
                )
              }
              // styleReady is set before the first ring and camera update, and the map reference
              // is stored last. Because the map reference is a key of the map effects, storing it
              // starts them with the style already complete.
              styleReady = true
              updateCampRingGeoJson(style, campLat, campLon, zoomRadiusKm.toDouble())
              // The first view jumps without animation; later radius changes animate.
              map.moveCamera(
                CameraUpdateFactory.newLatLngBounds(
                  StormRadarMapHelpers.boundsForRadiusKm(campLat, campLon, zoomRadiusKm.toDouble()),
                  48,
                ),
              )
              cachedRadarMapRef = map
            }
          }
        }
      },
    )

    Column(
      modifier = Modifier
        .fillMaxWidth()
        .align(Alignment.TopCenter)
        .statusBarsPadding()
        .padding(horizontal = 12.dp, vertical = 10.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // Back button and satellite / zoom toggles
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Button(
          onClick = onBack,
          modifier = Modifier.heightIn(min = 48.dp),
          colors = ButtonDefaults.buttonColors(containerColor = colors.forestEucalyptus),
        ) { Text("Back", color = colors.onChrome, fontWeight = FontWeight.SemiBold) }

        Row(
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // Flipping the flag re-runs the visibility effect. The inner knob sits at the end when
          // imagery is on and at the start when it is off.
          Surface(
            onClick = { satelliteEnabled = !satelliteEnabled },
            shape = shapes.pill,
            color = if (satelliteEnabled) colors.forestEucalyptus else colors.surfaceCard.copy(alpha = 0.95f),
            shadowElevation = 4.dp,
            border = BorderStroke(1.dp, if (satelliteEnabled) colors.sunsetGoldHairline else colors.forestEucalyptus),
          ) {
            Row(
              modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
              Text(
                text = "SAR Imagery",
                style = MaterialTheme.typography.labelSmall,
                color = if (satelliteEnabled) colors.onChrome else colors.forestEucalyptus,
              )
              Box(
                modifier = Modifier
                  .width(20.dp)
                  .height(12.dp)
                  .background(
                    if (satelliteEnabled) colors.onChrome.copy(alpha = 0.28f) else colors.surfaceMuted,
                    shape = CircleShape,
                  ),
              ) {
                Box(
                  modifier = Modifier
                    .fillMaxHeight()
                    .width(11.dp)
                    .padding(1.dp)
                    .align(if (satelliteEnabled) Alignment.CenterEnd else Alignment.CenterStart)
                    .background(
                      if (satelliteEnabled) colors.cream else colors.forestEucalyptus.copy(alpha = 0.32f),
                      shape = CircleShape,
                    ),
                )
              }
            }
          }
          Surface(
            onClick = {
              zoomRadiusKm = if (zoomRadiusKm == 100) 50 else 100
            },
            shape = shapes.pill,
            color = colors.surfaceCard.copy(alpha = 0.95f),
            shadowElevation = 4.dp,
            border = BorderStroke(1.dp, colors.forestEucalyptus),
          ) {
            Row(
              modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
              Icon(
                imageVector = Icons.Default.Search,
                contentDescription = "Zoom level",
                modifier = Modifier.size(14.dp),
                tint = colors.forestEucalyptus,
              )
              Text(
                text = "${zoomRadiusKm}km",
                style = MaterialTheme.typography.labelSmall,
                color = colors.textPrimary,
              )
            }
          }
        }
      }

      // BOM colour legend
      BomRadarColourLegend(Modifier.fillMaxWidth())
    }

    Column(
      modifier = Modifier
        .fillMaxWidth()
        .align(Alignment.BottomCenter)
        .navigationBarsPadding()
        .padding(horizontal = 12.dp, vertical = 10.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      // A tower counts as offline if the aligner marked its product unavailable or if its prefetch
      // failed.
      val offlineSiteNames = selectedTowers.filter { site ->
        timeline.unavailableProductIds.contains(site.productId) || failedProductIds[site.productId] == true
      }.map { it.name }

      if (motionGeoJson.vectors.isNotEmpty() || offlineSiteNames.isNotEmpty()) {
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          if (motionGeoJson.vectors.isNotEmpty()) {
            Surface(
              shape = shapes.pill,
              color = colors.surfaceCard.copy(alpha = 0.92f),
              shadowElevation = 2.dp,
              border = BorderStroke(1.dp, colors.borderSubtle),
            ) {
              Text(
                text = "\u2192 30 min storm track",
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                color = colors.brandOrange,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelSmall,
              )
            }
          }
          if (offlineSiteNames.isNotEmpty()) {
            // Live count is selected minus offline, never below zero. For example, 4 selected with
            // 1 offline reads "… offline · 3 live".
            val liveCount = (selectedTowers.size - offlineSiteNames.size).coerceAtLeast(0)
            Surface(
              shape = shapes.pill,
              color = colors.warnBg.copy(alpha = 0.94f),
              shadowElevation = 2.dp,
              border = BorderStroke(1.dp, colors.warnText.copy(alpha = 0.5f)),
            ) {
              Text(
                text = "${offlineSiteNames.joinToString(", ")} offline \u00b7 $liveCount live",
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                color = colors.warnText,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
              )
            }
          }
        }
      }

      Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = shapes.card,
        color = colors.surfaceCard.copy(alpha = 0.95f),
        shadowElevation = 6.dp,
        border = BorderStroke(1.dp, colors.borderSubtle),
      ) {
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Surface(
            onClick = { stormTimelinePlaying = !stormTimelinePlaying },
            shape = CircleShape,
            color = colors.forestEucalyptus,
          ) {
            Text(
              text = if (stormTimelinePlaying) "Pause" else "Play",
              modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
              style = MaterialTheme.typography.labelSmall,
              color = colors.onChrome,
            )
          }
          // While loading, the count of decoded frames rises as prefetch adds bitmaps. Afterwards
          // it shows either an empty notice or a 1-based frame position.
          Text(
            text = when {
              isLoadingFrames -> "Loading ${decodedBitmaps.size} frames from ${selectedTowers.size} radars"
              timelineSlots.isEmpty() -> "No radar frames"
              else -> "Frame ${stormTimelineSlotIndex + 1} of ${timelineSlots.size}"
            },
            style = MaterialTheme.typography.labelSmall,
            color = colors.textPrimary,
          )
          SlimRadarScrubber(
            frameCount = timelineSlots.size,
            currentIndex = stormTimelineSlotIndex,
            activeColor = colors.brandOrange,
            trackColor = colors.borderSubtle,
            dotColor = colors.forestEucalyptus,
            onSelectIndex = { stormTimelinePlaying = false; stormTimelineSlotIndex = it },
            modifier = Modifier.weight(1f),
          )
        }
      }
    }
  }
}

/**
 * Map ids shared by the effects, the style callback and bindStormMotionArrows. The arrow cone fill
 * and halo ids are also the insertion anchors for radar layers.
 */
private const val IMG_ARROW_MODERATE = "hitchnav-storm-arrow-tip-mod-v2"
private const val IMG_ARROW_SEVERE = "hitchnav-storm-arrow-tip-sev-v2"
private const val LYR_ARROW_CONE_EDGE = "hitchnav-storm-arrow-cone-edge-lyr"
private const val LYR_ARROW_CONE_FILL = "hitchnav-storm-arrow-cone-fill-lyr"
private const val LYR_ARROW_HALO = "hitchnav-storm-arrow-halo-lyr"
private const val LYR_ARROW_ORIGIN = "hitchnav-storm-arrow-origin-lyr"
private const val LYR_ARROW_SHAFT = "hitchnav-storm-arrow-shaft-lyr"
private const val LYR_ARROW_TIP = "hitchnav-storm-arrow-tip-lyr"
private const val LYR_CAMP_DOT = "hitchnav-standalone-camp-dot-lyr"
private const val LYR_CAMP_RING = "hitchnav-standalone-camp-ring-lyr"
private const val LYR_SATELLITE = "storm-satellite-layer"
private const val SRC_ARROW_CONES = "hitchnav-storm-arrow-cones-src"
private const val SRC_ARROW_ORIGINS = "hitchnav-storm-arrow-origins-src"
private const val SRC_ARROW_SHAFTS = "hitchnav-storm-arrow-shafts-src"
private const val SRC_ARROW_TIPS = "hitchnav-storm-arrow-tips-src"
private const val SRC_CAMP_DOT = "hitchnav-standalone-camp-dot-src"
private const val SRC_CAMP_RING = "hitchnav-standalone-camp-ring-src"
private const val SRC_SATELLITE = "storm-satellite-source"
/**
 * The tower index is appended to these prefixes, giving ids ending in 0 to 3 for the four radar
 * slots.
 */
private const val SRC_RADAR_PREFIX = "hitchnav-standalone-radar-img-src-"
private const val LYR_RADAR_PREFIX = "hitchnav-standalone-radar-raster-"

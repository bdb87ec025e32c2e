/*
 * The Camps & Stops hub: overnight camps, rests, roadside stops, water, dump points and services
 * from the offline databases around the fix or a searched town, filtered and ranked by
 * CampsStopsFilterEngine (category, the fee preferences, required amenities, the rig's length) and
 * drawn as rows with their amenities and a TV reception peek. A tapped stop can be navigated to,
 * previewed on the map, added to the trip plan, aimed at with the antenna, or edited (the edit is
 * saved locally and sent on as a community update by the repository).
 */
package studio.calvaro.hitchnav.tools.camps

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.launch
import studio.calvaro.hitchnav.core.data.CampFeePreferences
import studio.calvaro.hitchnav.core.data.GarageRepository
import studio.calvaro.hitchnav.core.data.MapPoiItem
import studio.calvaro.hitchnav.core.location.FreeDriveTripRepository
import studio.calvaro.hitchnav.core.location.LocationRepository
import studio.calvaro.hitchnav.tools.antenna.AntennaChipButton
import studio.calvaro.hitchnav.tools.antenna.FtaTvRanker
import studio.calvaro.hitchnav.tools.antenna.FtaTvRepository
import studio.calvaro.hitchnav.tools.antenna.TvTransmitter
import studio.calvaro.hitchnav.tools.coverage.CoverageOverlayStore
import studio.calvaro.hitchnav.ui.ScreenTopBar
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.components.HitchPrimaryButton
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/** The amenity filters offered as chips, by the keys the filter engine matches. */
private val AMENITY_FILTER_KEYS = listOf("free", "toilets", "water", "shower", "dump_point", "pet_friendly")

/**
 * Places are fetched into loaded by the repository. The filter engine then reranks them on every
 * recomposition. The details dialog and the edit dialog are drawn after the list, driven by the
 * selected and editing state.
 */
@Composable
fun CampsStopsScreen(
    campsStopsRepository: CampsStopsRepository,
    locationRepository: LocationRepository,
    garageRepository: GarageRepository,
    coverageOverlayStore: CoverageOverlayStore,
    freeDriveTripRepository: FreeDriveTripRepository,
    ftaTvRepository: FtaTvRepository,
    campFeePreferences: CampFeePreferences,
    onOpenAntennaForSpot: ((String, Double, Double) -> Unit)?,
    onPreviewRoute: (MapPoiItem) -> Unit,
    onNavigateToCampsStop: (String, Double, Double) -> Unit,
    onPlanTripToStop: (CampStopPlace) -> Unit,
    onBack: () -> Unit,
) {
    val colors = HitchNavTheme.colors
    val scope = rememberCoroutineScope()
    // Reading the telemetry state recomposes the screen on every telemetry update, which also
    // reruns the ranking.
    val fix = locationRepository.telemetry.collectAsState().value.lastFix
    // rigLength is null when there is no active vehicle or rig profile. It is passed straight on
    // as the length limit.
    val rigLength = garageRepository.state.collectAsState().value.activeVehicle?.rigProfile?.totalRigLengthMeters
    var query by remember { mutableStateOf("") }
    // The query holds the typed text. searchedTown changes only through the two buttons, so typing
    // alone never triggers a repository query.
    var searchedTown by remember { mutableStateOf("") }
    var category by remember { mutableStateOf(CampStopCategory.SLEEP_SPOTS) }
    var required by remember { mutableStateOf(emptySet<String>()) }
    var loaded by remember { mutableStateOf(emptyList<CampStopPlace>()) }
    var towers by remember { mutableStateOf(emptyList<TvTransmitter>()) }
    // selected, editing and banner are kept as state objects rather than delegated vars so they
    // can be handed to saveCampSpotEdits, which can then change them.
    val selected = remember { mutableStateOf<CampStopPlace?>(null) }
    val editing = remember { mutableStateOf<CampStopPlace?>(null) }
    val banner = remember { mutableStateOf<String?>(null) }
    // Bumping this counter changes a key of the loading effect. That forces a reload even when the
    // town and fix presence are unchanged.
    val refreshNonce = remember { mutableIntStateOf(0) }

    // The tower list is loaded once when the screen enters composition. Until then it stays empty
    // and rows show no TV peek.
    LaunchedEffect(Unit) { towers = ftaTvRepository.allTowers() }
    // The effect is keyed on whether a fix exists, not on the fix itself. Moving does not refetch.
    // Only gaining or losing a fix, a new searched town, or a nonce bump reloads.
    LaunchedEffect(searchedTown, fix != null, refreshNonce.intValue) {
        loaded = campsStopsRepository.queryNearbyOrTown(searchedTown, fix?.latitude, fix?.longitude)
    }
    // When the query is the town just searched, the text filter is blanked so the town name does
    // not also filter by place name. For example, searchedTown "Dubbo" and query " dubbo " send
    // "".
    val ranked = CampsStopsFilterEngine.filterAndRank(
        items = loaded,
        category = category,
        requiredAmenities = required,
        searchQuery = if (query.trim().equals(searchedTown, ignoreCase = true)) "" else query,
        maxRigLengthMeters = rigLength,
        refLat = fix?.latitude,
        refLon = fix?.longitude,
        campFeePreferences = campFeePreferences,
    )

    Column(Modifier.fillMaxSize().background(colors.canvas)) {
        ScreenTopBar("Camps & Stops", onBack)
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = { Text("Search town or camp name", overflow = TextOverflow.Ellipsis, maxLines = 1) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Setting the same trimmed town again leaves the effect keys unchanged, so no
                    // reload happens.
                    HitchPrimaryButton("SEARCH TOWN", onClick = { searchedTown = query.trim() })
                    // Clearing both fields alone would not reload if searchedTown was already
                    // empty. The nonce bump makes sure it does.
                    HitchPrimaryButton("NEAR ME", onClick = { query = ""; searchedTown = ""; refreshNonce.intValue++ })
                }
            }
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Categories are single-select. Tapping a chip replaces the current category.
                    CampStopCategory.entries.forEach { entry ->
                        AntennaChipButton(entry.shortLabel, entry == category, onClick = { category = entry })
                    }
                }
            }
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The label comes from RvAmenity when the key is known to it. Otherwise the
                    // filter engine's formatter supplies it.
                    AMENITY_FILTER_KEYS.forEach { key ->
                        val label = RvAmenity.fromKey(key)?.displayLabel ?: CampsStopsFilterEngine.formatAmenityLabel(key)
                        // Each chip toggles its key in or out of the required set.
                        AntennaChipButton(label, key in required, onClick = { required = if (key in required) required - key else required + key })
                    }
                }
            }
            item {
                // The banner persists across recompositions until something replaces it.
                banner.value?.let { Text(it, color = colors.goodText) }
                Text(
                    when (ranked.size) {
                        0 -> "No stops match. Try another category, fewer filters or a town."
                        1 -> "1 stop"
                        else -> "${ranked.size} stops"
                    },
                    color = colors.textSecondary,
                )
            }
            // Rows are keyed by place id, so ids must be unique among the ranked places.
            items(ranked, key = { it.id }) { place ->
                // The TV peek is worked out for places to sleep or stop beside the road only.
                val peek = remember(place.id, towers.size) {
                    if (place.category == CampStopCategory.SLEEP_SPOTS || place.category == CampStopCategory.REST_AREAS ||
                        place.category == CampStopCategory.ROADSIDE_STOPS
                    ) {
                        formatCompactTvVastPeek(place.latitude, place.longitude, towers)
                    } else {
                        null
                    }
                }
                // The antenna action is offered only when the place has a peek and the caller
                // supplied a handler.
                CampStopRowCard(
                    place = place,
                    signalPeakLabel = peek,
                    onOpenAntennaForSpot = if (peek != null && onOpenAntennaForSpot != null) {
                        { onOpenAntennaForSpot(place.name, place.latitude, place.longitude) }
                    } else {
                        null
                    },
                    onSelect = { selected.value = place },
                )
            }
        }
    }

    // The details dialog is shown while a place is selected. Each action clears the selection,
    // which closes it.
    selected.value?.let { place ->
        AlertDialog(
            onDismissRequest = { selected.value = null },
            title = { Text(place.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("${place.subtypeLabel} · ${place.town} ${place.state} · ${place.feeDisplayLabel()}")
                    if (place.description.isNotBlank()) Text(place.description, color = colors.textSecondary)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        TextButton(onClick = { selected.value = null; onNavigateToCampsStop(place.name, place.latitude, place.longitude) }) { Text("Navigate") }
                        TextButton(onClick = { selected.value = null; onPreviewRoute(place.toMapPoiItem()) }) { Text("Show on map") }
                        // The trip callback runs first, then the banner confirms by name, then the
                        // dialog closes.
                        TextButton(onClick = { onPlanTripToStop(place); banner.value = "Added \"${place.name}\" to your trip plan." ; selected.value = null }) { Text("Add to trip") }
                        // Moving the place from selected to editing swaps the details dialog for
                        // the edit dialog.
                        TextButton(onClick = { editing.value = place; selected.value = null }) { Text("Edit") }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { selected.value = null }) { Text("Close") } },
        )
    }

    // The fields are remembered by place id and sit inside this block. Closing the editor discards
    // them, and the next edit starts again from the place's stored values.
    editing.value?.let { place ->
        var name by remember(place.id) { mutableStateOf(place.name) }
        var notes by remember(place.id) { mutableStateOf(place.description) }
        // The amenities are copied into a set so toggling can add and remove them by value.
        var amenities by remember(place.id) { mutableStateOf(place.structuredAmenities.toSet()) }
        // Save does not clear editing itself. It hands editing, banner and the nonce to
        // saveCampSpotEdits in a coroutine. Cancel and dismiss clear editing directly.
        AlertDialog(
            onDismissRequest = { editing.value = null },
            title = { Text("Edit Camp & Facilities") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Spot name") }, singleLine = true)
                    AmenityToggleGrid(amenities, onToggle = { a -> amenities = if (a in amenities) amenities - a else amenities + a })
                    OutlinedTextField(value = notes, onValueChange = { notes = it }, label = { Text("Notes (access, surface, tips)") })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { saveCampSpotEdits(campsStopsRepository, place, name, amenities, notes, refreshNonce, banner, editing) }
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { editing.value = null }) { Text("Cancel") } },
        )
    }
}

/** One stop: name, kind and place, fee, distance, amenity icons and the TV peek. */
@Composable
fun CampStopRowCard(
    place: CampStopPlace,
    signalPeakLabel: String?,
    onOpenAntennaForSpot: (() -> Unit)?,
    onSelect: () -> Unit,
) {
    val colors = HitchNavTheme.colors
    // The whole card is the tap target that opens the details dialog.
    HitchCard(Modifier.fillMaxWidth().clickable(onClick = onSelect)) {
        Text(place.name, style = MaterialTheme.typography.titleSmall, color = colors.textPrimary)
        // A blank subtype or town and a null distance are left out of the line. A distance of 3.24
        // prints as "3.2 km".
        Text(
            listOfNotNull(
                place.subtypeLabel.takeIf { it.isNotBlank() },
                place.town.takeIf { it.isNotBlank() },
                place.feeDisplayLabel(),
                place.distanceKm?.let { String.format(Locale.US, "%.1f km", it) },
            ).joinToString(" · "),
            color = colors.textSecondary,
        )
        // The max-stay badge is built from maxStayHours and shown next to the amenity icons.
        AmenityIconsRow(place.structuredAmenities, RvAmenityNormalizer.formatMaxStayBadge(place.maxStayHours))
        // The peek row and its antenna button appear only when a peek label exists.
        signalPeakLabel?.let { peek ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(peek, color = colors.sectionLabel)
                onOpenAntennaForSpot?.let { TextButton(onClick = it) { Text("Aim antenna") } }
            }
        }
    }
}

/**
 * The TV reception at a spot in a few words: the nearest free-to-air tower in reach with its
 * distance and direction, else VAST satellite. Null when no tower list is loaded.
 */
fun formatCompactTvVastPeek(spotLat: Double, spotLon: Double, allTowers: List<TvTransmitter>): String? {
    if (allTowers.isEmpty()) return null
    // Only the single best-ranked tower is requested. For example, one 41.6 km away prints as "42
    // km" followed by its cardinal direction. When none ranks, the text falls back to VAST.
    val nearest = FtaTvRanker.rankNearby(allTowers, spotLat, spotLon, limit = 1).firstOrNull()
        ?: return "TV: VAST satellite only"
    return String.format(Locale.US, "TV: %s %.0f km %s", nearest.tower.name, nearest.distanceKm, nearest.cardinal)
}

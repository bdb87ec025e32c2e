/*
 * The trip planner: the stops that the map, camps, tracer and voice add through
 * TripPlannerRepository, with town stops typed in, reordering, the legs with distance, tow minutes
 * and signal, the pre-drive briefing, saving and loading, and starting the trip. Written from its
 * pieces (StopCardItem, AddTownStop, SavedTripHitchCardContent, the key and content-type helpers).
 */
package studio.calvaro.hitchnav.tools.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import studio.calvaro.hitchnav.core.data.RigProfile
import studio.calvaro.hitchnav.core.location.LocationRepository
import studio.calvaro.hitchnav.tools.coverage.CoverageOverlayStore
import studio.calvaro.hitchnav.tools.coverage.MobileCoverageEngine
import studio.calvaro.hitchnav.tools.nav.NavWaypoint
import studio.calvaro.hitchnav.ui.ScreenTopBar
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.components.HitchPrimaryButton
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.tabular

/**
 * Everything the planner shows (title, stops, banner, marked spots, saved trips) comes from the
 * repository's state flow, so each button here only calls a repository method and the list redraws
 * when the flow emits a new state. Only the typed town text, the lookup error and whether coverage
 * data is loaded are held in this composable.
 */
@Composable
fun TripPlannerScreen(
    tripPlannerRepository: TripPlannerRepository,
    locationRepository: LocationRepository,
    coverageOverlayStore: CoverageOverlayStore,
    rigProfile: RigProfile?,
    onStartTripNavigation: (List<NavWaypoint>, String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val colors = HitchNavTheme.colors
    val state by tripPlannerRepository.state.collectAsState()
    val telemetry by locationRepository.telemetry.collectAsState()
    // This is kept as the State object rather than unwrapped with `by`, and it is passed that way
    // to buildCoverageLegSummaries together with coverageReady.
    val coveragePrefs = coverageOverlayStore.state.collectAsState()
    // The flag starts from isLoaded(), so when coverage data is already in memory the effect below
    // skips loading it. The remember means later recompositions do not check again.
    val coverageReady = remember { mutableStateOf(MobileCoverageEngine.isLoaded()) }
    val townInput = remember { mutableStateOf("") }
    val lookupError = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, this runs once when the screen enters composition, not on every
    // recomposition. Saved trips and marked spots are refreshed first, and coverage is loaded
    // afterwards only if it was not ready. Writing the result into coverageReady triggers a
    // recomposition.
    LaunchedEffect(Unit) {
        tripPlannerRepository.refreshSavedTripsAndMarkedSpots()
        if (!coverageReady.value) coverageReady.value = MobileCoverageEngine.ensureLoaded(context)
    }
    // The legs are rebuilt on every recomposition from the current stops, rig and coverage flags.
    // The legs card and the briefing below both read this one list, so they always agree.
    val legs = buildCoverageLegSummaries(state.stops, rigProfile, coverageReady, coveragePrefs)

    Column(modifier = modifier.fillMaxSize().background(colors.canvas)) {
        ScreenTopBar("Trip Planner", onBack = onBack)
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(horizontal = HitchNavTheme.layout.outerGutter, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Lazy list keys must be unique across the whole column, so fixed keys like "banner"
            // and "trip" must never equal a stop or saved-trip id. Tapping the banner clears it in
            // the repository, and the item disappears on the next emitted state.
            state.lastBanner?.let { banner ->
                item(key = "banner") {
                    Text(
                        banner,
                        modifier = Modifier.fillMaxWidth().clickable { tripPlannerRepository.clearBanner() },
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.textPrimary,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            item(key = "trip") {
                HitchCard {
                    // The field shows state.tripTitle and writes every edit straight to the
                    // repository, so typed text round-trips through the flow before it appears.
                    OutlinedTextField(
                        value = state.tripTitle,
                        onValueChange = tripPlannerRepository::setTripTitle,
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = ComposableSingletonsTripPlannerScreenKt.tripNameText,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The town text stays local to this screen until ADD is tapped, so the
                        // repository never sees partial input.
                        OutlinedTextField(
                            value = townInput.value,
                            onValueChange = { townInput.value = it },
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                            label = ComposableSingletonsTripPlannerScreenKt.addTownStopText,
                        )
                        // ADD is enabled only for non-blank text, and the text is trimmed before
                        // the lookup. The work runs in the screen's coroutine scope, so it is
                        // cancelled if the planner leaves composition. addTownStop is handed both
                        // state holders along with the repository.
                        SmallReorderButton("ADD", townInput.value.isNotBlank()) {
                            // The last fix is read at tap time, so the lookup uses the position at
                            // that moment. Latitude and longitude are passed as null when there is
                            // no fix yet.
                            val fix = telemetry.lastFix
                            scope.launch {
                                addTownStop(context, townInput.value.trim(), fix?.latitude, fix?.longitude, tripPlannerRepository, townInput, lookupError)
                            }
                        }
                    }
                    // Any lookup error shows under the input row until lookupError is set back to
                    // null.
                    lookupError.value?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = colors.textSecondary) }
                }
            }
            // Keying each item by stop id lets Compose move the existing item when a stop is
            // reordered, instead of treating it as a new one.
            items(
                count = state.stops.size,
                key = StopKeyFunction({ _, stop -> stop.id }, state.stops),
                contentType = StopContentType(state.stops),
                itemContent = StopCardItem(state.stops) { index, stop ->
                    HitchCard {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Column(modifier = Modifier.weight(1f)) {
                                // The number shown is the list index plus one, so after UP or DOWN
                                // the numbering follows the new order while the item key stays
                                // with the stop.
                                Text("${index + 1}. ${stop.name}", style = MaterialTheme.typography.titleSmall, color = colors.textPrimary)
                                if (stop.subtitle.isNotBlank()) {
                                    Text(stop.subtitle, style = MaterialTheme.typography.bodySmall, color = colors.textSecondary)
                                }
                            }
                            // UP is disabled at index 0 and DOWN at lastIndex, so the repository
                            // is never asked to move a stop past either end. With three stops, the
                            // first offers only DOWN and the last only UP. DEL removes by id, not
                            // by index.
                            SmallReorderButton("UP", index > 0) { tripPlannerRepository.moveStopUp(index) }
                            SmallReorderButton("DOWN", index < state.stops.lastIndex) { tripPlannerRepository.moveStopDown(index) }
                            SmallReorderButton("DEL", true) { tripPlannerRepository.removeStop(stop.id) }
                        }
                    }
                },
            )
            if (legs.isNotEmpty()) {
                item(key = "legs") {
                    HitchCard {
                        legs.forEach { leg ->
                            Text("Leg ${leg.legIndex}: ${leg.fromName} → ${leg.toName}", style = MaterialTheme.typography.titleSmall, color = colors.textPrimary)
                            // toInt truncates rather than rounds, so a 123.9 km leg shows as 123
                            // km.
                            Text(
                                "${leg.distanceKm.toInt()} km · ${formatTowMinutes(leg.estimatedTowMinutes)} towing · ${leg.signalSummary}",
                                style = MaterialTheme.typography.bodySmall.tabular(),
                                color = colors.textSecondary,
                            )
                            leg.clearanceWarnings.forEach { Text(it, style = MaterialTheme.typography.bodySmall, color = colors.textPrimary) }
                        }
                        // The total is truncated once, on its own value, so it can differ from the
                        // sum of the truncated leg figures. For example, two legs of 10.6 km show
                        // as 10 and 10, while a total of 21.2 shows as 21.
                        Text(
                            "Total ${TripPlannerCalculator.totalDistanceKm(legs).toInt()} km · ${formatTowMinutes(TripPlannerCalculator.totalTowMinutes(legs))}",
                            style = MaterialTheme.typography.titleSmall.tabular(),
                            color = colors.textPrimary,
                        )
                    }
                }
            }
            item(key = "briefing") {
                HitchCard {
                    // The briefing card is always shown, even with no stops or no legs.
                    Text(
                        TripBriefingBuilder.buildPreDriveBriefing(state.tripTitle, state.stops, legs, rigProfile),
                        style = MaterialTheme.typography.bodyMedium,
                        color = colors.textPrimary,
                    )
                    // Navigation needs at least two stops. Waypoints are passed in the current
                    // list order, together with the trip title.
                    if (state.stops.size >= 2) {
                        HitchPrimaryButton(text = "START TRIP", onClick = {
                            onStartTripNavigation(state.stops.map { it.toNavWaypoint() }, state.tripTitle)
                        })
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // SAVE TRIP and CLEAR are both disabled while the stop list is empty.
                        SmallReorderButton("SAVE TRIP", state.stops.isNotEmpty()) { tripPlannerRepository.saveCurrentTrip() }
                        SmallReorderButton("CLEAR", state.stops.isNotEmpty()) { tripPlannerRepository.clearCurrentTrip() }
                    }
                }
            }
            if (state.markedSpots.isNotEmpty()) {
                item(key = "spots") {
                    HitchCard {
                        Text("MARKED SPOTS", style = MaterialTheme.typography.labelLarge, color = colors.sectionLabel)
                        state.markedSpots.forEach { spot ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(spot.label, modifier = Modifier.weight(1f), color = colors.textPrimary)
                                // This button never disables, so each tap calls addStop again with
                                // the spot's coordinates and the fixed subtitle "Marked spot".
                                SmallReorderButton("ADD", true) {
                                    tripPlannerRepository.addStop(spot.label, "Marked spot", spot.lat, spot.lon, "Marked Spot")
                                }
                            }
                        }
                    }
                }
            }
            // Saved trips are keyed by their own id. SavedTripHitchCardContent gets the
            // repository, so actions on a saved trip also go through the shared state.
            items(
                count = state.savedTrips.size,
                key = SavedTripKeyFunction({ _, saved -> saved.id }, state.savedTrips),
                contentType = SavedTripContentType(state.savedTrips),
            ) { index ->
                HitchCard { SavedTripHitchCardContent(state.savedTrips[index], colors, tripPlannerRepository) }
            }
        }
    }
}

/** The planner's small text button: reorder, load, delete and add. */
@Composable
internal fun SmallReorderButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    // When disabled, the button draws a muted background and secondary text, and the clickable
    // ignores taps. Role.Button marks it as a button for accessibility services.
    val colors = HitchNavTheme.colors
    // Modifier order matters: background and clickable come before padding, so both the fill and
    // the tap area cover the padded box. heightIn keeps that box at least 40 dp tall.
    Text(
        label,
        modifier = Modifier
            .heightIn(min = 40.dp)
            .background(if (enabled) colors.brandOrange else colors.mutedWell, HitchNavTheme.shapes.control)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        style = MaterialTheme.typography.labelLarge,
        color = if (enabled) colors.onBrandOrange else colors.textSecondary,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Integer division splits the minutes, so 135 gives "2 h 15 min" and 45 gives "0 h 45 min".
 */
private fun formatTowMinutes(minutes: Int): String = "${minutes / 60} h ${minutes % 60} min"

/*
 * Antenna-aiming screen that works out a target position from live GPS or a picked town, then
 * loads nearby TV towers and a dish pointing solution for that position. The position is
 * recalculated on every recomposition from the GPS telemetry flow or the selected town. A
 * LaunchedEffect keyed on that position refreshes the tower list, the selected tower and the
 * pointing solution. The tab state decides which lazy-list items appear below the compass strip,
 * picker button and tab selector. The town picker dialog writes back the manual target and turns
 * GPS mode off.
 */
package studio.calvaro.hitchnav.tools.antenna

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import studio.calvaro.hitchnav.core.location.LocationRepository
import studio.calvaro.hitchnav.core.voice.TownCoord
import studio.calvaro.hitchnav.ui.ScreenTopBar
import studio.calvaro.hitchnav.ui.components.topographicParchmentBackground
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

@Composable
fun AntennaDirectorScreen(
    ftaTvRepository: FtaTvRepository,
    locationRepository: LocationRepository,
    initialTab: AntennaTab? = AntennaTab.FTA_TV,
    initialTargetName: String? = null,
    initialTargetLat: Double? = null,
    initialTargetLon: Double? = null,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes

    // Live GPS state
    val telemetry by locationRepository.telemetry.collectAsState()

    val antennaState = rememberAntennaOrientation()
    
    // An initial target counts only when both coordinates are given; a name alone is ignored.
    val hasInitialTarget = initialTargetLat != null && initialTargetLon != null
    // Keying remember on the three initial-target arguments resets the target when the caller
    // passes new ones; with coordinates but no name, the label falls back to "Selected Camp".
    var selectedTownName by remember(initialTargetName, initialTargetLat, initialTargetLon) { mutableStateOf(if (hasInitialTarget) initialTargetName ?: "Selected Camp" else null) }
    // The non-null assertions depend on hasInitialTarget, which has already checked both
    // coordinates.
    var selectedTown by remember(initialTargetName, initialTargetLat, initialTargetLon) { mutableStateOf(if (hasInitialTarget) TownCoord(initialTargetLat!!, initialTargetLon!!) else null) }
    // GPS mode starts on only when no initial target was passed, so a passed target is shown
    // instead of the device position.
    var useGps by remember(initialTargetName, initialTargetLat, initialTargetLon) { mutableStateOf(!hasInitialTarget) }
    var pickerShown by remember { mutableStateOf(false) }
    // Keyed on initialTab, so a new initial tab from the caller replaces the user's choice; a null
    // tab renders no tab content.
    var tabState by remember(initialTab) { mutableStateOf<AntennaTab?>(initialTab) }
    var rankedTowers by remember { mutableStateOf<List<RankedTvTransmitter>>(emptyList()) }
    var selectedTowerId by remember { mutableStateOf<String?>(null) }
    var vastSolution by remember { mutableStateOf<VastPointingSolution?>(null) }

    // The active position is null in GPS mode before the first fix, or in manual mode before a
    // town is chosen; either null clears the results in the effect below.
    val activeLat = if (useGps) telemetry.lastFix?.latitude else selectedTown?.lat
    val activeLon = if (useGps) telemetry.lastFix?.longitude else selectedTown?.lon
    val selectedStatusText =
        when {
            useGps && telemetry.lastFix != null -> "Current GPS"
            useGps -> "Waiting for GPS..."
            selectedTownName != null -> selectedTownName!!
            else -> "No town selected"
        }
    // A change to either coordinate cancels the running effect and starts a new one, so only the
    // latest position writes the tower list and solution.
    LaunchedEffect(activeLat, activeLon) { ->
        val lat = activeLat
        val lon = activeLon
        // With no usable position, the list, the selection and the solution are all cleared rather
        // than kept from an earlier position.
        if (lat == null || lon == null) {
            rankedTowers = emptyList()
            selectedTowerId = null
            vastSolution = null
            return@LaunchedEffect
        }
        val towers = ftaTvRepository.nearbyTowers(lat, lon)
        rankedTowers = towers
        // The current tower stays selected if its id is still in the new list. Otherwise the first
        // tower is selected, or null when the list is empty. For example, after moving, if the old
        // tower "A" drops out and the new list starts with "B", the selection becomes "B".
        if (towers.any { towerIt -> towerIt.tower.id == selectedTowerId }) {
            // The pointing solution uses only the position, not the selected tower, so it is the
            // same in both branches.
            vastSolution = VastDishCalculator.calculateWithGeomagneticField(lat, lon)
        } else {
            selectedTowerId = towers.firstOrNull()?.tower?.id
            vastSolution = VastDishCalculator.calculateWithGeomagneticField(lat, lon)
        }
    }

    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .background(colors.canvas)
                .topographicParchmentBackground(true),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ScreenTopBar("Antenna Director", onBack)

        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item(key = "sensor_strip") {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // UNRELIABLE and UNKNOWN accuracy get the warning tint, MEDIUM gets the middle
                    // tint, and every other value gets the muted tint.
                    val compassTint = when {
                        antennaState.compassAccuracy == Accuracy.UNRELIABLE || antennaState.compassAccuracy == Accuracy.UNKNOWN -> colors.terracotta
                        // MEDIUM is matched by its enum name string, not by the enum constant.
                        antennaState.compassAccuracy.name == "MEDIUM" -> colors.ochre
                        else -> colors.inkMuted
                    }
                    // The label follows the same three cases as the tint, so text and colour
                    // always agree.
                    val compassLabel = when {
                        antennaState.compassAccuracy == Accuracy.UNRELIABLE || antennaState.compassAccuracy == Accuracy.UNKNOWN -> "Compass: Needs Calibration"
                        antennaState.compassAccuracy.name == "MEDIUM" -> "Compass: Medium Accuracy"
                        else -> "Compass: High Accuracy"
                    }
                    Text(compassLabel, color = compassTint)
                }
                Spacer(modifier = Modifier.padding(vertical = 4.dp))
            }

            item(key = "town_picker") {
                // The button only opens the dialog; the target changes only when a town is picked
                // there.
                OutlinedButton(
                    onClick = { pickerShown = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Set Target Manually")
                }
                Spacer(modifier = Modifier.padding(vertical = 4.dp))
            }

            item(key = "tab_selector") {
                // Switching tabs only changes which items the when block below adds; the position,
                // towers and solution stay as they are.
                AntennaTabSelector(activeTab = tabState, onTabChange = { tabState = it })
                Spacer(modifier = Modifier.padding(vertical = 8.dp))
            }

            when (tabState) {
                // The FTA tab gets the position, ranked towers, selected id and pointing solution,
                // all kept in this composable's state.
                AntennaTab.FTA_TV -> towersList(activeLat, activeLon, colors, rankedTowers, selectedTowerId, shapes, vastSolution)
                AntennaTab.VAST -> vastDishItems(vastSolution, antennaState, colors)
                // Each placeholder tab shows one static card with a fixed item key.
                AntennaTab.STARLINK -> item(key = "starlink_placeholder") {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = colors.tileSurface)
                    ) {
                        Text(
                            "⭐ StarLink obstruction planning — Phase B target\n\n" +
                                    "This tab will calculate clear-sky windows using Skyfield orbital mechanics, " +
                                    "topographic terrain profiles from bundled DEM, and user obstruction mapping.\n\n" +
                                    "t209 budget: 40-60 hrs",
                            modifier = Modifier.padding(16.dp),
                            color = colors.inkMuted,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                AntennaTab.SATELLITE -> item(key = "satellite_placeholder") {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = colors.tileSurface)
                    ) {
                        Text(
                            "🛰️ Satellite tracking — Meshtastic SBD — Phase C target\n\n" +
                                    "This tab will calculate pointing/elevation using Skyfield + TLE data " +
                                    "and control an azimuth rotator directly via serial.\n\n" +
                                    "t209 budget: 30-50 hrs",
                            modifier = Modifier.padding(16.dp),
                            color = colors.inkMuted,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                AntennaTab.DIY -> item(key = "diy_placeholder") {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = colors.tileSurface)
                    ) {
                        Text(
                            "🔧 Generic DIY (bessel dipole, loop, etc.)\n\n" +
                                    "Universal pointing for any free-space target (FM, scanner, ELRS).\n\n" +
                                    "t209 budget: 15-20 hrs",
                            modifier = Modifier.padding(16.dp),
                            color = colors.inkMuted,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                else -> {}
            }
        }
    }

    // The dialog is drawn outside the Column and shows while pickerShown is true. Choosing a town
    // switches to manual mode, which changes the active position and so restarts the tower effect.
    // Dismissing only closes the dialog and keeps the current target.
    if (pickerShown) {
        OfflineTownPickerDialog(
            onSelectTown = { name, coord ->
                selectedTownName = name
                selectedTown = coord
                useGps = false
                pickerShown = false
            },
            onDismiss = { pickerShown = false }
        )
    }
}

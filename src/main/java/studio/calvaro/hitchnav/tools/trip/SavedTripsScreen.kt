/*
 * Renders the saved-trips screen, which loads planned trips from the user database into local
 * state and shows them as cards with start and delete actions. It also offers pairing and sync
 * controls, and JSON file import and export, all through the sync client. Every action that
 * changes data runs on a coroutine scope tied to the composition and then increments a refresh
 * counter. A LaunchedEffect keyed on that counter and on the sync state's last-synced timestamp
 * reloads the list, so the screen always shows what the database holds. Outcomes appear in a
 * status banner at the top of the list, which a tap dismisses. Stop JSON stored on each trip goes
 * through a lenient parser that drops malformed entries instead of failing.
 */
package studio.calvaro.hitchnav.tools.trip

import android.net.Uri

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import org.json.JSONArray

import studio.calvaro.hitchnav.core.data.SavedTripRecord
import studio.calvaro.hitchnav.core.data.UserDatabase
import studio.calvaro.hitchnav.core.sync.RigPairSyncClient
import studio.calvaro.hitchnav.tools.nav.NavWaypoint
import studio.calvaro.hitchnav.ui.ScreenTopBar
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.components.topographicParchmentBackground
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.tabular

/**
 * Lists the saved multi-day trips on this phone, with Rig Pair sync and file import/export.
 */
@Composable
fun SavedTripsScreen(
    userDatabase: UserDatabase,
    rigPairSyncClient: RigPairSyncClient,
    onStartTripNavigation: (List<NavWaypoint>, String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenTripPlanner: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The screen recomposes whenever the client's state emits. The pairing code chooses which
    // pairing controls show, and lastSyncedAtMs also serves as a reload key for the trip list.
    val syncState by rigPairSyncClient.state.collectAsState()
    // This is held with remember, so it starts empty again if the composable is recreated. The
    // LaunchedEffect below fills it in again from the database.
    val savedTrips = remember { mutableStateOf<List<SavedTripRecord>>(emptyList()) }
    // Bumped after imports, syncs and deletes so the trips are reloaded from the database.
    val tripsRefreshKey = remember { mutableIntStateOf(0) }
    // This text exists only in this composable and is not saved anywhere until Join Rig Pair hands
    // it to the client.
    val pairingCodeInput = remember { mutableStateOf("") }
    // A null value hides the banner. Import, export and delete set it, and tapping the banner sets
    // it back to null.
    val statusBanner = remember { mutableStateOf<String?>(null) }

    // The effect restarts whenever either key changes, and a restart cancels any load still
    // running. For example, a delete bumps the counter from 0 to 1 and triggers a reload. A sync
    // that finishes without a button press changes lastSyncedAtMs and reloads the list the same
    // way.
    LaunchedEffect(tripsRefreshKey.intValue, syncState.lastSyncedAtMs) {
        savedTrips.value = userDatabase.loadPlannedTrips()
    }

    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    val layout = HitchNavTheme.layout

    // OpenDocument delivers a null Uri when the user closes the picker without choosing a file, so
    // nothing is imported in that case.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Only a successful import bumps the refresh counter, so the list reloads with the new
        // trips. A failure only shows the error message.
        scope.launch { importSavedTrips(rigPairSyncClient, context, uri, statusBanner, tripsRefreshKey) }
    }
    // The file name suggested to CreateDocument comes from the export button's launch call. A
    // successful export does not bump the refresh counter, because writing a backup leaves the
    // trip list unchanged.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch { ExportTripBackup(rigPairSyncClient, context, uri, statusBanner)() }
    }

    // The topographic background is drawn with its base canvas painted, on top of the plain canvas
    // colour set just before it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.canvas)
            .topographicParchmentBackground(enabled = true),
    ) {
        ScreenTopBar("Saved Trips", onBack = onBack)

        // weight(1f) lets the list take all the height left under the top bar, so only the list
        // scrolls.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentPadding = PaddingValues(horizontal = layout.outerGutter, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The banner item exists only while a message is set. Every item has a fixed key, so
            // the items below keep their identity when the banner appears or disappears.
            statusBanner.value?.let { banner ->
                item(key = "banner") {
                    // The whole banner box is clickable, and a tap anywhere on it clears the
                    // message.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(shapes.control)
                            .background(colors.speechBubbleBg)
                            .border(
                                width = 1.dp,
                                color = colors.speechBubbleBorder,
                                shape = shapes.control,
                            )
                            .clickable { statusBanner.value = null }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        Text(
                            text = banner,
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.speechBubbleInk,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }

            item(key = "trips_header") {
                HitchCard {
                    Text("SAVED TRIPS", style = MaterialTheme.typography.labelLarge, color = colors.sectionLabel)
                    Text(
                        "Plan multi-day trips on a big screen at routes.example, then tap Sync Now or import a .hitchnav.json file to drive them here.",
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.textSecondary,
                    )
                    // the phone's own planner, where "Add to trip" gathers its stops
                    onOpenTripPlanner?.let {
                        TripsButton("Trip Planner", colors.brandOrange, colors.brandOrangeLip, colors.onBrandOrange, Modifier.fillMaxWidth(), it)
                    }
                }
            }

            // When the database returns no trips, a single explanatory card replaces the trip
            // cards.
            if (savedTrips.value.isEmpty()) {
                item(key = "empty_trips") {
                    HitchCard {
                        Text(
                            "No saved trips on this phone yet.",
                            style = MaterialTheme.typography.titleSmall,
                            color = colors.textPrimary,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            "For quick A-to-B trips, use Navigator or Map anytime. For multi-day tours, create a trip on routes.example and sync it via Rig Pair below.",
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.textSecondary,
                        )
                    }
                }
            } else {
                // Each trip's id is its LazyColumn key, and Compose requires these keys to be
                // unique within the list. The stop JSON is parsed once for the card's summary and
                // again at the moment Start Trip is tapped. Navigation receives those waypoints
                // together with a source tag of the form "SavedTrip:<id>".
                items(
                    items = savedTrips.value,
                    key = { it.id },
                ) { trip ->
                    SavedTripCard(
                        trip = trip,
                        waypoints = parseSavedStops(trip.stopsJson),
                        onStartTrip = {
                            onStartTripNavigation(parseSavedStops(trip.stopsJson), "SavedTrip:${trip.id}")
                        },
                        onDelete = {
                            scope.launch {
                                // The refresh bump and the banner come after the delete call in
                                // the same coroutine, so the reload sees the trip already removed.
                                rigPairSyncClient.recordTripDeleted(trip.id)
                                tripsRefreshKey.intValue++
                                statusBanner.value = "Deleted “${trip.title}” from this phone."
                            }
                        },
                    )
                }
            }

            item(key = "rig_pair_card") {
                HitchCard {
                    Text(
                        "RIG PAIR (ZERO-ACCOUNT SYNC)",
                        style = MaterialTheme.typography.labelLarge,
                        color = colors.sectionLabel,
                    )
                    Text(
                        "Mirror your rig profile, saved trips, marked spots, and fuel logbook between routes.example and up to two phones. No email or account required.",
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.textSecondary,
                    )
                    // A non-blank pairing code means the phone is already paired. It then shows
                    // the code with Sync Now and Unpair; otherwise it shows the create and join
                    // controls.
                    if (syncState.pairingCode.isNotBlank()) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(shapes.control)
                                .background(colors.mutedWell)
                                .border(
                                    width = 1.dp,
                                    color = colors.brandOrange,
                                    shape = shapes.control,
                                )
                                .padding(horizontal = 12.dp, vertical = 12.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The code uses the tabular text style and wraps to at most two
                            // centred lines, with an ellipsis beyond that.
                            Text(
                                text = syncState.pairingCode,
                                style = MaterialTheme.typography.titleMedium.tabular(),
                                fontWeight = FontWeight.ExtraBold,
                                color = colors.textPrimary,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                textAlign = TextAlign.Center,
                            )
                        }

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // While isSyncing is true the label reads "Syncing…" and taps are
                            // ignored, so this button cannot start a second sync on top of a
                            // running one. The list reloads once syncNow returns.
                            TripsButton(
                                label = if (syncState.isSyncing) "Syncing…" else "Sync Now",
                                bg = colors.brandOrange,
                                border = colors.brandOrangeLip,
                                ink = colors.onBrandOrange,
                                modifier = Modifier.weight(1f),
                                onClick = {
                                    if (!syncState.isSyncing) {
                                        scope.launch {
                                            rigPairSyncClient.syncNow()
                                            tripsRefreshKey.intValue++
                                        }
                                    }
                                },
                            )
                            // Unpair does not bump the refresh counter. The pairing card switches
                            // back to the create and join controls through the sync state instead.
                            TripsButton(
                                label = "Unpair",
                                bg = colors.mutedWell,
                                border = colors.borderSubtle,
                                ink = colors.textPrimary,
                                modifier = Modifier.weight(0.75f),
                                onClick = { rigPairSyncClient.unpair() },
                            )
                        }
                    } else {
                        // Creating a pair is left entirely to the client. Once the client's state
                        // carries a pairing code, this branch gives way to the paired view.
                        TripsButton(
                            label = "Create New Rig Pair",
                            bg = colors.forestEucalyptus,
                            border = colors.sunsetGoldHairline,
                            ink = colors.onChrome,
                            modifier = Modifier.fillMaxWidth(),
                            onClick = { rigPairSyncClient.createNewRigPair() },
                        )
                        OutlinedTextField(
                            value = pairingCodeInput.value,
                            onValueChange = { pairingCodeInput.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            label = { Text("Existing pairing code") },
                            shape = shapes.control,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = colors.textPrimary,
                                unfocusedTextColor = colors.textPrimary,
                                focusedContainerColor = colors.surfaceCard,
                                unfocusedContainerColor = colors.surfaceCard,
                                focusedBorderColor = colors.brandOrange,
                                unfocusedBorderColor = colors.borderSubtle,
                            ),
                        )
                        // joinRigPair reports success as a Boolean. When it returns false nothing
                        // else happens, and the typed code stays in the field so it can be
                        // corrected. On success the field is cleared, the client pulls remote
                        // data, and the list then reloads.
                        TripsButton(
                            label = "Join Rig Pair",
                            bg = colors.brandOrange,
                            border = colors.brandOrangeLip,
                            ink = colors.onBrandOrange,
                            modifier = Modifier.fillMaxWidth(),
                            onClick = {
                                val didJoin = rigPairSyncClient.joinRigPair(pairingCodeInput.value)
                                if (!didJoin) return@TripsButton
                                pairingCodeInput.value = ""
                                scope.launch {
                                    rigPairSyncClient.syncNow()
                                    tripsRefreshKey.intValue++
                                }
                            },
                        )
                    }

                    // The status line is chosen by precedence: an explicit statusMessage wins,
                    // then pending local changes while paired, then a positive synced version. For
                    // example, with no message, pending changes but a blank pairing code, and
                    // lastSyncedVersion 3, it reads "Synced cleanly (v3)."
                    val pairingStatus = syncState.statusMessage
                        ?: when {
                            syncState.hasPendingLocalChanges && syncState.pairingCode.isNotBlank() ->
                                "Waiting to sync when online."
                            syncState.lastSyncedVersion > 0 -> "Synced cleanly (v${syncState.lastSyncedVersion})."
                            else -> null
                        }
                    // Both null and blank statuses leave out the status text entirely.
                    if (!pairingStatus.isNullOrBlank()) {
                        Text(
                            text = pairingStatus,
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.sectionLabel,
                        )
                    }
                }
            }

            item(key = "file_handoff_card") {
                HitchCard {
                    Text(
                        "OFFLINE FILE HANDOFF (.hitchnav.json)",
                        style = MaterialTheme.typography.labelLarge,
                        color = colors.sectionLabel,
                    )
                    Text(
                        "No signal at camp? Import or export your trips and rig profile as a single file.",
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.textSecondary,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TripsButton(
                            label = "Import .hitchnav.json",
                            bg = colors.secondaryActionBg,
                            border = colors.deepEucalyptus,
                            ink = colors.secondaryActionText,
                            modifier = Modifier.weight(1f),
                            onClick = { importLauncher.launch(arrayOf("application/json", "*/*")) },
                        )
                        // Export asks the system to create the file under the suggested name, and
                        // the user can still rename it in the picker.
                        TripsButton(
                            label = "Export .hitchnav.json",
                            bg = colors.mutedWell,
                            border = colors.borderSubtle,
                            ink = colors.textPrimary,
                            modifier = Modifier.weight(1f),
                            onClick = { exportLauncher.launch("hitchnav-backup.hitchnav.json") },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one trip card with its title, a stop summary, and Start Trip and Delete buttons. The
 * caller passes in both actions and the already parsed waypoints.
 */
@Composable
private fun SavedTripCard(
    trip: SavedTripRecord,
    waypoints: List<NavWaypoint>,
    onStartTrip: () -> Unit,
    onDelete: () -> Unit,
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes

    HitchCard {
        Text(
            text = trip.title,
            style = MaterialTheme.typography.titleMedium,
            color = colors.textPrimary,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // With waypoints from parseSavedStops every name is non-blank, so the summary is blank
        // only when there are no stops. In that case the card reads "0 stops". Otherwise it reads,
        // for example, "2 stops: Camp → Lake".
        val summary = waypoints.joinToString(" → ") { it.name }
        Text(
            text = if (summary.isNotBlank()) "${waypoints.size} stops: $summary" else "${waypoints.size} stops",
            style = MaterialTheme.typography.bodySmall,
            color = colors.textSecondary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // The weights 1.3 and 0.7 give Start Trip about 65 percent of the row width and Delete
        // about 35 percent.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TripsButton(
                label = "Start Trip",
                bg = colors.brandOrange,
                border = colors.brandOrangeLip,
                ink = colors.onBrandOrange,
                modifier = Modifier.weight(1.3f),
                onClick = onStartTrip,
            )
            TripsButton(
                label = "Delete",
                bg = colors.mutedWell,
                border = colors.borderSubtle,
                ink = colors.textPrimary,
                modifier = Modifier.weight(0.7f),
                onClick = onDelete,
            )
        }
    }
}

/**
 * Draws a bordered, rounded Box that acts as a button, with caller-chosen fill, border and text
 * colours. Its label wraps to at most two centred lines.
 */
@Composable
private fun TripsButton(
    label: String,
    bg: Color,
    border: Color,
    ink: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val shapes = HitchNavTheme.shapes
    // The minimum height is the theme's compact touch target, but never below 48dp. For example, a
    // 44dp target is raised to 48dp, while a 56dp target stays 56dp. Declaring Role.Button tells
    // accessibility services to announce the box as a button.
    Box(
        modifier = modifier
            .heightIn(min = HitchNavTheme.layout.compactTouchTarget.coerceAtLeast(48.dp))
            .clip(shapes.control)
            .background(bg)
            .border(
                width = 1.dp,
                color = border,
                shape = shapes.control,
            )
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelLarge,
            color = ink,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

/**
 * Turns a trip's stored stop JSON into navigation waypoints, keeping only entries that have a name
 * and finite coordinates.
 */
private fun parseSavedStops(stopsJson: String): List<NavWaypoint> {
    // If the text is not a JSON array, or anything else throws, the result is an empty list rather
    // than a partial one.
    return runCatching {
        val array = JSONArray(stopsJson)
        buildList {
            for (index in 0 until array.length()) {
                // Entries that are not JSON objects, such as numbers or nested arrays, are
                // skipped.
                val item = array.optJSONObject(index) ?: continue
                val name = item.optString("name", "").trim()
                // Missing or non-numeric coordinates become NaN, and the finiteness check below
                // rejects them.
                val lat = item.optDouble("latitude", Double.NaN)
                val lng = item.optDouble("longitude", Double.NaN)
                // Blank names are judged after trimming, and isFinite rejects both NaN and
                // infinite values. For example, {"name":" ","latitude":1,"longitude":2} is dropped
                // for its blank name. {"name":"Camp","latitude":"abc","longitude":2} is dropped
                // because its latitude is NaN.
                if (name.isBlank() || !lat.isFinite() || !lng.isFinite()) continue
                add(
                    NavWaypoint(
                        id = item.optString("id", "stop-$index"),
                        name = name,
                        subtitle = item.optString("subtitle", ""),
                        latitude = lat,
                        longitude = lng,
                    ),
                )
            }
        }
    }.getOrDefault(emptyList())
}

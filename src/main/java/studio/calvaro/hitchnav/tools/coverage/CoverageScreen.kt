/*
 * Builds the offline mobile-coverage screen, which tests one point against the offline coverage
 * engine and shows a signal readout for each carrier group. The point is a town the user picked
 * from the search box or, when no town is picked, the repository's last GPS fix. One effect loads
 * the engine and warms the town index. A second effect re-runs `evaluateAllCarriers` on a
 * background dispatcher whenever the loaded flag, the point or the antenna flag changes. Antenna
 * and per-carrier overlay choices live in `CoverageOverlayStore` and come back through its state
 * flow, while the search text, the picked town and the provider-matcher fields are local
 * remembered state.
 */
package studio.calvaro.hitchnav.tools.coverage

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import studio.calvaro.hitchnav.core.location.LocationRepository
import studio.calvaro.hitchnav.core.voice.AuTownResolver
import studio.calvaro.hitchnav.ui.ScreenTopBar
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.components.topographicParchmentBackground
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.outbackMinTap

@Composable
fun CoverageScreen(
    locationRepository: LocationRepository,
    coverageOverlayStore: CoverageOverlayStore,
    onOpenMapWithOverlays: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val c = HitchNavTheme.colors
    val s = HitchNavTheme.shapes
    // Each `collectAsState` turns a flow into Compose state, so a new GPS fix, overlay change or
    // town-index load recomposes the screen.
    val telemetry by locationRepository.telemetry.collectAsState()
    val overlayState by coverageOverlayStore.state.collectAsState()
    val townsLoaded by AuTownResolver.loadedState.collectAsState()

    // This is seeded from `isLoaded()`, so reopening the screen after the engine is already in
    // memory skips the loading text and the `ensureLoaded` call.
    var isDbLoaded by remember { mutableStateOf(MobileCoverageEngine.isLoaded()) }

    // User interaction states
    var searchQuery by remember { mutableStateOf("") }
    // Name, latitude and longitude are always set and cleared together, so either all three hold a
    // picked town or all are null and GPS is used.
    var selectedTownName by remember { mutableStateOf<String?>(null) }
    var selectedTownLat by remember { mutableStateOf<Double?>(null) }
    var selectedTownLon by remember { mutableStateOf<Double?>(null) }

    // Evaluated results per carrier
    var evaluation by remember { mutableStateOf<MultiCarrierCoverageResult?>(null) }

    // Both of these are plain remembered state, so the matcher's open/closed flag and text reset
    // whenever the screen leaves composition.
    var searchProviderExpanded by remember { mutableStateOf(false) }
    var matchText by remember { mutableStateOf("") }

    // Warm the town index in the background and load the offline coverage engine
    LaunchedEffect(Unit) {
        // Runs as a child coroutine, so the town index warms at the same time as the engine loads
        // below rather than after it.
        launch { loadAuTownDefaults(context) }
        if (!isDbLoaded) {
            // The result of `ensureLoaded` becomes the flag that gates both the readout and the
            // evaluation effect.
            isDbLoaded = MobileCoverageEngine.ensureLoaded(context)
        }
    }

    // `townsLoaded` is a key even though it is not read, because `cachedOrEmpty` is read inside:
    // once the index finishes loading, the same query is searched again against the full data.
    val searchSuggestions = remember(searchQuery, townsLoaded, selectedTownName) {
        val query = searchQuery.trim()
        // Queries shorter than two characters show nothing, so "A" gives no list and "Al"
        // searches. A query that equals the picked town's name, case aside, also gives nothing,
        // which hides the list once a town is chosen.
        if (query.length < 2 || query.equals(selectedTownName, ignoreCase = true)) emptyList()
        else AuTownResolver.cachedOrEmpty.searchTownsWithCoords(query, 5)
    }

    // Derive coordinate to test:
    val effectiveLat = selectedTownLat ?: telemetry.lastFix?.latitude
    // A picked town always wins over GPS. With no town and no fix, both values are null and the
    // evaluation effect does nothing.
    val effectiveLon = selectedTownLon ?: telemetry.lastFix?.longitude
    // The label follows the same priority as the coordinates: town name, then the GPS wording,
    // then a waiting message when there is no fix at all.
    val displayTestLocation = selectedTownName ?: if (telemetry.lastFix != null) "Current GPS Location" else "Waiting for GPS..."

    // Recompute coverage evaluation when inputs change
    LaunchedEffect(isDbLoaded, effectiveLat, effectiveLon, overlayState.hasExternalAntenna) {
        // Returning early leaves any earlier `evaluation` in place, so the readout keeps its last
        // result until new inputs can be evaluated.
        if (!isDbLoaded || effectiveLat == null || effectiveLon == null) return@LaunchedEffect

        // The engine call runs on `Dispatchers.Default` so the lookup stays off the main thread.
        // If a key changes mid-run, `LaunchedEffect` cancels this coroutine and starts a new one.
        evaluation = withContext(Dispatchers.Default) {
            // Every carrier is evaluated; `hasExternalAntenna` is an effect key.
            MobileCoverageEngine.evaluateLocation(
                lat = effectiveLat,
                lon = effectiveLon,
                hasExternalAntenna = overlayState.hasExternalAntenna,
            )
        }
    }

    // The outer column holds the fixed top bar, and the inner column scrolls beneath it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(c.canvas)
            .topographicParchmentBackground(true)
    ) {
        ScreenTopBar("Mobile Coverage & Blackspots", onBack)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {

            // ── SECTION 0: Manual Town or GPS location search ──────────────────────
            HitchCard {
                Text(
                    text = "CHECK ANY LOCATION OFFLINE",
                    style = MaterialTheme.typography.labelLarge,
                    color = c.sectionLabel,
                )

                Text(
                    text = "Checking: $displayTestLocation" + if (effectiveLat != null && effectiveLon != null) " (%.3f, %.3f)".format(Locale.US, effectiveLat, effectiveLon) else "",
                    style = MaterialTheme.typography.bodySmall,
                    color = c.textPrimary,
                    fontWeight = FontWeight.Medium,
                )

                // Search input
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Every keystroke updates the query, which drives the suggestion list, and may
                    // also change the town under test.
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = {
                            searchQuery = it
                            if (it.isBlank()) {
                                // Clearing the field drops the picked town, so the point under
                                // test falls back to the last GPS fix.
                                selectedTownName = null
                                selectedTownLat = null
                                selectedTownLon = null
                            } else {
                                // Auto-select when the best match equals the typed name
                                val resolver = AuTownResolver.cachedOrEmpty
                                // The current fix, when present, is passed along with the trimmed
                                // text, so the resolver can weigh candidates against where the
                                // user is.
                                val best = resolver.lookupBestCoord(it.trim(), telemetry.lastFix?.latitude, telemetry.lastFix?.longitude)
                                // A town is picked automatically only when the resolver's best
                                // name equals the trimmed text, case aside. Typing "cooktown"
                                // picks "Cooktown" if that is the best match, but "cooktow" picks
                                // nothing. An edit that does not match leaves any earlier pick in
                                // place.
                                if (best != null && best.first.equals(it.trim(), ignoreCase = true)) {
                                    selectedTownName = best.first
                                    selectedTownLat = best.second.lat
                                    selectedTownLon = best.second.lon
                                }
                            }
                        },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        placeholder = { Text("Search town or suburb (e.g., Cooktown, Alice Springs, Parramatta)...") },
                    )

                    // Button to reset back to GPS
                    if (selectedTownName != null) {
                        // The GPS chip appears only while a town is picked. It is the way back to
                        // testing the device's own position.
                        Box(
                            modifier = Modifier
                                .heightIn(min = outbackMinTap)
                                .clip(s.control)
                                .background(c.forestEucalyptus)
                                .clickable(role = Role.Button) {
                                    // The query is cleared along with the pick, so no suggestions
                                    // reappear for the old text.
                                    searchQuery = ""
                                    selectedTownName = null
                                    selectedTownLat = null
                                    selectedTownLon = null
                                }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "GPS",
                                style = MaterialTheme.typography.labelMedium,
                                color = c.onChrome,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }

                // Only non-empty results render, so a short query or an already-picked town gives
                // no dropdown at all.
                if (searchSuggestions.isNotEmpty()) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(s.control)
                            .background(c.canvas)
                            .border(1.dp, c.borderSubtle, s.control),
                        verticalArrangement = Arrangement.spacedBy(1.dp),
                    ) {
                        for (suggestion in searchSuggestions) {
                            val suggestionName = suggestion.first
                            val coords = suggestion.second
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 42.dp)
                                    .clickable(role = Role.Button) {
                                        // The query is set to exactly the picked name, which makes
                                        // it match `selectedTownName` in the suggestion filter and
                                        // closes the list.
                                        searchQuery = suggestionName
                                        selectedTownName = suggestionName
                                        selectedTownLat = coords.lat
                                        selectedTownLon = coords.lon
                                    }
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = suggestionName,
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = c.textPrimary,
                                    fontWeight = FontWeight.Medium,
                                )
                                Text(
                                    text = "Check →",
                                    style = MaterialTheme.typography.labelMedium,
                                    color = c.forestEucalyptus,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
            }

            // ── SECTION 1: Evaluation Result ──────────────────────────────────────
            HitchCard {
                Text(
                    text = "OFFLINE SIGNAL READOUT",
                    style = MaterialTheme.typography.labelLarge,
                    color = c.sectionLabel,
                )

                // There are three states, checked in order: engine not loaded, loaded but with no
                // result yet, and a result to show.
                if (!isDbLoaded) {
                    Text(
                        text = "Loading offline ACCC coverage maps...",
                        style = MaterialTheme.typography.bodyMedium,
                        color = c.textSecondary,
                    )
                } else if (evaluation == null) {
                    Text(
                        text = "Waiting for a GPS fix or type an Australian town above.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = c.textSecondary,
                    )
                } else {
                    // The earlier branch already handled null, so the value is read into a local.
                    // A delegated `var` cannot be smart-cast, which is why `!!` is used here.
                    val eval = evaluation!!
                    // A total blackspot takes priority over everything else. Next, any connected
                    // carrier gives the good palette, and anything else falls to the warning
                    // palette. The text colour on the next line follows the same order, so
                    // background and ink always match.
                    val bgColor = if (eval.isTotalBlackSpot) c.blackspotBg else if (eval.anyConnected) c.goodBg else c.warnBg
                    val textColor = if (eval.isTotalBlackSpot) c.blackspotInk else if (eval.anyConnected) c.goodText else c.warnText

                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(s.control)
                            .background(bgColor)
                            .border(1.dp, textColor.copy(alpha = 0.45f), s.control)
                            .padding(12.dp),
                    ) {
                        Text(
                            text = eval.summaryText,
                            style = MaterialTheme.typography.titleSmall,
                            color = textColor,
                            fontWeight = FontWeight.Bold,
                        )
                    }

                    // Show mini-signal indicators for each carrier group
                    for (group in CoverageNetworkGroup.entries) {
                        // A carrier missing from `perCarrier` is shown as `NO_SIGNAL` rather than
                        // being skipped, so every group always gets a row.
                        val tier = eval.perCarrier[group.carrier] ?: SignalTier.NO_SIGNAL
                        // The external antenna counts for a group only when the user has one and
                        // the group supports it. A group without support is judged as if no
                        // antenna were fitted.
                        val isConnected = MobileCoverageEngine.isTierConnected(
                            tier,
                            overlayState.hasExternalAntenna && group.supportsExternalAntenna
                        )
                        // The `when` branches are tested in order: `OUTDOOR_4G` takes the first
                        // fixed colour, any other connected tier takes amber, and
                        // `EXTERNAL_ANTENNA_ONLY` also shows amber even when it is not counted as
                        // connected. Everything else gets the second fixed colour.
                        val indicatorColor = when {
                            tier == SignalTier.OUTDOOR_4G -> Color(0xFF2E7D32)
                            isConnected -> c.ochreAmber
                            tier == SignalTier.EXTERNAL_ANTENNA_ONLY -> c.ochreAmber
                            else -> Color(0xFFC62828)
                        }

                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(s.control)
                                .background(c.mutedWell)
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(10.dp)
                                    .clip(CircleShape)
                                    .background(indicatorColor)
                            )
                            Spacer(Modifier.width(10.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = group.title,
                                    style = MaterialTheme.typography.titleSmall,
                                    color = c.textPrimary,
                                    fontWeight = FontWeight.Bold,
                                )
                                Text(
                                    text = group.subtitle,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = c.textSecondary,
                                )
                            }
                            // The tier label uses the dot's colour, so the label and the indicator
                            // always agree.
                            Text(
                                text = tier.plainLabel,
                                style = MaterialTheme.typography.labelMedium,
                                color = indicatorColor,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }

                // External antenna toggle
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .clickable(role = Role.Switch) {
                            // The row click sends the opposite of the current stored flag. The
                            // switch below sends its own new value, and both write through the
                            // store, so the effect key above sees the change.
                            coverageOverlayStore.setExternalAntenna(!overlayState.hasExternalAntenna)
                        },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "External Bullbar / Roof Antenna",
                            style = MaterialTheme.typography.titleSmall,
                            color = c.textPrimary,
                        )
                        Text(
                            text = "Include extended external-antenna coverage zones.",
                            style = MaterialTheme.typography.bodySmall,
                            color = c.textSecondary,
                        )
                    }
                    // The switch reflects the store's state, not local state, so it stays in step
                    // with any other screen using the same store.
                    Switch(
                        checked = overlayState.hasExternalAntenna,
                        onCheckedChange = { coverageOverlayStore.setExternalAntenna(it) },
                    )
                }
            }

            // ── SECTION 2: Offline Coverage Overlays Setup ────────────────────────
            HitchCard {
                Text(
                    text = "MAP COVERAGE OVERLAYS",
                    style = MaterialTheme.typography.labelLarge,
                    color = c.sectionLabel,
                )
                Text(
                    text = "Toggle carrier shading directly on your offline map. Dark squares = audit/driver-verified blackspots.",
                    style = MaterialTheme.typography.bodySmall,
                    color = c.textSecondary,
                )

                for (group in CoverageNetworkGroup.entries) {
                    // Whether a row is active comes only from the store's set of active carriers,
                    // and the tinted background follows it.
                    val isActive = group.carrier in overlayState.activeOverlayCarriers
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp)
                            .clip(s.control)
                            .background(if (isActive) c.forestEucalyptus.copy(alpha = 0.1f) else Color.Transparent)
                            .clickable(role = Role.Switch) {
                                // The row and its switch both call the same toggle, so a tap
                                // anywhere on the row flips the carrier exactly once.
                                coverageOverlayStore.toggleOverlayCarrier(group.carrier)
                            }
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Colour swatch for the carrier's overlay fill
                        val swatchColor = Color(AndroidColor.parseColor(group.fillColorHex))
                        Box(
                            modifier = Modifier
                                .size(12.dp)
                                .clip(CircleShape)
                                .background(swatchColor)
                        )
                        Spacer(Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = group.title,
                                style = MaterialTheme.typography.titleSmall,
                                color = c.textPrimary,
                            )
                            Text(
                                text = group.subtitle,
                                style = MaterialTheme.typography.bodySmall,
                                color = c.textSecondary,
                            )
                        }
                        Switch(
                            checked = isActive,
                            onCheckedChange = {
                                coverageOverlayStore.toggleOverlayCarrier(group.carrier)
                            }
                        )
                    }
                }

                // Show on Map Button
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .clip(s.control)
                        .background(c.forestEucalyptus)
                        .clickable(role = Role.Button) {
                            // The map view is opened by the caller's callback. The overlays it
                            // shows are whatever the store holds at that moment.
                            onOpenMapWithOverlays()
                        }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "VIEW COVERAGE ON MAP",
                        style = MaterialTheme.typography.labelLarge,
                        color = c.onChrome,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // ── SECTION 3: Quick Provider Matcher (Collapsible FAQ) ──────────────
            HitchCard {
                // Tapping the header only flips local state, and nothing here writes it to the
                // store.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .clickable(role = Role.Button) { searchProviderExpanded = !searchProviderExpanded },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "FIND MY PROVIDER",
                            style = MaterialTheme.typography.labelLarge,
                            color = c.sectionLabel,
                        )
                        Text(
                            text = "Not sure which network ALDI, Boost, Belong or Amaysim uses?",
                            style = MaterialTheme.typography.bodySmall,
                            color = c.textSecondary,
                        )
                    }
                    Text(
                        text = if (searchProviderExpanded) "HIDE" else "SHOW",
                        style = MaterialTheme.typography.labelMedium,
                        color = c.forestEucalyptus,
                        fontWeight = FontWeight.Bold,
                    )
                }

                // The text field and the results are composed only while the section is expanded,
                // although `matchText` keeps its value while the section is collapsed.
                if (searchProviderExpanded) {
                    OutlinedTextField(
                        value = matchText,
                        onValueChange = { matchText = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("e.g. ALDI Mobile, Optus, Belong...") },
                    )

                    // Local lookup list
                    val matchedProviders = AUSTRALIAN_COVERAGE_PROVIDERS.filter {
                        // Blank text matches every provider. Otherwise a provider matches when the
                        // text is a case-insensitive substring of its name or of its
                        // `searchAliases`. For example, "aldi" matches a provider named "ALDI
                        // Mobile".
                        matchText.isBlank() || it.providerName.contains(matchText, ignoreCase = true) || it.searchAliases.contains(matchText, ignoreCase = true)
                    }

                    // At most the first eight matches are shown, in the order they appear in
                    // `AUSTRALIAN_COVERAGE_PROVIDERS`.
                    for (provider in matchedProviders.take(8)) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            Text(
                                text = provider.providerName,
                                style = MaterialTheme.typography.bodySmall,
                                color = c.textPrimary,
                                fontWeight = FontWeight.Medium,
                            )
                            // Each provider shows the title of its network group, the same titles
                            // used in the readout and overlay rows above.
                            Text(
                                text = provider.networkGroup.title,
                                style = MaterialTheme.typography.bodySmall,
                                color = c.forestEucalyptus,
                            )
                        }
                    }
                }
            }
        }
    }
}

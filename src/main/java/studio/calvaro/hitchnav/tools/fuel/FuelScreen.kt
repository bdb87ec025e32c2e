/*
 * The Fuel & Log Book screen: prices near the fix or a searched town (ranked by the coordinator
 * with overrides and discount rules applied) or EV chargers, with the tank level and the range it
 * gives; the discounts tab; and the log book with the smart bowser prompt. Every load and save goes
 * through FuelVoiceCommandCoordinator, whose state this screen draws.
 */
package studio.calvaro.hitchnav.tools.fuel

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.launch
import studio.calvaro.hitchnav.core.data.DiscountRuleRepository
import studio.calvaro.hitchnav.core.data.EvChargerRecord
import studio.calvaro.hitchnav.core.data.FuelPriceFormatter
import studio.calvaro.hitchnav.core.data.FuelRangeAdvisor
import studio.calvaro.hitchnav.core.data.FuelType
import studio.calvaro.hitchnav.core.data.GarageRepository
import studio.calvaro.hitchnav.core.data.RankedFuelStation
import studio.calvaro.hitchnav.core.location.LocationRepository
import studio.calvaro.hitchnav.tools.antenna.AntennaChipButton
import studio.calvaro.hitchnav.ui.ScreenTopBar
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.components.HitchPrimaryButton
import studio.calvaro.hitchnav.ui.components.HitchSecondaryButton
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * Draws the fuel screen from the coordinator's state flow and sends each user action back to it,
 * either as a direct state change through update or as a suspend load or save launched in this
 * composition's coroutine scope. The location fix, the active vehicle's rig profile and the
 * discount rules are collected alongside, so a new fix or rule list recomposes the screen. The
 * active tab picks one of three bodies: the prices list, the discounts tab or the log book tab. A
 * non-null overrideTarget in state opens the price report dialog drawn after the column, and
 * clearing it closes that dialog. The caller owns the tank fraction and passes it in as
 * currentFuelFraction.
 */
@Composable
fun FuelScreen(
    fuelCoordinator: FuelVoiceCommandCoordinator,
    discountRuleRepository: DiscountRuleRepository,
    locationRepository: LocationRepository,
    garageRepository: GarageRepository,
    currentFuelFraction: Double,
    onSelectFuelFraction: (Double) -> Unit,
    onCalibrateFromFillUp: (Double, Boolean) -> Unit,
    onBack: () -> Unit,
) {
    val colors = HitchNavTheme.colors
    // The State holder is kept as well as its value, because the loaders are given uiState itself
    // rather than the snapshot read into state for this composition.
    val uiState = fuelCoordinator.state.collectAsState()
    val state = uiState.value
    val telemetry by locationRepository.telemetry.collectAsState()
    // Null until the location repository has a fix; every load below passes it on as is, so it may
    // be null.
    val fix = telemetry.lastFix
    val garageState = garageRepository.state.collectAsState()
    val rules by discountRuleRepository.rules.collectAsState()
    val rigProfile = garageState.value.activeVehicle?.rigProfile
    val scope = rememberCoroutineScope()
    // Seeded from searchTown only when first remembered, so later changes to searchTown in state
    // do not rewrite what is in the field.
    var townText by remember { mutableStateOf(state.searchTown) }

    // Loads once on open and again when the first fix arrives.
    LaunchedEffect(fix != null) {
        // The effect's key is the Boolean, not the fix, so moving to a new position does not
        // reload; the key changes on the first fix and again if the fix is later lost.
        fuelCoordinator.loadLogBook()
        loadStationsAndSyncPrices(fuelCoordinator, uiState, fix)
    }

    Column(Modifier.fillMaxSize().background(colors.canvas)) {
        ScreenTopBar("Fuel & Log Book", onBack)
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per FuelTab entry; tapping one only changes activeTab in state, and the
            // when block below switches on it.
            FuelTab.entries.forEach { tab ->
                AntennaChipButton(tab.label, tab == state.activeTab, onClick = { fuelCoordinator.update { it.copy(activeTab = tab) } })
            }
        }
        when (state.activeTab) {
            FuelTab.PRICES -> LazyColumn(
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                item {
                    HitchCard {
                        Text("FUEL LEVEL", style = MaterialTheme.typography.labelLarge, color = colors.sectionLabel)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The highlighted chip is found by exact Double equality, so a
                            // fraction such as 0.6 set elsewhere highlights no chip at all.
                            listOf("¼" to 0.25, "½" to 0.5, "¾" to 0.75, "Full" to 1.0).forEach { (label, fraction) ->
                                AntennaChipButton(label, fraction == currentFuelFraction, onClick = { onSelectFuelFraction(fraction) })
                            }
                        }
                        // rigProfile is null when there is no active vehicle, and it is passed to
                        // the advisor as is; the text shows the usable range, the reserve and the
                        // consumption rate used.
                        val range = FuelRangeAdvisor.calculateRange(rigProfile, currentFuelFraction)
                        Text(
                            String.format(
                                Locale.US, "About %.0f km before the %.0f km reserve (%.1f L/100 km)",
                                range.usableRangeKm, range.safetyReserveKm, range.consumptionL100km,
                            ),
                            color = colors.textSecondary,
                        )
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FUEL_SELECTOR_TYPES.forEach { type ->
                            AntennaChipButton(type.shortLabel, !state.showEvChargers && type == state.selectedFuelType, onClick = {
                                fuelCoordinator.update { it.copy(showEvChargers = false) }
                                scope.launch { loadStationsForFuelType(fuelCoordinator, type, fix) }
                            })
                        }
                        AntennaChipButton("EV", state.showEvChargers, onClick = {
                            fuelCoordinator.update { it.copy(showEvChargers = true) }
                            scope.launch { loadEvChargersNearFix(fuelCoordinator, uiState, fix) }
                        })
                    }
                }
                item {
                    OutlinedTextField(
                        value = townText,
                        onValueChange = { townText = it },
                        label = { Text("Town") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The trimmed town is written to state before the load starts, so a
                        // spaces-only entry is stored as blank, which the coordinator's search
                        // treats as a search around the fix.
                        HitchPrimaryButton("SEARCH", onClick = {
                            fuelCoordinator.update { it.copy(searchTown = townText.trim()) }
                            scope.launch { loadStationsAndSyncPrices(fuelCoordinator, uiState, fix) }
                        })
                        // Only the text field is cleared here; this handler does not change
                        // searchTown in state.
                        HitchSecondaryButton("NEAR ME", onClick = {
                            townText = ""
                            scope.launch { loadStationsOrChargers(fuelCoordinator, uiState, fix) }
                        })
                        HitchSecondaryButton("LIVE PRICES", onClick = {
                            scope.launch { syncLivePricesForFix(fuelCoordinator, fix) }
                        })
                    }
                }
                item {
                    // Syncing is checked first, so while a live sync runs its message is shown
                    // even if a load is also in progress.
                    val progress = when {
                        state.isSyncing -> "Fetching live prices…"
                        state.isLoading -> "Loading…"
                        else -> "Prices: " + state.freshness.ageFormatted
                    }
                    Text(progress, color = colors.textSecondary)
                    state.statusMessage?.let { Text(it, color = colors.warnText) }
                }
                // Only one of the two lists is drawn at a time; each item helper is called with
                // the whole list and returns content that is then run with this item scope and the
                // index.
                if (state.showEvChargers) {
                    items(state.evChargers.size) { index -> EvChargerItemContent(state.evChargers)(this, index) }
                } else {
                    // Tapping a station stores it as overrideTarget, which opens the price dialog
                    // drawn below.
                    val open = { station: RankedFuelStation -> fuelCoordinator.update { it.copy(overrideTarget = station) } }
                    items(state.rankedStations.size) { index -> StationItemContent(state.rankedStations, open)(this, index) }
                }
            }
            FuelTab.DISCOUNTS -> FuelDiscountsTab(
                rules = rules,
                onAddRule = { rule -> scope.launch { upsertRuleAndLoadStations(discountRuleRepository, rule, fuelCoordinator, fix) } },
                onToggleRule = { id, enabled ->
                    scope.launch { toggleRuleAndReloadStations(discountRuleRepository, fuelCoordinator, fix, id, enabled) }
                },
                onDeleteRule = { id -> scope.launch { deleteRuleAndReloadStations(discountRuleRepository, fuelCoordinator, fix, id) } },
            )
            FuelTab.LOGBOOK -> FuelLogBookTab(
                entries = state.logBookEntries,
                defaultFuelType = rigProfile?.activeFuelType ?: FuelType.DIESEL,
                dialogOpen = state.logFillUpDialogOpen,
                prefillStationName = state.prefillStationName,
                onOpenDialog = { fuelCoordinator.update { it.copy(logFillUpDialogOpen = true) } },
                onDismissDialog = { fuelCoordinator.update { it.copy(logFillUpDialogOpen = false) } },
                onSaveFillUp = { fuelType, litres, pricePerLitre, costCents, odometerKm, station, notes, fullTank ->
                    scope.launch {
                        // The tab hands over cost before price, and this call takes cost before
                        // price as well; blank station or notes text is turned into null before
                        // saving.
                        saveFillUp(
                            fuelCoordinator, fuelType, litres, costCents, pricePerLitre, odometerKm,
                            station?.ifBlank { null }, notes?.ifBlank { null }, garageState,
                        )
                        // Runs in the same coroutine after saveFillUp returns, so the tank is
                        // calibrated only once the save call has completed.
                        onCalibrateFromFillUp(litres, fullTank)
                    }
                },
                onDeleteEntry = { id -> scope.launch { deleteFillUp(fuelCoordinator, id) } },
            )
        }
    }

    // cents is remembered per station id, so opening the dialog for another station starts with an
    // empty field.
    state.overrideTarget?.let { target ->
        var cents by remember(target.station.id) { mutableStateOf("") }
        // Dismissing or cancelling clears overrideTarget; SAVE PRICE does nothing when the trimmed
        // text does not parse as a number, such as an empty field, so the dialog stays open.
        AlertDialog(
            onDismissRequest = { fuelCoordinator.update { it.copy(overrideTarget = null) } },
            title = { Text("${target.fuelType.shortLabel} at ${target.station.name}") },
            text = {
                OutlinedTextField(
                    value = cents,
                    onValueChange = { cents = it },
                    label = { Text("Cents per litre (e.g. 189.9)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    cents.trim().toDoubleOrNull()?.let { value ->
                        scope.launch { saveManualOverride(fuelCoordinator, target, value, fix) }
                    }
                }) { Text("SAVE PRICE", fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { fuelCoordinator.update { it.copy(overrideTarget = null) } }) { Text("Cancel") }
            },
        )
    }
}

/** One ranked station: its price after discounts, what was taken off, and how far it is. */
@Composable
fun StationPriceCard(station: RankedFuelStation, onOpen: () -> Unit) {
    val colors = HitchNavTheme.colors
    HitchCard(Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Column(Modifier.weight(1f)) {
                Text(station.station.name, style = MaterialTheme.typography.titleSmall, color = colors.textPrimary)
                // Parts that are absent are dropped before joining: a station with a brand, a
                // blank town and a 3.2 km distance shows as "brand · 3.2 km".
                Text(
                    listOfNotNull(
                        station.station.brand,
                        station.station.town.takeIf { it.isNotBlank() },
                        station.distanceKm?.let { String.format(Locale.US, "%.1f km", it) },
                    ).joinToString(" · "),
                    color = colors.textSecondary,
                )
            }
            // A null net price shows "No price"; the cheapest station's price is drawn in the
            // emerald colour.
            Text(
                station.netPriceCents?.let { FuelPriceFormatter.formatCents(it) } ?: "No price",
                style = MaterialTheme.typography.titleLarge,
                color = if (station.isCheapest) colors.priceEmerald else colors.textPrimary,
            )
        }
        // This line is shown only when the price result reports a discount, giving the bowser
        // price, the total taken off and the labels of the rules applied.
        station.effectivePriceResult?.takeIf { it.hasDiscount }?.let { discount ->
            Text(
                "Bowser ${FuelPriceFormatter.formatCents(discount.rawPriceCents)}, " +
                    "−${FuelPriceFormatter.formatCents(discount.totalSavedCents)} with " +
                    discount.appliedRules.joinToString(", ") { it.label },
                color = colors.goodText,
            )
        }
        // A manual override is checked before cheapest, so a cheapest station the driver has
        // priced still shows the "change" hint.
        Text(
            when {
                station.hasManualOverride -> "Your reported price · tap to change"
                station.isCheapest -> "Cheapest nearby · tap to report the bowser price"
                else -> "Tap to report the bowser price"
            },
            style = MaterialTheme.typography.labelSmall,
            color = colors.sectionLabel,
        )
    }
}

/**
 * Has no click handler, unlike the station card; absent operator or distance parts are dropped
 * from the joined line.
 */
@Composable
fun EvChargerCard(charger: EvChargerRecord) {
    val colors = HitchNavTheme.colors
    HitchCard(Modifier.fillMaxWidth()) {
        Text(charger.name, style = MaterialTheme.typography.titleSmall, color = colors.textPrimary)
        Text(
            listOfNotNull(charger.operator, charger.distanceKm?.let { String.format(Locale.US, "%.1f km", it) })
                .joinToString(" · "),
            color = colors.textSecondary,
        )
        Text(charger.address, color = colors.textSecondary)
    }
}

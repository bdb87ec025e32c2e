/*
 * Runs a four-step wizard that turns a rig type, optional catalogue picks and typed measurements
 * into a GarageVehicle. All wizard state lives in remembered variables inside AddVehicleScreen,
 * and the integer step decides which LazyColumn is drawn. Picking a rig type on step 1 resets
 * every later field and opens step 2. A LaunchedEffect loads the catalogue lists only while step 2
 * is showing. Nothing is parsed or validated while the user moves between steps. On step 4 the
 * save button calls buildAndSaveVehicle, which reads the current state, fills gaps from
 * RigProfile.defaultForPreset, clamps typed numbers and hands the result to onSave.
 */
package studio.calvaro.hitchnav.tools.garage

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import studio.calvaro.hitchnav.core.data.CaravanSpecification
import studio.calvaro.hitchnav.core.data.FuelType
import studio.calvaro.hitchnav.core.data.GarageCategory
import studio.calvaro.hitchnav.core.data.GarageVehicle
import studio.calvaro.hitchnav.core.data.GarageVehicleSpec
import studio.calvaro.hitchnav.core.data.PowertrainType
import studio.calvaro.hitchnav.core.data.RigDimensionCalculator
import studio.calvaro.hitchnav.core.data.RigPreset
import studio.calvaro.hitchnav.core.data.RigProfile
import studio.calvaro.hitchnav.core.data.RigSpecSource
import studio.calvaro.hitchnav.core.data.UnitDimensionSpec
import studio.calvaro.hitchnav.core.data.VehicleCatalogKind
import studio.calvaro.hitchnav.core.data.VehicleCatalogRepository
import studio.calvaro.hitchnav.core.data.VehicleSpecification
import studio.calvaro.hitchnav.core.voice.HitchSpeechQueue
import studio.calvaro.hitchnav.ui.ScreenTopBar
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.components.HitchVoiceSettingsCard
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.outbackMinTap

/**
 * onSave runs each time the step 4 save button is tapped, and this screen never changes its own
 * step or leaves afterwards. onCancel runs only from the top bar back action on step 1. A null
 * speechQueue swaps the voice settings card for a static hint card.
 */
@Composable
fun AddVehicleScreen(
    onSave: (GarageVehicle) -> Unit,
    onCancel: () -> Unit,
    speechQueue: HitchSpeechQueue? = null,
    modifier: Modifier = Modifier
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    // The context is captured here because the catalogue loaders in the effect below need one and
    // cannot read composition locals themselves.
    val context = LocalContext.current

    // 1 = rig type, 2 = vehicle & towed unit, 3 = fuel & power, 4 = voice check
    var step by remember { mutableIntStateOf(1) }
    // The preset decides which catalogues load, which towed-unit search appears, the default
    // profile used at save time and the saved category.
    var selectedPreset by remember { mutableStateOf(RigPreset.CARAVAN_4WD) }

    // Catalogue entries loaded for the selected preset
    var vehicles by remember { mutableStateOf(emptyList<VehicleSpecification>()) }
    var caravans by remember { mutableStateOf(emptyList<CaravanSpecification>()) }
    var flatTowCars by remember { mutableStateOf(emptyList<VehicleSpecification>()) }

    // Tow vehicle search state
    var vehicleSearchText by remember { mutableStateOf("") }
    // This stays null until a search match is tapped, and any edit to the search text sets it back
    // to null.
    var selectedVehicle by remember { mutableStateOf<VehicleSpecification?>(null) }

    // Towed rig search state (caravans and flat-towed cars)
    var caravanSearchText by remember { mutableStateOf("") }
    var selectedCaravan by remember { mutableStateOf<CaravanSpecification?>(null) }
    // selectedToad holds a flat-towed car, which uses the same VehicleSpecification type as the
    // tow vehicle.
    var selectedToad by remember { mutableStateOf<VehicleSpecification?>(null) }

    // Spec entry fields (height and length in metres)
    var displayName by remember { mutableStateOf("") }
    // Both strings stay raw text until save. Text that does not parse as a double gives no
    // override, and parsed values are clamped rather than rejected.
    var heightMeters by remember { mutableStateOf("") }
    var lengthMeters by remember { mutableStateOf("") }

    // Powertrain, fuel grade, fuel tank and EV battery capacity
    var powertrainType by remember { mutableStateOf(PowertrainType.COMBUSTION) }
    var fuelType by remember { mutableStateOf(FuelType.DIESEL) }
    // Starts as the text "80" and is parsed only at save time. The value is still used when the
    // field is hidden for an electric powertrain.
    var fuelTankLitres by remember { mutableStateOf("80") }
    // Left blank, this becomes 75 kWh for ELECTRIC and 0 for any other powertrain at save time.
    var batteryCapacityKwh by remember { mutableStateOf("") }

    // Built once per composition and shared by every text field on steps 2 and 3.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = colors.textPrimary,
        unfocusedTextColor = colors.textPrimary,
        focusedContainerColor = colors.surfaceCard,
        unfocusedContainerColor = colors.surfaceCard,
        focusedBorderColor = colors.brandOrange,
        unfocusedBorderColor = colors.borderSubtle,
        focusedLabelColor = colors.sectionLabel,
        unfocusedLabelColor = colors.textSecondary
    )

    // Catalogues are only needed on the vehicle search step
    LaunchedEffect(selectedPreset, step) {
        // The effect is keyed on step as well as preset, so it restarts on every step change, and
        // each return to step 2 reloads the lists.
        if (step != 2) return@LaunchedEffect
        val repo = VehicleCatalogRepository
        // Only the vehicle list is always replaced. Lists that do not apply to the preset keep
        // their earlier contents, but step 2 filters them only when towsCaravan or towsFlatCar
        // allows it.
        vehicles = repo.loadVehiclesForPreset(context, selectedPreset)
        // These three presets must match the towsCaravan set on step 2, otherwise the caravan
        // search would run over an empty list.
        if (selectedPreset in listOf(RigPreset.CARAVAN_4WD, RigPreset.CAMPER_TRAILER, RigPreset.FIFTH_WHEELER)) {
            caravans = repo.loadCaravans(context)
        } else if (selectedPreset == RigPreset.MOTORHOME_FLAT_TOW) {
            flatTowCars = repo.loadFlatTowCars(context)
        }
    }

    // This is a local function, so it reads the state variables as they are when it is called. The
    // only caller is the step 4 save button, which means every earlier field is optional and may
    // still be blank or unparsed here.
    fun buildAndSaveVehicle() {
        val profile = RigProfile.defaultForPreset(selectedPreset)
        // The name falls through nickname, picked vehicle label, raw search text and preset label.
        // For example, a blank nickname, no pick and a search text of "  hilux " give "hilux".
        val vehicleName = displayName.trim()
            .ifBlank { selectedVehicle?.shortLabel ?: "" }
            .ifBlank { vehicleSearchText.trim() }
            .ifBlank { selectedPreset.shortLabel }
        // Unparseable text falls back to the profile's tank size. Parsed text is clamped, so "5"
        // gives 15.0 and "2000" gives 1500.0.
        val fuelTankCapacity = fuelTankLitres.trim().toDoubleOrNull()?.coerceIn(15.0, 1500.0)
            ?: profile.fuelTankCapacityLitres
        // Blank text with HYBRID gives 0.0, and "400" with any powertrain is clamped to 300.0.
        val batteryKwh = batteryCapacityKwh.trim().toDoubleOrNull()?.coerceIn(0.0, 300.0)
            ?: if (powertrainType == PowertrainType.ELECTRIC) 75.0 else 0.0
        // A catalogue value of 0 or less counts as unknown. The profile's metres are then
        // converted to millimetres and truncated, so 2.05 m gives 2050.
        val soloHeightMm = selectedVehicle?.heightMm?.takeIf { it > 0 }
            ?: (profile.soloVehicleHeightMeters * 1000.0).toInt()
        val soloLengthMm = selectedVehicle?.lengthMm?.takeIf { it > 0 }
            ?: (profile.soloVehicleLengthMeters * 1000.0).toInt()

        // Towed unit dimensions come from the caravan or the flat-towed car, whichever was picked
        val towedSpec = when {
            // A caravan with no known length gets the profile's overall length minus the vehicle
            // length. For example, 14.0 m minus 5.5 m gives 8500 mm. Width is passed through with
            // no fallback.
            selectedCaravan != null -> UnitDimensionSpec(
                selectedCaravan!!.heightMm.takeIf { it > 0 } ?: (profile.rigHeightMeters * 1000.0).toInt(),
                selectedCaravan!!.lengthMm.takeIf { it > 0 }
                    ?: ((profile.rigLengthMeters - profile.soloVehicleLengthMeters) * 1000.0).toInt(),
                selectedCaravan!!.widthMm
            )
            // A flat-towed car with unknown height or length falls back to the profile's
            // dimensions for that car, and its width is passed through unchanged.
            selectedToad != null -> UnitDimensionSpec(
                selectedToad!!.heightMm.takeIf { it > 0 } ?: (profile.toadHeightMeters * 1000.0).toInt(),
                selectedToad!!.lengthMm.takeIf { it > 0 } ?: (profile.toadLengthMeters * 1000.0).toInt(),
                selectedToad!!.widthMm
            )
            else -> null
        }

        // Blank or invalid text gives null, meaning no override. Values outside 1.4 to 4.6 m are
        // clamped, so "5" gives 4600 mm. The millimetre value is truncated, not rounded.
        val heightOverrideMm = heightMeters.toDoubleOrNull()?.let { (it.coerceIn(1.4, 4.6) * 1000.0).toInt() }
        // The allowed range is 3.5 to 26.0 m, so "30" gives 26000 mm and "2" gives 3500 mm.
        val lengthOverrideMm = lengthMeters.toDoubleOrNull()?.let { (it.coerceIn(3.5, 26.0) * 1000.0).toInt() }

        // Typed height and length replace the vehicle's own dimensions only when there is no towed
        // unit. With a towed unit they change only the final overall rig dimensions below. Width
        // is 0 when no vehicle was picked.
        val vehicleSpec = UnitDimensionSpec(
            if (towedSpec == null && heightOverrideMm != null) heightOverrideMm else soloHeightMm,
            if (towedSpec == null && lengthOverrideMm != null) lengthOverrideMm else soloLengthMm,
            selectedVehicle?.widthMm ?: 0
        )
        // The source is always CATALOG. The flag is true when a vehicle or caravan was picked or a
        // height override parsed. A length override alone or a flat-towed car pick leaves it
        // false.
        val garageSpec = GarageVehicleSpec(
            RigSpecSource.CATALOG,
            selectedVehicle != null || selectedCaravan != null || heightOverrideMm != null,
            vehicleSpec,
            towedSpec
        )

        // A picked vehicle's label becomes the model name even when a nickname overrides the
        // garage name.
        val towVehicleName = selectedVehicle?.shortLabel ?: vehicleName
        val caravanName = selectedCaravan?.shortLabel ?: ""
        // A GVM of 0 or less in the catalogue counts as unknown, and the preset default is used
        // instead. The ATM on the next line follows the same rule.
        val gvmKg = selectedVehicle?.gvmKg?.takeIf { it > 0 }?.toDouble() ?: profile.vehicleGvmKg
        val atmKg = selectedCaravan?.atmKg?.takeIf { it > 0 }?.toDouble() ?: profile.caravanAtmKg
        // With no flat-towed car picked, the preset profile's car name is kept for every preset,
        // not only for flat-tow presets.
        val toadName = selectedToad?.shortLabel ?: profile.toadModelName

        // The preset profile is first overwritten with the user's weights, fuel, names, tank and
        // battery values. Then it is passed with the assembled spec to the calculator, whose
        // returned profile is what gets saved, apart from the overrides below.
        val calibrated = RigDimensionCalculator.applyToRigProfile(
            profile.copy(
                vehicleGvmKg = gvmKg,
                caravanAtmKg = atmKg,
                fuelType = fuelType,
                vehicleModelName = towVehicleName,
                caravanModelName = caravanName,
                toadModelName = toadName,
                fuelTankCapacityLitres = fuelTankCapacity,
                powertrainType = powertrainType,
                batteryCapacityKwh = batteryKwh
            ),
            garageSpec
        )
        // Manually entered overall height/length win over the calculated rig dimensions
        val finalProfile = calibrated.copy(
            rigHeightMeters = heightOverrideMm?.let { it / 1000.0 } ?: calibrated.rigHeightMeters,
            rigLengthMeters = lengthOverrideMm?.let { it / 1000.0 } ?: calibrated.rigLengthMeters
        )

        // The branches are tested in order. Flat-tow presets and the three heavy presets are
        // decided by preset alone. For example, CARAVAN_4WD with a passenger car picked and no
        // caravan becomes DAILY_RUNABOUT, and any unlisted preset otherwise falls to TOURING_RIG.
        val category = when {
            selectedPreset == RigPreset.MOTORHOME_FLAT_TOW -> GarageCategory.MOTORHOME_TOAD
            selectedPreset in listOf(
                RigPreset.COACH_BUS,
                RigPreset.GENERAL_ACCESS_TRUCK,
                RigPreset.BUS_TRUCK_CONVERSION
            ) -> GarageCategory.HEAVY_COMMERCIAL
            selectedVehicle?.catalogKind == VehicleCatalogKind.PASSENGER_CAR && selectedCaravan == null ->
                GarageCategory.DAILY_RUNABOUT
            else -> GarageCategory.TOURING_RIG
        }

        // Each tap builds a fresh GarageVehicle and calls onSave. Leaving the screen afterwards is
        // up to the caller.
        onSave(GarageVehicle(nickname = vehicleName, category = category, rigProfile = finalProfile))
    }

    Column(modifier = modifier.fillMaxSize().background(colors.canvas)) {
        // The top bar's back action steps back one page and cancels only from step 1. This matches
        // the BACK buttons, except that step 1 has no BACK button of its own.
        ScreenTopBar("Rig Setup \u2022 Step $step of 4") {
            if (step > 1) step -= 1 else onCancel()
        }

        // Any step value other than 1, 2 or 3 draws the step 4 page.
        when (step) {
            1 -> {
                // The weight lets the list fill the height left under the top bar. Every step's
                // list uses it.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    item {
                        Text(
                            "WHAT DO YOU DRIVE OR TOW?",
                            modifier = Modifier.padding(bottom = 4.dp),
                            color = colors.sectionLabel,
                            style = MaterialTheme.typography.labelLarge
                        )
                    }

                    // Every RigPreset entry is listed, and tapping one moves straight to step 2.
                    // Tapping the preset that is already selected still runs the full reset below.
                    items(RigPreset.entries) { preset ->
                        val isSelected = selectedPreset == preset
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = outbackMinTap)
                                .clip(shapes.control)
                                .background(if (isSelected) colors.forestEucalyptus else colors.mutedWell)
                                .border(1.dp, if (isSelected) colors.ochreAmber else colors.borderSubtle, shapes.control)
                                .clickable(role = Role.Button) {
                                    // A new rig type starts the remaining steps from scratch
                                    selectedPreset = preset
                                    selectedVehicle = null
                                    selectedCaravan = null
                                    selectedToad = null
                                    vehicleSearchText = ""
                                    caravanSearchText = ""
                                    displayName = ""
                                    heightMeters = ""
                                    lengthMeters = ""
                                    powertrainType = PowertrainType.COMBUSTION
                                    fuelType = FuelType.DIESEL
                                    fuelTankLitres = "80"
                                    batteryCapacityKwh = ""
                                    // Setting step to 2 changes an effect key, so the catalogues
                                    // for the newly chosen preset load as this page appears.
                                    step = 2
                                }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                preset.shortLabel,
                                color = if (isSelected) colors.onChrome else colors.textPrimary,
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
            2 -> {
                // The query needs at least two non-blank characters, and at most six matches are
                // shown. The result is recomputed when the text changes or when the catalogue load
                // replaces the list.
                val vehicleMatches = remember(vehicleSearchText, vehicles) {
                    if (vehicleSearchText.trim().length < 2) {
                        emptyList()
                    } else {
                        vehicles.filter { it.matchesQuery(vehicleSearchText) }.take(6)
                    }
                }
                // The three-preset test here must stay the same as the one in the loading effect.
                val towsCaravan = selectedPreset in listOf(
                    RigPreset.CARAVAN_4WD,
                    RigPreset.CAMPER_TRAILER,
                    RigPreset.FIFTH_WHEELER
                )
                val towsFlatCar = selectedPreset == RigPreset.MOTORHOME_FLAT_TOW
                // The caravan and flat-towed car searches share one text field, and at most five
                // caravans are listed.
                val caravanMatches = remember(caravanSearchText, caravans) {
                    if (towsCaravan && caravanSearchText.trim().length >= 2) {
                        caravans.filter { it.matchesQuery(caravanSearchText) }.take(5)
                    } else {
                        emptyList()
                    }
                }
                // Only one of towsCaravan and towsFlatCar can be true, so at most one of the two
                // match lists can be non-empty.
                val flatTowMatches = remember(caravanSearchText, flatTowCars) {
                    if (towsFlatCar && caravanSearchText.trim().length >= 2) {
                        flatTowCars.filter { it.matchesQuery(caravanSearchText) }.take(5)
                    } else {
                        emptyList()
                    }
                }

                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    item {
                        Text(
                            "RIG TYPE: ${selectedPreset.shortLabel.uppercase()}",
                            color = colors.sectionLabel,
                            style = MaterialTheme.typography.labelLarge
                        )
                    }

                    item {
                        // Each edit clears the picked vehicle. That makes the match list appear
                        // again and stops a stale pick from surviving changed text.
                        OutlinedTextField(
                            value = vehicleSearchText,
                            onValueChange = {
                                vehicleSearchText = it
                                selectedVehicle = null
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Search your vehicle (e.g. LandCruiser, Ranger)") },
                            singleLine = true,
                            shape = shapes.control,
                            colors = fieldColors
                        )
                    }

                    // Matches are hidden once a vehicle is picked. Lazy list keys must be unique,
                    // so a blank id falls back to the displayed label.
                    if (selectedVehicle == null && vehicleMatches.isNotEmpty()) {
                        items(
                            vehicleMatches,
                            key = { vehicle -> if (vehicle.id.isBlank()) vehicle.humanChoiceLabel() else vehicle.id }
                        ) { vehicle ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(shapes.control)
                                    .background(colors.mutedWell)
                                    .border(1.dp, colors.borderSubtle, shapes.control)
                                    .clickable(role = Role.Button) {
                                        // The label is written into the search field by
                                        // assignment, not through onValueChange, so this pick is
                                        // not cleared straight away.
                                        selectedVehicle = vehicle
                                        vehicleSearchText = vehicle.humanChoiceLabel()
                                    }
                                    .padding(horizontal = 14.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    vehicle.humanChoiceLabel(),
                                    color = colors.textPrimary,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }

                    // Reference specs appear only for a picked vehicle whose summary is not blank.
                    selectedVehicle?.let { vehicle ->
                        val summary = vehicle.secondarySpecSummary()
                        if (summary.isNotBlank()) {
                            item {
                                Text(
                                    "Reference specs: $summary",
                                    color = colors.sectionLabel,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }

                    // Presets that tow nothing get no towed-unit search, so selectedCaravan and
                    // selectedToad stay null from the step 1 reset.
                    if (towsCaravan || towsFlatCar) {
                        item {
                            // Editing clears both towed picks, whichever list is in use.
                            OutlinedTextField(
                                value = caravanSearchText,
                                onValueChange = {
                                    caravanSearchText = it
                                    selectedCaravan = null
                                    selectedToad = null
                                },
                                modifier = Modifier.fillMaxWidth(),
                                label = {
                                    Text(
                                        if (towsFlatCar) "Search flat-towed car (e.g. Jimny, Swift)"
                                        else "Search caravan or camper (optional, e.g. Jayco, Lotus)"
                                    )
                                },
                                singleLine = true,
                                shape = shapes.control,
                                colors = fieldColors
                            )
                        }

                        // This follows the same rules as the vehicle list: it hides after a pick
                        // and keys by id, falling back to the label.
                        if (selectedCaravan == null && caravanMatches.isNotEmpty()) {
                            items(
                                caravanMatches,
                                key = { caravan -> if (caravan.id.isBlank()) caravan.humanChoiceLabel() else caravan.id }
                            ) { caravan ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(shapes.control)
                                        .background(colors.mutedWell)
                                        .border(1.dp, colors.borderSubtle, shapes.control)
                                        .clickable(role = Role.Button) {
                                            // Setting the search text directly leaves
                                            // selectedCaravan in place, and the list hides because
                                            // a caravan is now picked.
                                            selectedCaravan = caravan
                                            caravanSearchText = caravan.humanChoiceLabel()
                                        }
                                        .padding(horizontal = 14.dp, vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        caravan.humanChoiceLabel(),
                                        color = colors.textPrimary,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        }

                        // This list can only have entries for the flat-tow preset, because
                        // flatTowMatches is empty for every other preset.
                        if (selectedToad == null && flatTowMatches.isNotEmpty()) {
                            items(
                                flatTowMatches,
                                key = { car -> if (car.id.isBlank()) car.humanChoiceLabel() else car.id }
                            ) { car ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(shapes.control)
                                        .background(colors.mutedWell)
                                        .border(1.dp, colors.borderSubtle, shapes.control)
                                        .clickable(role = Role.Button) {
                                            // The chosen car's label fills the shared search
                                            // field, and the field's next edit clears this pick
                                            // again.
                                            selectedToad = car
                                            caravanSearchText = car.humanChoiceLabel()
                                        }
                                        .padding(horizontal = 14.dp, vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        car.humanChoiceLabel(),
                                        color = colors.textPrimary,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        }
                    }

                    // The nickname comes first in the name fallback chain at save time, and blank
                    // text skips it.
                    item {
                        OutlinedTextField(
                            value = displayName,
                            onValueChange = { displayName = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Nickname (optional)") },
                            singleLine = true,
                            shape = shapes.control,
                            colors = fieldColors
                        )
                    }

                    // The decimal keyboard only suggests numeric input. Any text is accepted here
                    // and is checked only when saving.
                    item {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            OutlinedTextField(
                                value = heightMeters,
                                onValueChange = { heightMeters = it },
                                modifier = Modifier.weight(1f),
                                label = { Text("Height (m)") },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                singleLine = true,
                                shape = shapes.control,
                                colors = fieldColors
                            )
                            OutlinedTextField(
                                value = lengthMeters,
                                onValueChange = { lengthMeters = it },
                                modifier = Modifier.weight(1f),
                                label = { Text("Length (m)") },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                singleLine = true,
                                shape = shapes.control,
                                colors = fieldColors
                            )
                        }
                    }

                    item {
                        // The user can move on with nothing picked or typed, because every missing
                        // value falls back to the preset profile at save time.
                        WizardNavRow(
                            backLabel = "BACK",
                            nextLabel = "NEXT: FUEL & POWER",
                            onBack = { step = 1 },
                            onNext = { step = 3 }
                        )
                    }
                }
            }
            3 -> {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    item {
                        HitchCard {
                            Text(
                                "FUEL & POWERTRAIN",
                                color = colors.sectionLabel,
                                style = MaterialTheme.typography.labelLarge
                            )
                            Text(
                                "Tell Hitch what powers your vehicle so fuel prices, EV chargers, and driving range fit your rig.",
                                color = colors.textSecondary,
                                style = MaterialTheme.typography.bodySmall
                            )
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Changing the powertrain here does not clear the fuel, tank or
                                // battery text, and all of them are still read at save time.
                                PowertrainType.entries.forEach { type ->
                                    val isSelected = powertrainType == type
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .heightIn(min = outbackMinTap)
                                            .clip(shapes.control)
                                            .background(if (isSelected) colors.forestEucalyptus else colors.mutedWell)
                                            .border(
                                                1.dp,
                                                if (isSelected) colors.ochreAmber else colors.borderSubtle,
                                                shapes.control
                                            )
                                            .clickable(role = Role.Button) { powertrainType = type }
                                            .padding(horizontal = 14.dp, vertical = 10.dp),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(
                                            type.displayName,
                                            color = if (isSelected) colors.onChrome else colors.textPrimary,
                                            style = MaterialTheme.typography.titleSmall,
                                            fontWeight = FontWeight.Bold
                                        )
                                        if (isSelected) {
                                            Text(
                                                "SELECTED",
                                                color = colors.ochreAmber,
                                                style = MaterialTheme.typography.labelSmall,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Electric hides the fuel grade and tank inputs, but fuelType and
                    // fuelTankLitres keep their last values and are still written into the
                    // profile.
                    if (powertrainType != PowertrainType.ELECTRIC) {
                        item {
                            HitchCard {
                                Text(
                                    "PRIMARY FUEL GRADE",
                                    color = colors.sectionLabel,
                                    style = MaterialTheme.typography.labelLarge
                                )
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .horizontalScroll(rememberScrollState()),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    // FuelType entries are laid out in one horizontally scrolling
                                    // row, so they do not wrap whatever their number.
                                    FuelType.entries.forEach { type ->
                                        val isSelected = fuelType == type
                                        Box(
                                            modifier = Modifier
                                                .heightIn(min = 48.dp)
                                                .clip(shapes.control)
                                                .background(if (isSelected) colors.brandOrange else colors.mutedWell)
                                                .border(
                                                    1.dp,
                                                    if (isSelected) colors.brandOrangeLip else colors.borderSubtle,
                                                    shapes.control
                                                )
                                                .clickable(role = Role.Button) { fuelType = type }
                                                .padding(horizontal = 12.dp, vertical = 10.dp),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text(
                                                type.shortLabel,
                                                color = if (isSelected) colors.onBrandOrange else colors.textPrimary,
                                                style = MaterialTheme.typography.labelLarge,
                                                fontWeight = FontWeight.Bold
                                            )
                                        }
                                    }
                                }
                                // The tank size is clamped to 15 to 1500 litres at save time, and
                                // text that does not parse falls back to the profile default.
                                OutlinedTextField(
                                    value = fuelTankLitres,
                                    onValueChange = { fuelTankLitres = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Fuel tank (L)") },
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                    singleLine = true,
                                    shape = shapes.control,
                                    colors = fieldColors
                                )
                            }
                        }
                    }

                    // EV battery capacity (hybrid / electric)
                    if (powertrainType == PowertrainType.HYBRID || powertrainType == PowertrainType.ELECTRIC) {
                        // This card appears for both HYBRID and ELECTRIC, but the 75 kWh default
                        // for blank text applies only to ELECTRIC.
                        item {
                            HitchCard {
                                Text(
                                    "EV BATTERY",
                                    color = colors.sectionLabel,
                                    style = MaterialTheme.typography.labelLarge
                                )
                                OutlinedTextField(
                                    value = batteryCapacityKwh,
                                    onValueChange = { batteryCapacityKwh = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Battery capacity (kWh)") },
                                    placeholder = { Text("e.g. 75") },
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                    singleLine = true,
                                    shape = shapes.control,
                                    colors = fieldColors
                                )
                            }
                        }
                    }

                    item {
                        // No check runs here either, and step 3 always moves on to the voice step.
                        WizardNavRow(
                            backLabel = "BACK",
                            nextLabel = "NEXT: AUSSIE VOICE",
                            onBack = { step = 2 },
                            onNext = { step = 4 }
                        )
                    }
                }
            }
            else -> {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    item {
                        // With a speech queue the real voice settings card is shown, otherwise a
                        // text-only hint is shown in its place.
                        if (speechQueue != null) {
                            HitchVoiceSettingsCard(speechQueue, "STEP 4 \u2022 CHECK AUSSIE VOICE II")
                        } else {
                            HitchCard {
                                Text(
                                    "AUSSIE VOICE II",
                                    color = colors.sectionLabel,
                                    style = MaterialTheme.typography.labelLarge
                                )
                                Text(
                                    "You can test or download Google's offline Australian Voice II anytime in Settings.",
                                    color = colors.textSecondary,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }

                    item {
                        HitchCard {
                            Text(
                                "READY TO HIT THE ROAD",
                                color = colors.sectionLabel,
                                style = MaterialTheme.typography.labelLarge
                            )
                            Text(
                                "You can edit fuel tank size, L/100km, and touring upgrades anytime from your Garage.",
                                color = colors.textSecondary,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }

                    item {
                        // The function reference means the save reads whatever state exists at the
                        // moment of the tap.
                        WizardNavRow(
                            backLabel = "BACK",
                            nextLabel = "SAVE TO GARAGE",
                            onBack = { step = 3 },
                            onNext = ::buildAndSaveVehicle
                        )
                    }
                }
            }
        }
    }
}

/**
 * Back / next action row shared by the wizard steps.
 */
@Composable
private fun WizardNavRow(
    backLabel: String,
    nextLabel: String,
    onBack: () -> Unit,
    onNext: () -> Unit
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes

    // Each call site passes its own step change as onBack and onNext, so the row holds no wizard
    // state of its own.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Of the 2.4 total weight, BACK takes 0.9 and NEXT takes 1.5, so NEXT gets about 62.5% of
        // the row width after spacing.
        OutlinedButton(
            onClick = onBack,
            modifier = Modifier
                .weight(0.9f)
                .heightIn(min = outbackMinTap),
            shape = shapes.control
        ) {
            Text(backLabel, color = colors.textPrimary, style = MaterialTheme.typography.labelLarge)
        }

        // Both buttons share the outbackMinTap minimum height, so their touch targets line up even
        // when one label wraps.
        Button(
            onClick = onNext,
            modifier = Modifier
                .weight(1.5f)
                .heightIn(min = outbackMinTap),
            shape = shapes.control,
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.brandOrange,
                contentColor = colors.onBrandOrange
            )
        ) {
            Text(nextLabel, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
        }
    }
}

/*
 * Draws the garage screen: a list of saved vehicles with add, select and remove actions and, for
 * the active vehicle, a hero card with its dimensions, towing mode switch and spec summary,
 * followed by a walkaround checklist. Vehicle data comes from the garage repository's state flow
 * and checklist progress from the walkaround controller's flow. Every tap writes back through the
 * repository or the controller, and the screen recomposes from the new state instead of keeping
 * its own copy. Spoken feedback goes through the speech queue, and walkaround steps speak whatever
 * text the controller call returns. Two local flags choose between the list, a full-screen add
 * wizard and an edit-specs sheet drawn over the list.
 */
package studio.calvaro.hitchnav.tools.garage

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.util.Locale

import studio.calvaro.hitchnav.core.data.GarageRepository
import studio.calvaro.hitchnav.core.data.GarageVehicle
import studio.calvaro.hitchnav.core.data.PowertrainType
import studio.calvaro.hitchnav.core.data.RigModeTarget
import studio.calvaro.hitchnav.core.data.RigPreset
import studio.calvaro.hitchnav.core.voice.HitchSpeechQueue
import studio.calvaro.hitchnav.core.voice.SpeechPriority
import studio.calvaro.hitchnav.ui.ScreenTopBar
import studio.calvaro.hitchnav.ui.components.topographicParchmentBackground
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.outbackMinTap

/**
 * Collects both state flows, so any change the repository or controller publishes, including one
 * made by this screen's own callbacks, redraws the list, the active rig card and the checklist.
 * The add wizard fully replaces the screen, while the specs editor is layered on top of it.
 */
@Composable
fun GarageScreen(
    garageRepository: GarageRepository,
    walkaroundController: WalkaroundSessionController,
    speechQueue: HitchSpeechQueue,
    startWithAddWizard: Boolean = false,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    val garageState by garageRepository.state.collectAsState()
    val walkState by walkaroundController.state.collectAsState()
    val activeVehicle = garageState.activeVehicle
    // Keyed on startWithAddWizard, so if the caller passes a different value the flag resets to
    // it; otherwise taps that open or close the wizard survive recomposition.
    var showAddWizard by remember(startWithAddWizard) { mutableStateOf(startWithAddWizard) }
    var showEditSpecs by remember { mutableStateOf(false) }

    // The early return means nothing below is composed while the wizard is open. Saving stores the
    // new vehicle and makes it active before closing the wizard; going back closes it without
    // saving anything.
    if (showAddWizard) {
        AddVehicleScreen(
            onSave = {
                garageRepository.saveVehicle(it, makeActive = true)
                showAddWizard = false
            },
            onCancel = { showAddWizard = false },
            speechQueue = speechQueue,
            modifier = modifier
        )
        return
    }

    // The Box lets the edit-specs sheet further down be drawn over the column instead of being
    // laid out below it.
    Box(modifier = modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.canvas)
                .topographicParchmentBackground(enabled = true)
        ) {
        ScreenTopBar("Garage & Walkaround", onBack)
        
        // weight(1f) gives the list all the height left under the top bar, so the list scrolls
        // instead of pushing content off screen.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "SAVED VEHICLES (${garageState.vehicles.size})",
                        modifier = Modifier.weight(1f),
                        color = colors.sectionLabel,
                        style = MaterialTheme.typography.labelLarge
                    )
                    Button(
                        onClick = { showAddWizard = true },
                        modifier = Modifier.heightIn(min = outbackMinTap),
                        shape = shapes.control,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colors.brandOrange,
                            contentColor = colors.onBrandOrange
                        )
                    ) { Text("ADD") }
                }
            }

            if (garageState.vehicles.isEmpty()) {
                item {
                    EmptyGarageCard(onAdd = { showAddWizard = true })
                }
            } else {
                // Items are keyed by vehicle id, so a removed or reordered card keeps its own
                // identity. Active status also compares ids, so a vehicle counts as active even
                // when its stored copy has newer field values than the object in the list.
                items(garageState.vehicles, key = { it.id }) { vehicle ->
                    SavedVehicleCard(
                        vehicle = vehicle,
                        isActive = vehicle.id == activeVehicle?.id,
                        canDelete = true,
                        onSelect = { garageRepository.setActiveVehicle(vehicle.id) },
                        onDelete = { garageRepository.deleteVehicle(vehicle.id) }
                    )
                }
                
                // The rig card and walkaround sit inside the non-empty branch, so they are only
                // shown when at least one vehicle is saved and one is active.
                if (activeVehicle != null) {
                    item {
                        ActiveRigCard(
                            vehicle = activeVehicle,
                            onSelectMode = { target ->
                                garageRepository.setRigMode(target)
                                val editedVehicle = garageRepository.activeVehicle
                                editedVehicle?.rigProfile?.compactButtonLabel()?.let { label ->
                                    speechQueue.speak("Switched to $label", SpeechPriority.ADVISORY)
                                }
                            },
                            onEditSpecs = { showEditSpecs = true }
                        )
                    }
                    // The checklist uses the active vehicle's preset. Each step action speaks the
                    // text the controller returns at NAVIGATION priority, and finishing everything
                    // uses ADVISORY. Toggling a single item passes the preset and speaks nothing.
                    item {
                        WalkaroundSection(
                            preset = activeVehicle.rigProfile.preset,
                            walkaround = walkState,
                            onStart = { speechQueue.speak(walkaroundController.start(activeVehicle.rigProfile.preset), SpeechPriority.NAVIGATION) },
                            onNext = { speechQueue.speak(walkaroundController.next(), SpeechPriority.NAVIGATION) },
                            onSkip = { speechQueue.speak(walkaroundController.skip(), SpeechPriority.NAVIGATION) },
                            onRepeat = { speechQueue.speak(walkaroundController.repeatCurrent(), SpeechPriority.NAVIGATION) },
                            onCompleteAll = { speechQueue.speak(walkaroundController.completeAll(), SpeechPriority.ADVISORY) },
                            onToggleItem = { walkaroundController.toggleItem(it, activeVehicle.rigProfile.preset) }
                        )
                    }
                }

            }
        }
        }

        // The sheet needs both the flag and an active vehicle, so it vanishes if the active
        // vehicle goes away even though showEditSpecs stays true. Saving re-stores the edited
        // vehicle as active and closes the sheet; dismissing closes it without saving.
        if (showEditSpecs && activeVehicle != null) {
            EditRigSpecsSheet(
                activeVehicle,
                { updated ->
                    garageRepository.saveVehicle(updated, makeActive = true)
                    showEditSpecs = false
                },
                { showEditSpecs = false }
            )
        }
    }
}

/**
 * Placeholder shown when the garage has no vehicles. Its ADD button calls the same callback as the
 * header button, so both paths open the same wizard.
 */
@Composable
private fun EmptyGarageCard(onAdd: () -> Unit) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shapes.card)
            .background(colors.surfaceCard)
            .border(1.dp, colors.borderSubtle, shapes.card)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("No Vehicles Saved Yet", color = colors.textPrimary, style = MaterialTheme.typography.titleMedium)
        Text(
            "No rig parked here yet. Add your vehicle so Hitch can keep an eye on clearances and fuel.",
            color = colors.textSecondary,
            style = MaterialTheme.typography.bodyMedium
        )
        Button(
            onClick = onAdd,
            modifier = Modifier.fillMaxWidth().heightIn(min = outbackMinTap),
            shape = shapes.control,
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.brandOrange,
                contentColor = colors.onBrandOrange
            )
        ) { Text("ADD") }
    }
}

/**
 * Hero card for the active vehicle: artwork and name, four measurement cells, a towing mode switch
 * for presets that can unhitch, and a tappable one-line spec summary that opens the editor through
 * onEditSpecs. Mode taps only report a RigModeTarget, and the highlighted pill changes only when a
 * new profile arrives from the repository.
 */
@Composable
private fun ActiveRigCard(
    vehicle: GarageVehicle,
    onSelectMode: (RigModeTarget) -> Unit,
    onEditSpecs: () -> Unit
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    val rigProfile = vehicle.rigProfile
    // Artwork is resolved from the whole vehicle, the same way the saved-vehicle cards do it, so
    // both cards show the same picture.
    val artwork = RigArtworkResolver.resolve(vehicle)
    
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shapes.heroCard)
            .background(colors.forestEucalyptus)
            .border(1.dp, colors.ochreAmber, shapes.heroCard)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(artwork.cardDrawableRes),
                contentDescription = rigProfile.preset.shortLabel,
                modifier = Modifier
                    .size(92.dp, 60.dp)
                    .clip(shapes.tag)
                    .background(colors.parchmentCardSurface)
                    .border(1.dp, colors.borderSubtle, shapes.tag)
                    .padding(4.dp),
                contentScale = ContentScale.Crop
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("ACTIVE RIG", color = colors.ochreAmber, style = MaterialTheme.typography.labelSmall)
                Text(vehicle.nickname, color = colors.onChrome, style = MaterialTheme.typography.titleLarge)
                Text(rigProfile.preset.shortLabel, color = colors.onChromeMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
        
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Locale.US keeps the decimal separator a dot whatever the device locale, and %.1f
            // rounds to one place: a height of 3.46 shows as "3.5m".
            ClearanceCell("HEIGHT", String.format(Locale.US, "%.1fm", rigProfile.totalRoofHeightMeters), Modifier.weight(1f))
            ClearanceCell("LENGTH", String.format(Locale.US, "%.1fm", rigProfile.totalRigLengthMeters), Modifier.weight(1f))
            ClearanceCell("WIDTH", String.format(Locale.US, "%.1fm", rigProfile.combinedWidthMeters), Modifier.weight(1f))
            // Mass is stored in kilograms and shown in tonnes: 3500 kg becomes 3.5, formatted as
            // "3.5t".
            ClearanceCell("WEIGHT", String.format(Locale.US, "%.1ft", rigProfile.effectiveGcmKg / 1000.0), Modifier.weight(1f))
        }

        // Only rigs that can be unhitched get the towing / solo mode switch
        if (setOf(
                RigPreset.CARAVAN_4WD,
                RigPreset.HORSE_FLOAT_TRAILER,
                RigPreset.CAMPER_TRAILER,
                RigPreset.FIFTH_WHEELER,
                RigPreset.MOTORHOME_FLAT_TOW
            ).contains(rigProfile.preset)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // TOWING is derived rather than stored: it is highlighted when neither solo flag
                // is set. RUNABOUT is added only for MOTORHOME_FLAT_TOW, so that preset shows
                // three pills and the others show two, all sharing the row width equally.
                ModePill("TOWING", !rigProfile.isUnhitchedSolo && !rigProfile.isDrivingToadSolo, Modifier.weight(1f)) { onSelectMode(RigModeTarget.HITCHED_TOWING) }
                if (rigProfile.preset == RigPreset.MOTORHOME_FLAT_TOW) {
                    ModePill("RUNABOUT", rigProfile.isDrivingToadSolo, Modifier.weight(1f)) { onSelectMode(RigModeTarget.TOAD_SOLO) }
                }
                ModePill("SOLO", rigProfile.isUnhitchedSolo, Modifier.weight(1f)) { onSelectMode(RigModeTarget.UNHITCHED_SOLO) }
            }
        }
        
        // The summary always starts with the powertrain label. Fuel details are added only for
        // non-electric rigs, followed by a tag for each fitted modification, and all parts are
        // joined with " • ". For example, a non-electric rig with only the GVM upgrade gives four
        // segments ending in "GVM+".
        val specs = mutableListOf<String>()
        specs.add(rigProfile.powertrainType.shortLabel)
        if (rigProfile.powertrainType != PowertrainType.ELECTRIC) {
            // toInt() truncates, so a 89.9-litre tank is shown as "89L".
            specs.add("${rigProfile.fuelTankCapacityLitres.toInt()}L ${rigProfile.activeFuelType.shortLabel}")
            specs.add(String.format(Locale.US, "%.1f L/100km", rigProfile.estimatedL100km))
        }
        if (rigProfile.gvmUpgradeInstalled) specs.add("GVM+")
        if (rigProfile.heavyDutySuspensionFitted) specs.add("HD Susp")
        if (rigProfile.heavyDutyTowbarFitted) specs.add("HD Towbar")
        val summary = specs.joinToString(" • ")

        // The whole row acts as one button that opens the specs editor. The summary is capped at
        // one line, so a long list of modifications is cut off and the row does not grow.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(shapes.control)
                .background(colors.darkMoss)
                .border(1.dp, Color(0x4DFFFFFF), shapes.control)
                .clickable(role = Role.Button, onClick = onEditSpecs)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "EDIT SPECS & MODS",
                    color = colors.ochreAmber,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium
                )
                Text(summary, color = colors.onChromeMuted, maxLines = 1, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(modifier = Modifier.width(8.dp))
            Text("EDIT", color = colors.onChrome, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Label above value, centered. The caller's modifier comes first so the weight passed in from the
 * row applies, letting the four cells share the width equally.
 */
@Composable
private fun ClearanceCell(label: String, value: String, modifier: Modifier = Modifier) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    Column(
        modifier = modifier
            .clip(shapes.tag)
            .background(colors.darkMoss)
            .border(1.dp, Color(0x33FFFFFF), shapes.tag)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(label, color = colors.onChromeMuted, maxLines = 1, style = MaterialTheme.typography.labelSmall)
        Text(value, color = colors.onChrome, maxLines = 1, style = MaterialTheme.typography.labelLarge)
    }
}

/**
 * The selected flag alone switches fill, border and text color. The height is held to at least
 * outbackMinTap so the pill stays easy to tap, and the caller's modifier is applied first so its
 * weight sets the pill's share of the row.
 */
@Composable
private fun ModePill(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    Box(
        modifier = modifier
            .heightIn(min = outbackMinTap)
            .clip(shapes.control)
            .background(if (selected) colors.brandOrange else colors.darkMoss)
            .border(1.dp, if (selected) colors.brandOrangeLip else Color(0x38FFFFFF), shapes.control)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            label,
            color = if (selected) colors.onBrandOrange else colors.onChrome,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * Tapping anywhere on the card selects the vehicle. The active card gets a thicker,
 * different-colored border and an ACTIVE badge in place of REMOVE, so the active vehicle can never
 * be removed from its own card.
 */
@Composable
private fun SavedVehicleCard(
    vehicle: GarageVehicle,
    isActive: Boolean,
    canDelete: Boolean,
    onSelect: () -> Unit,
    onDelete: () -> Unit
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    val artwork = RigArtworkResolver.resolve(vehicle)

    // The artwork's backing fill changes with dusk mode so the image keeps contrast against the
    // card.
    val tagFill = if (colors.isDuskMode) colors.parchmentCardSurface else colors.mutedWell
    val borderColor = if (isActive) colors.priceEmerald else colors.borderSubtle

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shapes.card)
            .background(colors.surfaceCard)
            .border(if (isActive) 1.5.dp else 1.dp, borderColor, shapes.card)
            .clickable(role = Role.Button, onClick = onSelect)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(artwork.cardDrawableRes),
                contentDescription = vehicle.nickname,
                modifier = Modifier
                    .size(56.dp, 40.dp)
                    .clip(shapes.tag)
                    .background(tagFill)
                    .padding(3.dp),
                contentScale = ContentScale.Crop
            )
            Spacer(modifier = Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(vehicle.nickname, color = colors.textPrimary, style = MaterialTheme.typography.titleSmall)
                Text(vehicle.rigProfile.statusSummaryLine(), color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
        
        // With canDelete always true from GarageScreen, every card shows this row: either the
        // ACTIVE badge or the REMOVE button.
        if (isActive || canDelete) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (isActive) {
                    Box(
                        modifier = Modifier
                            .clip(shapes.pill)
                            .background(colors.goodBg)
                            .padding(horizontal = 10.dp, vertical = 4.dp)
                    ) {
                        Text(
                            "ACTIVE",
                            color = colors.goodText,
                            softWrap = false,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                } else if (canDelete) {
                    // The button handles its own tap, so pressing REMOVE deletes the vehicle
                    // without also running the card's select action.
                    TextButton(
                        onClick = onDelete,
                        modifier = Modifier.heightIn(min = outbackMinTap)
                    ) {
                        Text(
                            "REMOVE",
                            color = colors.alertRed,
                            softWrap = false,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
            }
        }
    }
}

/**
 * Resolves the card drawable from a preset alone, for code that has a RigPreset but no
 * GarageVehicle.
 */
fun rigDrawableRes(preset: RigPreset): Int =
    RigArtworkResolver.resolve(preset).cardDrawableRes

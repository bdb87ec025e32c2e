/*
 * Robolectric tests of the garage: the add-vehicle wizard, the rig quick switcher, the specs
 * editor and the new-hirer reset, all run against the repositories that the HitchNavApp object
 * holds. Every test first deletes each vehicle in garageRepository, so it starts from an empty
 * garage whatever earlier tests saved. The UI tests compose one screen in a hosted
 * ComponentActivity, drive it with tapText and typeInto, and use waitUntil to poll for text that
 * only appears after the repository state has changed and the screen has recomposed. The saved
 * result is then read back through garage.activeVehicle or the user database.
 */
package studio.calvaro.hitchnav.tools.garage

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.StandIn
import studio.calvaro.hitchnav.closeHostedScreens
import studio.calvaro.hitchnav.core.data.GarageVehicle
import studio.calvaro.hitchnav.core.data.RigProfile
import studio.calvaro.hitchnav.hosted
import studio.calvaro.hitchnav.screenTexts
import studio.calvaro.hitchnav.tapText
import studio.calvaro.hitchnav.typeInto
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.waitUntil

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class GarageTest {
    /**
     * Runs after every test so that activities opened through hosted() are closed before the next
     * test builds its own.
     */
    @After
    fun closeScreens() = closeHostedScreens()

    /**
     * The cast gives the tests the app's own repositories and managers, which the screens under
     * test receive as parameters.
     */
    private val app = RuntimeEnvironment.getApplication() as HitchNavApp

    /**
     * Runs the whole wizard for a car plus caravan, checks that the saved rig becomes the active
     * one, then switches it to solo and completes the spoken walkaround.
     */
    @Test
    fun aRigFromTheWizardIsActiveSwitchesToSoloAndIsWalkedAround() {
        val garage = app.garageRepository
        // Clears the garage so that the wizard's rig is the only vehicle and is the one that
        // becomes active.
        garage.state.value.vehicles.forEach { garage.deleteVehicle(it.id) }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        activity.setContent {
            // startWithAddWizard = true opens the wizard straight away, so the first tap lands on
            // the vehicle type choice.
            HitchNavTheme { GarageScreen(garage, app.walkaroundController, app.speechQueue, startWithAddWizard = true, onBack = {}) }
        }
        tapText(activity, "Car / 4WD + Caravan")
        typeInto(activity, "Nickname (optional)", "Big Lap Rig")
        tapText(activity, "NEXT: FUEL & POWER")
        tapText(activity, "NEXT: AUSSIE VOICE")
        tapText(activity, "SAVE TO GARAGE")
        // Saving updates the repository before the screen recomposes, so the test polls for the
        // active-rig heading rather than checking once.
        assertTrue(waitUntil { "ACTIVE RIG" in screenTexts(activity) })
        assertEquals("Big Lap Rig", garage.activeVehicle?.nickname)

        // unhitched, the rig is the tow vehicle alone
        tapText(activity, "SOLO")
        assertTrue(waitUntil { garage.activeVehicle?.rigProfile?.isUnhitchedSolo == true })
        // The solo length text is only shown once the switched profile has reached the screen, so
        // it is polled for like the flag above.
        assertTrue(waitUntil { "5.2m" in screenTexts(activity) })

        tapText(activity, "START SPOKEN WALKAROUND")
        // DONE ALL ticks every walkaround item at once, and a finished walkaround swaps its start
        // button for RUN WALKAROUND AGAIN.
        tapText(activity, "DONE ALL")
        assertTrue(waitUntil { "RUN WALKAROUND AGAIN" in screenTexts(activity) })
    }

    /**
     * Saves two rigs with only the first made active, so the switcher opens with that one marked
     * and the other one offered as a choice.
     */
    @Test
    fun theSwitcherMakesAnotherRigActive() {
        val garage = app.garageRepository
        garage.state.value.vehicles.forEach { garage.deleteVehicle(it.id) }
        garage.saveVehicle(GarageVehicle(nickname = "Troopy", rigProfile = RigProfile(vehicleGvmKg = 3300.0, caravanAtmKg = 0.0)), makeActive = true)
        garage.saveVehicle(GarageVehicle(nickname = "Big Lap Rig", rigProfile = RigProfile(vehicleGvmKg = 3500.0, caravanAtmKg = 2800.0)))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        activity.setContent {
            HitchNavTheme {
                // wired as the cockpit wires it
                RigQuickSwitcherDialog(garage.state.collectAsState().value, { garage.setActiveVehicle(it) }, { garage.setRigMode(it) }, {}, {})
            }
        }
        // The active rig carries the "(active)" suffix in the list, while the other rig is listed
        // under its nickname alone.
        assertTrue(waitUntil { "Troopy (active)" in screenTexts(activity) })
        tapText(activity, "Big Lap Rig")
        // This is checked without polling, so the tap has to have run setActiveVehicle through the
        // dialog's callback by the time tapText returns.
        assertEquals("Big Lap Rig", garage.activeVehicle?.nickname)
    }

    /**
     * Edits a saved rig's specs, looks up an estimate by make and model, and checks that typed
     * values and the estimate both end up in the stored RigProfile.
     */
    @Test
    fun editedSpecsAndALookedUpEstimateAreSaved() {
        // The spec lookup in this test depends on StandIn, so it is started and reset before the
        // sheet is composed.
        StandIn.ensureRunning()
        StandIn.reset()
        val garage = app.garageRepository
        garage.state.value.vehicles.forEach { garage.deleteVehicle(it.id) }
        val rig = garage.saveVehicle(GarageVehicle(nickname = "Big Lap Rig", rigProfile = RigProfile(vehicleGvmKg = 3500.0, caravanAtmKg = 2800.0)), makeActive = true)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        activity.setContent { HitchNavTheme { EditRigSpecsSheet(rig, { garage.saveVehicle(it, makeActive = true) }, {}) } }
        typeInto(activity, "Make", "Jayco")
        typeInto(activity, "Model", "Starcraft")
        tapText(activity, "LOOK UP SPECS")
        // The estimate line is matched by its start, so any text that follows it on the same line
        // does not affect the check.
        assertTrue(waitUntil { screenTexts(activity).any { it.startsWith("Estimate: 2950 mm high, 7300 mm long.") } })
        typeInto(activity, "Usable tank (L)", "140")
        // measured with a tape, the lifted tow vehicle with its roof tent stands taller than the van
        typeInto(activity, "Tape height (m)", "3.20")
        typeInto(activity, "Total GVM / GCM weight (tonnes, up to 50 t)", "7.5")
        typeInto(activity, "Suspension lift (mm)", "50")
        tapText(activity, "SAVE SPECS")
        val saved = garage.activeVehicle!!.rigProfile
        assertEquals(140.0, saved.fuelTankCapacityLitres, 0.0)
        assertEquals(2950, saved.dimensionSpec?.towedUnit?.baseHeightMm)
        // The typed tape height wins over the looked-up estimate: 3.20 m is saved as
        // rigHeightMeters 3.2, although the estimate gives 2950 mm, which is 2.95 m.
        assertEquals(3.2, saved.rigHeightMeters, 0.01)
        // The weight field is in tonnes: 7.5 t times 1000 gives the 7500.0 kg read back as
        // effectiveGcmKg.
        assertEquals(7500.0, saved.effectiveGcmKg, 0.0)
        // opened again, a lift written with its unit keeps the stored 50 mm
        activity.setContent { HitchNavTheme { EditRigSpecsSheet(garage.activeVehicle!!, { garage.saveVehicle(it, makeActive = true) }, {}) } }
        // Typing the unit after the number must still parse as 50, which the next assertion reads
        // back from chassisLiftMm.
        typeInto(activity, "Suspension lift (mm)", "50 mm")
        tapText(activity, "SAVE SPECS")
        assertEquals(50, garage.activeVehicle!!.rigProfile.dimensionSpec?.towUnit?.chassisLiftMm)
    }

    /**
     * A fleet-locked rig and an ordinary rig are saved, trip guardian preferences are set, and the
     * reset must keep only the fleet rig and leave those preferences empty.
     */
    @Test
    fun aNewHirerResetKeepsOnlyTheFleetRig() = runBlocking {
        val garage = app.garageRepository
        garage.state.value.vehicles.forEach { garage.deleteVehicle(it.id) }
        garage.saveVehicle(GarageVehicle(nickname = "Hire Troopy", rigProfile = RigProfile(vehicleGvmKg = 3300.0, caravanAtmKg = 0.0), isFleetLocked = true), makeActive = true)
        garage.saveVehicle(GarageVehicle(nickname = "Last Hirer's Ute", rigProfile = RigProfile(vehicleGvmKg = 3300.0, caravanAtmKg = 0.0)))
        // commit() writes the flag synchronously, so the preference exists before the reset runs
        // and its removal can be checked afterwards.
        app.getSharedPreferences("hitchnav_trip_guardian", 0).edit().putBoolean("enabled", true).commit()
        assertEquals(1, app.fleetResetManager.performNewHirerReset().preservedFleetVehicles)
        // Reads the user database directly rather than the repository state, so the check covers
        // what was actually stored.
        assertEquals(listOf("Hire Troopy"), app.userDatabase.loadGarageVehicles().map { it.name })
        assertTrue(app.getSharedPreferences("hitchnav_trip_guardian", 0).all.isEmpty())
        // Removes the kept fleet rig, so later tests do not start with a fleet-locked vehicle in
        // the garage.
        garage.state.value.vehicles.forEach { garage.deleteVehicle(it.id) }
    }
}

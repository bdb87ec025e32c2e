/*
 * Renders FuelScreen at a fix near Cobar over a FuelVoiceCommandCoordinator built from the app's
 * repositories, then checks price ranking, discount rules, reported prices and the log book. Each
 * test starts with the StandIn reset, the database seeded, every garage vehicle and log-book entry
 * removed and GPS at the fix, because the user and app databases outlive each test. After each
 * test the live station rows, price reports and discount rules are deleted and the seed version
 * cleared, so the next seedIfNeeded restores the bundled stations.
 */
package studio.calvaro.hitchnav.tools.fuel

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.StandIn
import studio.calvaro.hitchnav.closeHostedScreens
import studio.calvaro.hitchnav.gpsFixAt
import studio.calvaro.hitchnav.gpsStartedWithoutMainActivity
import studio.calvaro.hitchnav.hosted
import studio.calvaro.hitchnav.screenTexts
import studio.calvaro.hitchnav.tapText
import studio.calvaro.hitchnav.typeInto
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.waitUntil

/** The Fuel & Log Book screen at Cobar, on the coordinator the shell hands it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class FuelScreenTest {
    @After
    fun closeScreens() = closeHostedScreens()

    private val app = RuntimeEnvironment.getApplication() as HitchNavApp
    /**
     * Each onCalibrateFromFillUp call is recorded as litres paired with the full-tank flag.
     */
    private val calibrations = mutableListOf<Pair<Double, Boolean>>()
    private lateinit var activity: ComponentActivity

    @Before
    fun openAtCobar() {
        StandIn.ensureRunning()
        StandIn.reset()
        runBlocking { app.appDatabase.seedIfNeeded() }
        // no rig saved: fill-ups carry no vehicle name; the log book starts empty (the user database
        // outlives each test, and voice tests log fill-ups too)
        app.garageRepository.state.value.vehicles.forEach { app.garageRepository.deleteVehicle(it.id) }
        // Entries are deleted one by one by id, leaving an empty log book whatever earlier tests
        // logged.
        runBlocking { app.userDatabase.loadLogBookEntries().forEach { app.userDatabase.deleteLogBookEntry(it.id) } }
        gpsStartedWithoutMainActivity(app)
        assertTrue(gpsFixAt(app, -31.4990, 145.8400))
        // The coordinator is built per test on the app's repositories and price sync client, so
        // live prices arrive through the StandIn.
        val coordinator = FuelVoiceCommandCoordinator(app.fuelRepository, app.discountRuleRepository, app.userDatabase, app.fuelPriceSyncClient)
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().hosted()
        activity.setContent {
            HitchNavTheme {
                FuelScreen(
                    fuelCoordinator = coordinator,
                    discountRuleRepository = app.discountRuleRepository,
                    locationRepository = app.locationRepository,
                    garageRepository = app.garageRepository,
                    currentFuelFraction = 0.5,
                    onSelectFuelFraction = {},
                    onCalibrateFromFillUp = { litres, full -> calibrations += litres to full },
                    onBack = {},
                )
            }
        }
    }

    /** The database outlives the test: the bundled stations come back, reports and rules go. */
    @After
    fun restoreBundledFuel() = runBlocking {
        // Raw SQL on the writable database removes rows the tests add that the repositories offer
        // no call to clear.
        app.appDatabase.openWritable().apply {
            execSQL("DELETE FROM fuel_stations WHERE id LIKE 'fuel-live-statutory-%'")
            execSQL("DELETE FROM fuel_price_overrides")
            // With the seed version gone, seedIfNeeded treats the database as unseeded and writes
            // the bundled rows again.
            execSQL("DELETE FROM app_metadata WHERE key = 'seed_version'")
        }
        app.appDatabase.seedIfNeeded()
        // Discount rules saved through the screen are deleted so the next test starts with none.
        app.discountRuleRepository.getAllRules().forEach { app.discountRuleRepository.deleteRule(it.id) }
    }

    /**
     * Waits for an exact line of screen text, not a substring.
     */
    private fun shows(text: String) = waitUntil { screenTexts(activity).contains(text) }

    @Test
    fun stationsAreRankedWithLivePricesDiscountsAndReports() {
        // the bundled rows trigger a live sync around the fix: BP Cobar's diesel drops to 203.9
        assertTrue(shows("Cobar Truckstop"))
        // The lower price only shows after the live sync, so it is polled for.
        assertTrue(shows("203.9¢"))
        // The sync must have requested the fuel_stations endpoint.
        assertTrue(StandIn.sawRequest("fuel-db.example", "/rest/v1/fuel_stations"))
        // The Truckstop bowser price is unchanged by the sync.
        assertTrue(screenTexts(activity).contains("214.9¢"))

        tapText(activity, "DISCOUNTS")
        tapText(activity, "ADD")
        typeInto(activity, "Discount (cents/L, e.g. 4)", "4")
        tapText(activity, "SAVE RULE")
        // The saved rule appears switched on.
        assertTrue(shows("ON"))
        tapText(activity, "FUEL PRICES")
        // Everyday Rewards takes 4 c/L off at Ampol (Cobar Truckstop), not at BP
        assertTrue(shows("210.9¢"))
        // The price line names the bowser price and the discount taken off it: 214.9 minus 4.0
        // gives 210.9.
        assertTrue(screenTexts(activity).contains("Bowser 214.9¢, −4.0¢ with Everyday Rewards (Woolworths)"))
        // The other station's price stays at 203.9, since the rule does not cover it.
        assertTrue(screenTexts(activity).contains("203.9¢"))

        tapText(activity, "DISCOUNTS")
        tapText(activity, "ON")
        // Tapping ON turns the rule off without deleting it.
        assertTrue(shows("OFF"))
        tapText(activity, "FUEL PRICES")
        // With the rule off, the Truckstop price goes back to 214.9.
        assertTrue(shows("214.9¢"))

        // a reported bowser price replaces the station's price for a day
        tapText(activity, "BP Cobar")
        // The typed price becomes this station's reported price, which replaces its own for a day.
        typeInto(activity, "Cents per litre (e.g. 189.9)", "189.9")
        tapText(activity, "SAVE PRICE")
        assertTrue(shows("189.9¢"))
        // The station now labels its price as the driver's report and offers to change it.
        assertTrue(screenTexts(activity).contains("Your reported price · tap to change"))
    }

    @Test
    fun aFillUpFromTheBowserPromptIsLoggedAndRemoved() {
        tapText(activity, "LOG BOOK")
        // The log book starts empty after the clean-up in the @Before step.
        assertTrue(shows("YOUR LOG BOOK IS READY"))
        tapText(activity, "+ LOG FUEL FILL-UP")
        // no station price offline: the bowser price is asked for, the litres follow from the total
        typeInto(activity, "Bowser price ¢/L (required offline)", "204")
        // The 4¢ discount comes off the typed 204¢/L, giving 200.0¢/L; a $100 total at 200¢/L
        // gives 50.0 L.
        tapText(activity, "4¢")
        typeInto(activity, "Total cost ($)", "100")
        // The litres are worked out from the total before saving.
        assertTrue(shows("50.0 L at 200.0¢/L"))
        typeInto(activity, "Servo / Town (optional)", "Cobar")
        tapText(activity, "SAVE FILL")

        // With no rig saved, the entry shows only litres, fuel type and the town typed.
        assertTrue(shows("50.0 L Diesel · Cobar"))
        assertTrue(screenTexts(activity).contains("$100.00 · 200.0c/L"))
        // Saving the fill calls onCalibrateFromFillUp once, with 50.0 litres and the full flag
        // set.
        assertEquals(listOf(50.0 to true), calibrations)
        tapText(activity, "Remove")
        assertTrue(shows("YOUR LOG BOOK IS READY"))
        // Removing the only entry brings back the empty log-book message.
        assertFalse(screenTexts(activity).contains("50.0 L Diesel · Cobar"))
    }
}

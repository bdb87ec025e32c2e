/*
 * The fuel screen's coordinator, shared by the Fuel & Log Book screen and the voice path. It holds
 * the screen's state: stations around the fix or a named town, ranked with manual price overrides
 * and the user's enabled discount rules, EV chargers, live price syncs through
 * FuelPriceSyncClient, driver price reports and the log book. Voice tool calls for finding fuel,
 * logging a fill-up and fuel discounts are answered here and spoken through FuelVoiceFormatter;
 * other tool calls are left to the next adapter.
 */
package studio.calvaro.hitchnav.tools.fuel

import android.location.Location
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import studio.calvaro.hitchnav.core.data.AppDatabaseMetadataStore
import studio.calvaro.hitchnav.core.data.DiscountRuleRepository
import studio.calvaro.hitchnav.core.data.EvChargerRecord
import studio.calvaro.hitchnav.core.data.FreshnessDataset
import studio.calvaro.hitchnav.core.data.FreshnessManager
import studio.calvaro.hitchnav.core.data.FuelPriceFormatter
import studio.calvaro.hitchnav.core.data.FuelPriceOverrideEntity
import studio.calvaro.hitchnav.core.data.FuelPriceSyncClient
import studio.calvaro.hitchnav.core.data.FuelRepository
import studio.calvaro.hitchnav.core.data.FuelType
import studio.calvaro.hitchnav.core.data.LogBookEntryRecord
import studio.calvaro.hitchnav.core.data.RankedFuelStation
import studio.calvaro.hitchnav.core.data.UserDatabase
import studio.calvaro.hitchnav.core.voice.AuTownResolver
import studio.calvaro.hitchnav.core.voice.HitchVoiceIntent

class FuelVoiceCommandCoordinator(
    private val fuelRepository: FuelRepository,
    private val discountRuleRepository: DiscountRuleRepository,
    private val userDatabase: UserDatabase,
    private val fuelPriceSyncClient: FuelPriceSyncClient,
) {
    private val metadataStore = AppDatabaseMetadataStore(fuelRepository.appDatabase)
    private val _state = MutableStateFlow(FuelScreenState())
    val state: StateFlow<FuelScreenState> = _state.asStateFlow()

    /** The screen's own changes: tab, fuel type, town text, EV toggle and dialogs. */
    fun update(change: (FuelScreenState) -> FuelScreenState) = _state.update(change)

    /**
     * Ranks the stations around [town] (when not blank) or the fix, and shows them. An unresolved
     * town or a missing fix leaves an empty list with a message.
     */
    suspend fun loadStations(
        town: String = _state.value.searchTown,
        fuelType: FuelType = _state.value.selectedFuelType,
        lat: Double?,
        lng: Double?,
    ): List<RankedFuelStation> {
        _state.update { it.copy(searchTown = town, selectedFuelType = fuelType, isLoading = true) }
        val centre = searchCentre(town, lat, lng)
        val ranked = centre?.let { rankAround(it.second, it.third, fuelType) }.orEmpty()
        val freshness = FreshnessManager.evaluateFreshness(
            FreshnessDataset.FUEL_PRICES,
            FreshnessManager.loadDatasetTimestamp(metadataStore, FreshnessDataset.FUEL_PRICES),
        )
        _state.update {
            it.copy(
                rankedStations = ranked,
                isLoading = false,
                freshness = freshness,
                statusMessage = when {
                    centre == null -> missingCentreMessage(town)
                    ranked.isEmpty() -> "No ${fuelType.shortLabel} prices within 55 km of ${centre.first}."
                    else -> null
                },
            )
        }
        return ranked
    }

    /** EV chargers around [town] (when not blank) or the fix, nearest first. */
    suspend fun loadEvChargers(town: String = _state.value.searchTown, lat: Double?, lng: Double?): List<EvChargerRecord> {
        _state.update { it.copy(searchTown = town, isLoading = true) }
        val centre = searchCentre(town, lat, lng)
        val chargers = centre?.let { (_, cLat, cLon) ->
            fuelRepository.queryEvChargersInBox(
                cLat - SEARCH_DEGREES, cLat + SEARCH_DEGREES, cLon - SEARCH_DEGREES, cLon + SEARCH_DEGREES,
            ).map { it.copy(distanceKm = distanceKm(cLat, cLon, it.latitude, it.longitude)) }
                .sortedBy { it.distanceKm }
        }.orEmpty()
        _state.update {
            it.copy(
                evChargers = chargers,
                isLoading = false,
                statusMessage = when {
                    centre == null -> missingCentreMessage(town)
                    chargers.isEmpty() -> "No EV chargers within 55 km of ${centre.first}."
                    else -> null
                },
            )
        }
        return chargers
    }

    /**
     * Fetches live prices around the fix for the selected fuel type, then shows the stations
     * again. Without [force] the client skips a fix it synced within its interval.
     */
    suspend fun syncLivePrices(lat: Double?, lng: Double?, force: Boolean): Boolean {
        if (lat == null || lng == null) {
            _state.update { it.copy(statusMessage = "Live prices need a GPS fix.") }
            return false
        }
        _state.update { it.copy(isSyncing = true) }
        val ok = fuelPriceSyncClient.syncAroundCoordinate(
            fuelRepository, metadataStore, lat, lng, _state.value.selectedFuelType, force = force,
        )
        _state.update { it.copy(isSyncing = false) }
        loadStations(lat = lat, lng = lng)
        if (!ok) _state.update { it.copy(statusMessage = "Live prices unavailable: showing saved prices.") }
        return ok
    }

    /** Stores the driver's price for one station and fuel (kept 24 hours) and re-ranks. */
    suspend fun saveManualOverride(
        stationId: String,
        fuelType: FuelType,
        pricePerLitreCents: Double,
        latitude: Double?,
        longitude: Double?,
    ) {
        fuelRepository.saveOverride(
            FuelPriceOverrideEntity(
                FuelPriceOverrideEntity.overrideId(stationId, fuelType), stationId, fuelType.name, pricePerLitreCents,
            ),
        )
        _state.update { it.copy(overrideTarget = null) }
        loadStations(fuelType = fuelType, lat = latitude, lng = longitude)
    }

    suspend fun loadLogBook(): List<LogBookEntryRecord> =
        userDatabase.loadLogBookEntries().also { entries -> _state.update { it.copy(logBookEntries = entries) } }

    /**
     * Saves a fill-up to the log book. A missing total is worked out from litres and the price,
     * and a missing price from the total and litres.
     */
    suspend fun saveLogBookFillUp(
        fuelType: String,
        litres: Double?,
        totalCost: Double?,
        priceCents: Double?,
        odo: Double?,
        station: String?,
        notes: String?,
        primaryVehicleId: String,
        primaryVehicleNickname: String,
    ) {
        val total = totalCost ?: if (litres != null && priceCents != null) litres * priceCents / 100.0 else null
        val price = priceCents ?: if (litres != null && litres > 0.0 && total != null) total / litres * 100.0 else null
        userDatabase.saveLogBookEntry(
            LogBookEntryRecord(
                id = "fill_" + UUID.randomUUID(),
                timestampMs = System.currentTimeMillis(),
                vehicleId = primaryVehicleId,
                vehicleModelName = primaryVehicleNickname,
                stationName = station,
                fuelType = fuelType,
                effectivePriceCents = price,
                totalCostDollars = total,
                volumeLitres = litres,
                odometerKm = odo,
                notes = notes,
            ),
        )
        _state.update { it.copy(logFillUpDialogOpen = false, prefillStationName = null) }
        loadLogBook()
    }

    suspend fun deleteLogBookEntry(id: String) {
        userDatabase.deleteLogBookEntry(id)
        loadLogBook()
    }

    suspend fun handleVoiceCommand(
        call: HitchVoiceIntent.ToolCall,
        defaultRigFuel: FuelType,
        lat: Double?,
        lon: Double?,
        onOpenFuelScreen: () -> Unit,
    ): String? = when (call.name) {
        "find_fuel" -> findFuel(call, defaultRigFuel, lat, lon, onOpenFuelScreen)
        "log_fuel" -> {
            val fuelType = call.fuelType?.let { FuelType.fromName(it) } ?: defaultRigFuel
            val litres = call.litres
            if (litres == null) {
                "How many litres went in?"
            } else {
                val pricePerLitre = (call.arguments["price_per_litre"] as? Number)?.toDouble()
                val totalCost = (call.arguments["total_cost"] as? Number)?.toDouble()
                saveLogBookFillUp(
                    fuelType.shortLabel, litres, totalCost, pricePerLitre?.times(100.0), null, call.town, null, "", "",
                )
                onOpenFuelScreen()
                String.format(Locale.US, "Logged %.0f litres of %s in your log book.", litres, fuelType.displayName)
            }
        }
        "update_fuel_price" -> {
            val fuelType = call.fuelType?.let { FuelType.fromName(it) } ?: defaultRigFuel
            val cents = call.centsPerLitre
            // The report goes to the nearest station around the named town or the fix.
            val nearest = searchCentre(call.town.orEmpty(), lat, lon)
                ?.let { (_, cLat, cLon) -> rankAround(cLat, cLon, fuelType) }
                ?.minByOrNull { it.distanceKm ?: Double.MAX_VALUE }
            when {
                cents == null -> "What's the price per litre?"
                nearest == null -> "I can't find a servo near you to update."
                else -> {
                    saveManualOverride(nearest.station.id, fuelType, cents, lat, lon)
                    FuelVoiceFormatter.formatUpdatePriceReply(nearest.station.name, fuelType, cents)
                }
            }
        }
        "fuel_discount" -> when {
            call.action?.lowercase() in setOf("remove", "delete") ->
                discountRuleRepository.removeVoiceDiscount(call.provider)
            call.centsPerLitre != null || call.priceCapCents != null ->
                discountRuleRepository.addOrUpdateVoiceDiscount(call.provider, call.centsPerLitre, call.priceCapCents)
            else -> discountRuleRepository.checkRulesSummary()
        }
        else -> null
    }

    private suspend fun findFuel(
        call: HitchVoiceIntent.ToolCall,
        defaultRigFuel: FuelType,
        lat: Double?,
        lon: Double?,
        onOpenFuelScreen: () -> Unit,
    ): String? {
        val fuelType = call.fuelType?.let { FuelType.fromName(it) } ?: defaultRigFuel
        val town = (call.town ?: call.place)?.trim()?.takeIf { it.isNotEmpty() }
        // A named town is searched around its coordinates, otherwise around the fix, and the reply
        // names only a town that resolved.
        val resolved = town?.let { AuTownResolver.cachedOrEmpty.lookupBestCoord(it, lat, lon) }
        val centreLat = resolved?.second?.lat ?: lat ?: return null
        val centreLon = resolved?.second?.lon ?: lon ?: return null
        val ranked = rankAround(centreLat, centreLon, fuelType)
        onOpenFuelScreen()
        return FuelVoiceFormatter.formatFindFuelReply(ranked, fuelType, resolved?.first)
    }

    private suspend fun rankAround(centreLat: Double, centreLon: Double, fuelType: FuelType): List<RankedFuelStation> {
        val stations = fuelRepository.queryStationsInBox(
            centreLat - SEARCH_DEGREES, centreLat + SEARCH_DEGREES, centreLon - SEARCH_DEGREES, centreLon + SEARCH_DEGREES,
        )
        return FuelPriceFormatter.rankStations(
            stations,
            fuelRepository.getActiveOverrides(),
            fuelType,
            discountRuleRepository.getAllRules().filter { it.isEnabled },
            centreLat,
            centreLon,
        )
    }

    /** The town's name and coordinates from the town index, else the fix as "you". */
    private fun searchCentre(town: String, lat: Double?, lng: Double?): Triple<String, Double, Double>? {
        if (town.isNotBlank()) {
            val (name, coord) = AuTownResolver.cachedOrEmpty.lookupBestCoord(town, lat, lng) ?: return null
            return Triple(name, coord.lat, coord.lon)
        }
        return if (lat != null && lng != null) Triple("you", lat, lng) else null
    }

    private fun missingCentreMessage(town: String) =
        if (town.isBlank()) "Waiting for a GPS fix, or search a town." else "No town called \"$town\" found."

    private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val out = FloatArray(1)
        Location.distanceBetween(lat1, lon1, lat2, lon2, out)
        return out[0] / 1000.0
    }

    private companion object {
        /** Half the side of the search box, about 55 km. */
        const val SEARCH_DEGREES = 0.5
    }
}

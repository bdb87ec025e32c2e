/*
 * Holds the map screen's UI state and turns voice tool calls into map focus requests. Simple
 * setters pass the current state through MapLayerStateReducer inside a StateFlow update. The focus
 * paths build a MapFocusRequest with a fresh id from a shared counter, close the packs sheet and
 * apply the focus. handleVoiceCommand picks a layer, category, brand and spoken noun from the tool
 * call. focusLayerSearch then resolves a place, queries the repository, filters camps by fee
 * preferences, caps the results, pushes the focus and returns a spoken reply.
 */
package studio.calvaro.hitchnav.tools.map

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import studio.calvaro.hitchnav.core.data.CampFeePreferences
import studio.calvaro.hitchnav.core.data.FeeStatus
import studio.calvaro.hitchnav.core.data.MapLayerKind
import studio.calvaro.hitchnav.core.data.MapPoiItem
import studio.calvaro.hitchnav.core.data.MapPoiRepository
import studio.calvaro.hitchnav.core.data.OfflineMapDownloadManager
import studio.calvaro.hitchnav.core.data.SupplyCategoryFilter
import studio.calvaro.hitchnav.core.voice.AuTownResolver
import studio.calvaro.hitchnav.core.voice.HitchVoiceIntent

/**
 * All state changes go through MutableStateFlow.update, which retries against the latest value, so
 * calls from different threads cannot overwrite each other's changes.
 */
class MapVoiceCommandCoordinator(
    private val mapPoiRepository: MapPoiRepository,
    private val offlineMapManager: OfflineMapDownloadManager,
    private val campFeePreferencesProvider: () -> CampFeePreferences = { CampFeePreferences() }
) {
    private val _uiState = MutableStateFlow(MapUiState())
    val uiState: StateFlow<MapUiState> = _uiState.asStateFlow()
    // Shared by every focus path, so each request gets a distinct, increasing id starting at 1,
    // even when two requests target the same place.
    private val requestIds = AtomicLong(0)

    fun toggleLayer(kind: MapLayerKind) {
        _uiState.update { MapLayerStateReducer.toggleLayer(it, kind) }
    }

    fun selectPoi(poi: MapPoiItem?) {
        _uiState.update { MapLayerStateReducer.selectPoi(it, poi) }
    }

    fun clearVoiceFocus() {
        _uiState.update { MapLayerStateReducer.clearVoiceFocus(it) }
    }

    fun setPacksSheetOpen(open: Boolean) {
        _uiState.update { MapLayerStateReducer.setPacksSheetOpen(it, open) }
    }

    fun updateVisiblePoiCount(count: Int) {
        // Written directly on the state instead of through the reducer.
        _uiState.update { it.copy(visiblePoiCount = count) }
    }

    fun setFollowGps(follow: Boolean) {
        _uiState.update { MapLayerStateReducer.setFollowGps(it, follow) }
    }

    fun setSatelliteViewEnabled(enabled: Boolean) {
        _uiState.update { MapLayerStateReducer.setSatelliteViewEnabled(it, enabled) }
    }

    fun focusSinglePoi(poi: MapPoiItem) {
        // Zoom 13.5 is closer than the 12.2 used for lists, since only one point is framed.
        val id = requestIds.incrementAndGet()
        val request = MapFocusRequest(
            requestId = id,
            targetLat = poi.latitude,
            targetLon = poi.longitude,
            zoom = 13.5,
            bannerTitle = poi.title,
            layer = poi.layer,
            highlightedIds = setOf(poi.id),
            matchedItems = listOf(poi)
        )
        // The packs sheet is closed before the reducer applies the focus, so the reducer sees it
        // closed.
        _uiState.update { MapLayerStateReducer.applyVoiceFocus(it.copy(packsSheetOpen = false), request) }
    }

    fun focusCandidates(items: List<MapPoiItem>, bannerTitle: String, layer: MapLayerKind) {
        // An empty list returns early without using an id or changing state.
        val first = items.firstOrNull() ?: return
        val id = requestIds.incrementAndGet()
        // Centres on the first item only; the label is the caller's banner title, not a result
        // count.
        val request = MapFocusRequest(
            requestId = id,
            targetLat = first.latitude,
            targetLon = first.longitude,
            zoom = 12.2,
            bannerTitle = bannerTitle,
            layer = layer,
            highlightedIds = items.map { it.id }.toSet(),
            matchedItems = items
        )
        _uiState.update { MapLayerStateReducer.applyVoiceFocus(it.copy(packsSheetOpen = false), request) }
    }

    // Returns the spoken reply, or null when the tool name is not one of the five handled here, so
    // the caller can tell that the command was not handled.
    suspend fun handleVoiceCommand(
        call: HitchVoiceIntent.ToolCall,
        userLat: Double?,
        userLon: Double?,
        onOpenMapScreen: () -> Unit
    ): String? {
        // Treats blank values and the literal text "null" in any case as absent, so " NULL " gives
        // null.
        fun argStr(key: String): String? =
            call.arguments[key]?.toString()?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }

        return when (call.name) {
            "find_ev_charger" -> focusLayerSearch(
                layer = MapLayerKind.EV_CHARGERS,
                targetNoun = "EV chargers",
                call = call,
                category = null,
                brand = null,
                query = call.query,
                currentLat = userLat,
                currentLon = userLon,
                openMapScreen = onOpenMapScreen
            )
            "update_map_data" -> {
                // The map opens and the packs sheet is shown before the freshness check runs; the
                // check's result is returned as the reply.
                onOpenMapScreen()
                _uiState.update { MapLayerStateReducer.setPacksSheetOpen(it, true) }
                offlineMapManager.checkFreshnessSummary(userLat, userLon)
            }
            "find_camp" -> {
                // Dump is wanted if any amenity is "dump_point", campType is "dump_point", or the
                // query mentions "dump"; water is detected the same way below.
                val wantsDump = call.amenities?.any { it.equals("dump_point", ignoreCase = true) } == true ||
                    call.campType.equals("dump_point", ignoreCase = true) ||
                    call.query?.contains("dump", ignoreCase = true) == true
                val wantsWater = call.amenities?.any { it.equals("water", ignoreCase = true) } == true ||
                    call.campType.equals("water_point", ignoreCase = true) ||
                    call.query?.contains("water", ignoreCase = true) == true
                val merged = wantsDump || wantsWater
                // If both dump and water are wanted, the caller's own category passes through
                // unchanged. For example, the query "water and dump" selects the DUMP_WATER layer
                // with call.category and the noun "water & dump points".
                val categoryHint = when {
                    wantsDump && wantsWater -> call.category
                    wantsDump -> "dump_point"
                    wantsWater -> "water"
                    else -> call.category
                }
                val noun = when {
                    wantsDump && !wantsWater -> "dump points"
                    wantsWater && !wantsDump -> "water points"
                    merged -> "water & dump points"
                    else -> "camps & stops"
                }
                focusLayerSearch(
                    layer = if (merged) MapLayerKind.DUMP_WATER else MapLayerKind.CAMPS,
                    targetNoun = noun,
                    call = call,
                    category = categoryHint,
                    brand = null,
                    query = call.query,
                    currentLat = userLat,
                    currentLon = userLon,
                    openMapScreen = onOpenMapScreen
                )
            }
            "find_fuel" -> focusLayerSearch(
                layer = MapLayerKind.FUEL,
                targetNoun = "fuel stations",
                call = call,
                category = null,
                brand = call.brand ?: argStr("brand"),
                query = call.query,
                currentLat = userLat,
                currentLon = userLon,
                openMapScreen = onOpenMapScreen
            )
            "find_supplies" -> {
                // The first non-null value wins, in this order: the typed supplyCategory field,
                // the category field, then the raw "supply_category" and "category" arguments.
                val requestedCategory = call.supplyCategory
                    ?: call.category
                    ?: argStr("supply_category")
                    ?: argStr("category")
                val normalizedCategory = SupplyCategoryFilter.normalizeCategory(requestedCategory)
                // A portal layer is enabled only when the normalized category maps to one;
                // otherwise the search still runs on SUPPLIES.
                val enableLayer = SupplyCategoryFilter.portalLayerFor(normalizedCategory)
                if (enableLayer != null) {
                    PortalExplorePoiStore.enableLayer(enableLayer)
                }
                // Keys are normalized category names; any unmatched or null category is spoken as
                // "supplies".
                val noun = when (normalizedCategory) {
                    "VISITOR_INFO" -> "visitor centres"
                    "LOOKOUT_SILO" -> "lookouts & silo art"
                    "PANEL_BEATER" -> "panel beaters"
                    "MECHANIC_REPAIR" -> "mechanics"
                    "TYRE_SHOP" -> "tyre shops"
                    "AUTO_PARTS" -> "auto parts stores"
                    "HARDWARE_AUTO" -> "hardware stores"
                    "BAKERY" -> "bakeries"
                    "BOTTLE_SHOP" -> "bottle shops"
                    "BANK" -> "banks"
                    "DENTIST" -> "dentists"
                    "ATM" -> "ATMs"
                    "OPTOMETRIST" -> "optometrists"
                    "CONVENIENCE" -> "convenience stores"
                    "DESSERT_SWEETS" -> "ice cream & dessert stops"
                    "PUB_TAVERN" -> "country pubs"
                    "PUB_STAY" -> "pub & showground stays"
                    "VET" -> "vets"
                    "LAUNDRY" -> "laundromats"
                    "SUPERMARKET" -> "supermarkets"
                    "HARDWARE" -> "hardware stores"
                    "BUILDING_TIMBER" -> "building & timber supplies"
                    "BUTCHER" -> "butchers"
                    "CAFE_DINING" -> "cafes & food stops"
                    "GROCERY_FOOD" -> "grocery stops"
                    "FRUIT_VEG" -> "fruit & veg shops"
                    "BANK_ATM" -> "banks & ATMs"
                    "ELECTRICAL_SUPPLIES" -> "electrical supply stores"
                    "MUSEUM_HERITAGE" -> "museums & historic sites"
                    "POLICE" -> "police stations"
                    "MEDICAL_CLINIC" -> "medical clinics"
                    "SEAFOOD" -> "seafood shops"
                    "WINERY_FARM_GATE" -> "wineries & farm gates"
                    "WINERY_BREWERY" -> "wineries & farm gates"
                    "PATHOLOGY_IMAGING" -> "pathology & imaging clinics"
                    "PHARMACY" -> "chemists & pharmacies"
                    "SPECIALTY_FOOD" -> "butchers & fresh food"
                    "DELI_SPECIALTY" -> "delis & specialty food"
                    "POST_OFFICE" -> "post offices"
                    "DRY_CLEANER" -> "dry cleaners"
                    else -> "supplies"
                }
                focusLayerSearch(
                    layer = MapLayerKind.SUPPLIES,
                    targetNoun = noun,
                    call = call,
                    category = normalizedCategory,
                    brand = call.brand ?: argStr("brand"),
                    query = call.query,
                    currentLat = userLat,
                    currentLon = userLon,
                    openMapScreen = onOpenMapScreen
                )
            }
            else -> null
        }
    }

    // Runs the search for one layer, updates the map focus and builds the spoken sentence. It
    // always returns a reply, even when nothing is found.
    private suspend fun focusLayerSearch(
        layer: MapLayerKind,
        targetNoun: String,
        call: HitchVoiceIntent.ToolCall,
        category: String?,
        brand: String?,
        query: String?,
        currentLat: Double?,
        currentLon: Double?,
        openMapScreen: () -> Unit
    ): String {
        fun argStr(key: String): String? =
            call.arguments[key]?.toString()?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }

        // Takes the first non-blank value among the typed town, place and destination fields, then
        // the raw arguments under the same keys.
        val rawTown = call.town?.trim()?.takeIf { it.isNotEmpty() }
            ?: call.place?.trim()?.takeIf { it.isNotEmpty() }
            ?: call.destination?.trim()?.takeIf { it.isNotEmpty() }
            ?: argStr("town")
            ?: argStr("place")
            ?: argStr("destination")

        val resolver = AuTownResolver.cachedOrEmpty
        // The lookup also gets the current position. Its pair supplies the matched town name first
        // and its coordinates second; without a match, the raw text is used as the town.
        val resolvedTown = rawTown?.let { resolver.lookupBestCoord(it, currentLat, currentLon) }
        val town = resolvedTown?.first ?: rawTown
        // Explicit coordinates from the tool call win over the resolved town's coordinates.
        val townLat = (call.arguments["lat"] as? Number)?.toDouble()?.takeIf { it.isFinite() && it != 0.0 } ?: resolvedTown?.second?.lat
        val townLon = (call.arguments["lon"] as? Number)?.toDouble()?.takeIf { it.isFinite() && it != 0.0 } ?: resolvedTown?.second?.lon

        // Results are ranked around the named place when it has coordinates, else around the user;
        // both can be null.
        val rankLat = townLat ?: currentLat
        val rankLon = townLon ?: currentLon

        // Up to 40 candidates are requested before the fee filter; the list is cut to 25 only
        // afterwards.
        var poiResults = mapPoiRepository.searchForVoice(layer, town, category, brand, query, rankLat, rankLon, 40)
        if (layer == MapLayerKind.CAMPS) {
            // Joins all camp hints into one lowercase string, so campType "Free" with amenity
            // "water" gives "free water".
            val campQuery = listOfNotNull(call.campType, call.category, call.query)
                .plus(call.amenities.orEmpty())
                .joinToString(" ")
                .lowercase()
            // Saved fee preferences only apply when the request names no fee type itself.
            val hintsFree = campQuery.contains("free") ||
                campQuery.contains("paid") ||
                campQuery.contains("caravan park") ||
                campQuery.contains("donation") ||
                campQuery.contains("showground")
            if (!hintsFree) {
                val prefs = campFeePreferencesProvider()
                // A place's raw fee status is parsed before the saved preferences test it.
                poiResults = poiResults.filter { prefs.matches(FeeStatus.fromRaw(it.feeStatus)) }
            }
        }
        // Result order from the repository is kept; the first entry is the one later reported as
        // closest.
        poiResults = poiResults.take(25)
        val first = poiResults.firstOrNull()

        // Falls back to a fixed map centre when neither results, a town nor a GPS fix are available.
        val lat = first?.latitude ?: townLat ?: currentLat ?: -26.65
        val lon = first?.longitude ?: townLon ?: currentLon ?: 150.18
        // Zoom is 12.2 when there are results or the place has coordinates. It is a wider 7.5 when
        // only GPS or the fixed centre is available.
        val zoom = when {
            poiResults.isNotEmpty() -> 12.2
            townLat != null -> 12.2
            else -> 7.5
        }
        // Prefers the requested town name and falls back to the first result's town, so a search
        // with no town can still say "near" somewhere.
        val areaLabel = town?.takeIf { it.isNotBlank() } ?: first?.town?.takeIf { it.isNotBlank() }
        val focusLabel = when {
            // For example, three results with area "Roma" give "3 <shortLabel> near Roma"; no
            // results and no area give "<label> nearby".
            poiResults.isEmpty() -> "${layer.label} ${areaLabel?.let { "near $it" } ?: "nearby"}"
            else -> "${poiResults.size} ${layer.shortLabel} ${areaLabel?.let { "near $it" } ?: "nearby"}"
        }
        val request = MapFocusRequest(
            requestId = requestIds.incrementAndGet(),
            targetLat = lat,
            targetLon = lon,
            zoom = zoom,
            bannerTitle = focusLabel,
            layer = layer,
            highlightedIds = poiResults.map { it.id }.toSet(),
            matchedItems = poiResults
        )
        // The map screen opens before the focus is applied, and the focus is applied even when
        // nothing was found.
        openMapScreen()
        _uiState.update { MapLayerStateReducer.applyVoiceFocus(it.copy(packsSheetOpen = false), request) }
        if (poiResults.isEmpty()) {
            // The map still moves to the fallback position; only the reply differs.
            return "No offline $targetNoun found ${areaLabel?.let { "near $it" } ?: "nearby"}. Showing the map."
        }
        val closest = poiResults.first()
        val closestLabel = closest.town?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""
        // The fee note depends only on the closest result, and only on the camps layer when its
        // status parses to UNKNOWN.
        val feeNote = if (layer == MapLayerKind.CAMPS &&
            FeeStatus.fromRaw(closest.feeStatus) == FeeStatus.UNKNOWN
        ) {
            ", fee unverified"
        } else {
            ""
        }
        // For example: "Showing 3 fuel stations near Roma on the map. Closest is <title> (Roma)."
        return "Showing ${poiResults.size} $targetNoun ${areaLabel?.let { "near $it" } ?: "nearby"} on the map. Closest is ${closest.title}$closestLabel$feeNote."
    }
}

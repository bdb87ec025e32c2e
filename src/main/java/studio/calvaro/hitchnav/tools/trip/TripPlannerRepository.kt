/*
 * Holds the trip planner's in-memory state: a title, an ordered list of stops, a banner message,
 * saved trips and marked spots, all in one StateFlow. Stop edits change the flow right away
 * through update, while save, delete and refresh run database calls on a background scope and then
 * reload the saved lists. Stops are stored as a JSON string, and the companion encoder and decoder
 * must agree on its keys.
 */
package studio.calvaro.hitchnav.tools.trip

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import studio.calvaro.hitchnav.core.data.UserDatabase

class TripPlannerRepository(
    private val userDatabase: UserDatabase
) {
    /**
     * SupervisorJob keeps the scope alive when one launched block fails, so later saves and
     * refreshes still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _state = MutableStateFlow(TripPlannerState())
    val state: StateFlow<TripPlannerState> = _state.asStateFlow()

    init {
        // The load is asynchronous, so savedTrips and markedSpots stay empty until the first
        // refresh finishes.
        refreshSavedTripsAndMarkedSpots()
    }

    fun setTripTitle(title: String) {
        _state.update { it.copy(tripTitle = title) }
    }

    fun addStop(
        name: String,
        subtitle: String = "",
        latitude: Double,
        longitude: Double,
        stopType: String = "Stop"
    ): String {
        // The name is trimmed and falls back to "Waypoint" when blank, but the subtitle is stored
        // as given.
        val stop = PlannedTripStop(
            name = name.trim().ifBlank { "Waypoint" },
            subtitle = subtitle,
            latitude = latitude,
            longitude = longitude,
            stopType = stopType
        )
        val message = "Added \"${stop.name}\" to Trip Planner."
        _state.update { current ->
            current.copy(
                stops = current.stops + stop,
                lastBanner = message
            )
        }
        return message
    }

    fun removeStop(id: String) {
        _state.update { current ->
            current.copy(stops = current.stops.filterNot { it.id == id })
        }
    }

    fun moveStopUp(index: Int) {
        // The lower bound is checked here, before update, because index 0 has no stop above it.
        if (index <= 0) return
        _state.update { current ->
            current.copy(stops = TripPlannerCalculator.reorderStop(current.stops, index, index - 1))
        }
    }

    fun moveStopDown(index: Int) {
        // The bound is checked inside update, against the same stops list being replaced, so the
        // last stop or any higher index leaves the state unchanged.
        _state.update { current ->
            if (index >= current.stops.lastIndex) current
            else current.copy(stops = TripPlannerCalculator.reorderStop(current.stops, index, index + 1))
        }
    }

    fun clearCurrentTrip() {
        // The title is kept, so a new trip reuses it unless it is reset.
        _state.update { it.copy(stops = emptyList(), lastBanner = null) }
    }

    fun clearBanner() {
        _state.update { it.copy(lastBanner = null) }
    }

    fun saveCurrentTrip() {
        // The snapshot is taken before launch, so the banner's stop count reflects the list at
        // call time, not later edits.
        val current = _state.value
        if (current.stops.isEmpty()) return
        // Every call makes a fresh id, so saving a loaded trip again stores it under a new id.
        val id = "trip-${UUID.randomUUID()}"
        val title = current.tripTitle.trim().ifBlank { "Outback Trip" }
        val stopsJson = serializeStops(current.stops)
        scope.launch {
            val saved = runCatching { userDatabase.savePlannedTrip(id, title, stopsJson) }.isSuccess
            // Refresh runs after the save call returns, so the reloaded list can include the new
            // record.
            refreshSavedTripsAndMarkedSpots()
            _state.update {
                it.copy(
                    lastBanner = if (saved) "Saved \"$title\" (${current.stops.size} stops)."
                    else "Could not save \"$title\"."
                )
            }
        }
    }

    fun loadSavedTrip(saved: SavedTripSummary) {
        _state.update {
            it.copy(
                tripTitle = saved.title,
                stops = saved.stops,
                lastBanner = "Loaded \"${saved.title}\"."
            )
        }
    }

    fun deleteSavedTrip(id: String) {
        scope.launch {
            runCatching { userDatabase.deletePlannedTrip(id) }
            refreshSavedTripsAndMarkedSpots()
        }
    }

    fun refreshSavedTripsAndMarkedSpots() {
        scope.launch {
            // Database failures fall back to empty lists
            val saved = runCatching { userDatabase.loadPlannedTrips() }
                .getOrDefault(emptyList())
                .map { record ->
                    SavedTripSummary(
                        id = record.id,
                        title = record.title,
                        stops = deserializeStops(record.stopsJson),
                        updatedAtMs = record.updatedAtMs
                    )
                }
            val spots = runCatching { userDatabase.loadMarkedSpots() }.getOrDefault(emptyList())
            _state.update { current ->
                current.copy(savedTrips = saved, markedSpots = spots)
            }
        }
    }

    companion object {
        /**
         * The keys "latitude", "longitude" and "type" must match the ones deserializeStops reads;
         * the coordinates use the names that SavedTripsScreen reads from saved_trips.
         */
        internal fun serializeStops(stops: List<PlannedTripStop>): String {
            val array = JSONArray()
            stops.forEach { stop ->
                array.put(
                    JSONObject()
                        .put("id", stop.id)
                        .put("name", stop.name)
                        .put("subtitle", stop.subtitle)
                        .put("latitude", stop.latitude)
                        .put("longitude", stop.longitude)
                        .put("type", stop.stopType)
                )
            }
            return array.toString()
        }

        internal fun deserializeStops(json: String): List<PlannedTripStop> {
            // If the whole string fails to parse, the result is an empty list. Entries that are
            // not objects are skipped, and missing fields get defaults. For example,
            // [{"name":"A"},5] yields one stop named A at 0.0, 0.0 with type "Stop" and a random
            // id.
            return runCatching {
                val array = JSONArray(json)
                (0 until array.length()).mapNotNull { index ->
                    val obj = array.optJSONObject(index) ?: return@mapNotNull null
                    PlannedTripStop(
                        id = obj.optString("id", UUID.randomUUID().toString()),
                        name = obj.optString("name", "Stop"),
                        subtitle = obj.optString("subtitle", ""),
                        latitude = obj.optDouble("latitude", 0.0),
                        longitude = obj.optDouble("longitude", 0.0),
                        stopType = obj.optString("type", "Stop")
                    )
                }
            }.getOrDefault(emptyList())
        }
    }
}

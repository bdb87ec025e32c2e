/*
 * Turns voice tool calls into spoken replies and into map commands for the map screen. Commands go
 * out through a single StateFlow. The map side reads the current command and then calls
 * consumeMapCommand with that command's id. handle picks a private handler by tool name. Depending
 * on the call, a handler emits commands, saves favourites through UserDatabase on the IO
 * dispatcher, or steps the HitchDialogueSession result list. Calls it does not recognise go to the
 * optional MapVoiceCommandCoordinator.
 */
package studio.calvaro.hitchnav.core.dialogue.adapters

import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import studio.calvaro.hitchnav.core.data.MapLayerKind
import studio.calvaro.hitchnav.core.data.MapPoiItem
import studio.calvaro.hitchnav.core.data.SavedFavoriteRecord
import studio.calvaro.hitchnav.core.data.UserDatabase
import studio.calvaro.hitchnav.core.dialogue.DialogueTurnOutcome
import studio.calvaro.hitchnav.core.dialogue.HitchDialogueSession
import studio.calvaro.hitchnav.core.dialogue.MapVoiceCommand
import studio.calvaro.hitchnav.core.voice.AuTownResolver
import studio.calvaro.hitchnav.core.voice.HitchVoiceIntent
import studio.calvaro.hitchnav.tools.map.MapVoiceCommandCoordinator

/**
 * Routes voice [HitchVoiceIntent.ToolCall] payloads to map / dialogue surfaces.
 */
class MapVoiceAdapter(
    private val mapCoordinator: MapVoiceCommandCoordinator? = null,
    private val userDatabase: UserDatabase? = null,
    private val townResolverProvider: () -> AuTownResolver = { AuTownResolver.cachedOrEmpty },
    val dialogueSession: HitchDialogueSession = HitchDialogueSession(),
) {
    // Starts at 0, so the first id handed out is 1.
    private val commandIds = AtomicLong(0)
    // Holds only the latest command, so emitting again replaces one that has not been consumed
    // yet.
    private val _mapVoiceCommands = MutableStateFlow<MapVoiceCommand?>(null)
    val mapVoiceCommands: StateFlow<MapVoiceCommand?> = _mapVoiceCommands.asStateFlow()

    // AtomicLong keeps ids unique and increasing even when callers run on different threads.
    fun nextCommandId(): Long = commandIds.incrementAndGet()

    fun emitMapCommand(command: MapVoiceCommand) {
        _mapVoiceCommands.value = command
    }

    // Clears only when the ids match. If command 5 was read and command 6 was emitted before
    // consumeMapCommand(5), command 6 stays in place.
    fun consumeMapCommand(commandId: Long) {
        val current = _mapVoiceCommands.value
        if (current?.commandId == commandId) {
            _mapVoiceCommands.compareAndSet(current, null)
        }
    }

    // Wraps the candidates in a FocusCandidates command with a fresh id.
    fun focusCandidatesOnMap(
        items: List<MapPoiItem>,
        bannerTitle: String,
        layer: MapLayerKind,
    ) {
        emitMapCommand(
            MapVoiceCommand.FocusCandidates(
                commandId = nextCommandId(),
                items = items,
                bannerTitle = bannerTitle,
                layer = layer,
            ),
        )
    }

    // Returns the reply to speak, or null when no handler produced one, including when no
    // coordinator was supplied for an unmatched tool name.
    suspend fun handle(
        call: HitchVoiceIntent.ToolCall,
        fix: studio.calvaro.hitchnav.core.location.GpsFrame?,
        onOpenMapScreen: () -> Unit,
        onSetThemeDusk: ((Boolean) -> Unit)? = null,
    ): String? = when (call.name) {
        "cockpit_control" -> handleCockpitControl(call, onSetThemeDusk)
        "save_favorite" -> handleSaveFavorite(call, fix)
        "browse_results" -> handleBrowseResults(call)
        "update_hazard",
        "update_amenities",
        "edit_poi",
        "add_poi",
        -> handleParkedQuickTag(call, fix, onOpenMapScreen)
        else -> mapCoordinator?.handleVoiceCommand(call, fix?.latitude, fix?.longitude, onOpenMapScreen)
    }

    private fun handleCockpitControl(
        call: HitchVoiceIntent.ToolCall,
        onSetThemeDusk: ((Boolean) -> Unit)?,
    ): String? {
        // A call with no action at all returns null instead of a reply.
        val action = call.action ?: call.arguments["action"]?.toString() ?: return null
        // Trimming and lowercasing means " Zoom_In " matches "zoom_in".
        return when (action.trim().lowercase()) {
            "center_map", "centre_map", "recenter", "follow_gps" -> {
                emitMapCommand(MapVoiceCommand.RecenterGps(nextCommandId()))
                "Recentering map on your position."
            }
            "hud", "toggle_hud" -> {
                emitMapCommand(MapVoiceCommand.ToggleHud(nextCommandId(), null))
                "Toggling Open Road view."
            }
            "hud_on" -> {
                emitMapCommand(MapVoiceCommand.ToggleHud(nextCommandId(), true))
                "Open Road view on."
            }
            "hud_off" -> {
                emitMapCommand(MapVoiceCommand.ToggleHud(nextCommandId(), false))
                "Open Road view off."
            }
            "zoom_in", "in" -> {
                emitMapCommand(MapVoiceCommand.ZoomIn(nextCommandId()))
                "Zooming in."
            }
            "zoom_out", "out" -> {
                emitMapCommand(MapVoiceCommand.ZoomOut(nextCommandId()))
                "Zooming out."
            }
            "satellite_on", "satellite" -> {
                emitMapCommand(MapVoiceCommand.SetSatellite(nextCommandId(), true))
                "Satellite view on."
            }
            "satellite_off", "standard_map", "map_view" -> {
                emitMapCommand(MapVoiceCommand.SetSatellite(nextCommandId(), false))
                "Standard map view on."
            }
            "dusk", "night_mode", "dark_mode" -> {
                // The callback runs before the map command is emitted, so both receive the same
                // dusk value.
                onSetThemeDusk?.invoke(true)
                emitMapCommand(MapVoiceCommand.SetThemeDusk(nextCommandId(), true))
                "Switched to Dusk night mode."
            }
            "sunlit", "day_mode", "light_mode" -> {
                onSetThemeDusk?.invoke(false)
                emitMapCommand(MapVoiceCommand.SetThemeDusk(nextCommandId(), false))
                "Switched to Sunlit day mode."
            }
            else -> null
        }
    }

    private suspend fun handleSaveFavorite(
        call: HitchVoiceIntent.ToolCall,
        fix: studio.calvaro.hitchnav.core.location.GpsFrame?,
    ): String {
        // Without a database the handler returns a spoken refusal and saves nothing.
        val db = userDatabase ?: return "Favourites storage is unavailable right now."
        // The name comes from place, then label, then the "name" argument (a literal "null" string
        // is rejected), and finally "Saved Spot".
        val name = call.place?.trim().orEmpty().ifBlank {
            call.label?.trim().orEmpty().ifBlank {
                call.arguments["name"]?.toString()?.trim()
                    ?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
                    ?: "Saved Spot"
            }
        }
        // An explicit coordinate counts only if it is a finite, non-zero number. A lat of 0.0
        // falls through to the resolver.
        val explicitLat = (call.arguments["lat"] as? Number)?.toDouble()?.takeIf { it.isFinite() && it != 0.0 }
        val explicitLon = (call.arguments["lon"] as? Number)?.toDouble()?.takeIf { it.isFinite() && it != 0.0 }
        // The town resolver is asked only when either explicit coordinate is missing, with the
        // current GPS position passed as a hint.
        val resolved = if (explicitLat == null || explicitLon == null) {
            townResolverProvider().lookupBestCoord(name, fix?.latitude, fix?.longitude)
        } else {
            null
        }
        // Priority is explicit, then resolved, then current GPS position. If none exists, the
        // handler returns the waiting message without saving.
        val lat = explicitLat ?: resolved?.second?.lat ?: fix?.latitude
            ?: return "Waiting for a GPS fix before saving $name to your favourites."
        val lon = explicitLon ?: resolved?.second?.lon ?: fix?.longitude
            ?: return "Waiting for a GPS fix before saving $name to your favourites."
        val category = call.category
            ?: call.arguments["category"]?.toString()
            ?: "CAMP"
        // The id is "fav-" plus a random UUID. The category defaults to CAMP and is uppercased, so
        // " camp" becomes "CAMP". poiId is empty when no poi_id argument was given.
        val record = SavedFavoriteRecord(
            id = "fav-${UUID.randomUUID()}",
            poiId = call.arguments["poi_id"]?.toString()?.trim().orEmpty(),
            name = name,
            category = category.trim().uppercase(),
            lat = lat,
            lon = lon,
            notes = call.note?.trim().orEmpty(),
        )
        // The database write runs on the IO dispatcher so the caller's thread is not blocked.
        withContext(Dispatchers.IO) { db.saveFavorite(record) }
        return "Saved $name to your favourites."
    }

    private fun handleBrowseResults(call: HitchVoiceIntent.ToolCall): String {
        // With no action given, the list steps to the next result.
        val action = call.action ?: call.arguments["action"]?.toString() ?: "next"
        // Follow-ups only make sense after a search has opened a list in the session.
        if (!dialogueSession.isActive) {
            return "No active list right now. Ask me to find camps, fuel, or supplies first."
        }
        return when (val outcome = dialogueSession.handleFollowUp(action.trim())) {
            is DialogueTurnOutcome.Speak -> outcome.prompt
            is DialogueTurnOutcome.SelectNavigate -> outcome.spokenConfirm
            is DialogueTurnOutcome.AddAsStop -> outcome.spokenConfirm
            is DialogueTurnOutcome.SlotCorrection -> outcome.spokenAck
            is DialogueTurnOutcome.Cancelled -> outcome.spokenAck
            // NotHandled gets a hint that lists the follow-up words the user can say.
            DialogueTurnOutcome.NotHandled -> "Say yes, next, list, details, or cancel."
        }
    }

    private suspend fun handleParkedQuickTag(
        call: HitchVoiceIntent.ToolCall,
        fix: studio.calvaro.hitchnav.core.location.GpsFrame?,
        onOpenMapScreen: () -> Unit,
    ): String {
        // A missing GPS frame counts as speed 0, which routes to the parked path.
        val speedKmh = fix?.speedKmh ?: 0.0
        // Below 10 km/h counts as parked, and so does a non-finite speed. At 8.5 the tag is
        // handled; at 12 the user is asked to pull over.
        if (!speedKmh.isFinite() || speedKmh < 10.0) {
            val target = call.place ?: call.hazardType ?: call.amenity ?: call.poiType ?: "Spot Note"
            // Non-blank parts are joined with an em dash. Status "closed" plus amenity "water"
            // with available=false gives "closed — no water".
            val noteParts = listOfNotNull(
                call.status?.takeIf { it.isNotBlank() },
                call.note?.takeIf { it.isNotBlank() },
                call.amenity?.takeIf { it.isNotBlank() }?.let { amenity ->
                    if (call.available == false) "no $amenity" else amenity
                },
            ).joinToString(" — ")
            val db = userDatabase
            // Saving needs both a database and a GPS frame. Otherwise the map screen is opened for
            // a manual edit.
            if (db != null && fix != null) {
                withContext(Dispatchers.IO) {
                    // The id is prefixed "tag-". update_hazard is stored as HAZARD_NOTE, and every
                    // other quick-tag tool as POI_NOTE.
                    db.saveFavorite(
                        SavedFavoriteRecord(
                            id = "tag-${UUID.randomUUID()}",
                            name = target,
                            category = if (call.name == "update_hazard") "HAZARD_NOTE" else "POI_NOTE",
                            lat = fix.latitude,
                            lon = fix.longitude,
                            notes = noteParts,
                        ),
                    )
                }
                return "Saved your note for $target while parked."
            }
            // Opening the map is the fallback when the note cannot be saved directly.
            onOpenMapScreen()
            return "Opening the map so you can update $target while parked."
        }
        return "Pull over and park before updating map places, amenities, or road hazards."
    }
}

/*
 * Turns voice tool calls into navigation, trip planning, trip recording, spot marking and
 * co-driver detour actions, and returns a spoken reply string for each. A single `when` on the
 * tool name picks the branch. Each branch first checks that the optional collaborator it needs was
 * supplied, and if not it answers with an "unavailable" sentence, so an adapter with only some
 * parts wired still replies. The GPS fix and rig profile arrive with each call and are never
 * stored. The two callbacks let the caller open the navigator or tracer screens.
 */
package studio.calvaro.hitchnav.core.dialogue.adapters

import studio.calvaro.hitchnav.core.codriver.CoDriverContextEngine
import studio.calvaro.hitchnav.core.data.HospitalRepository
import studio.calvaro.hitchnav.core.data.MapPoiRepository
import studio.calvaro.hitchnav.core.data.RigProfile
import studio.calvaro.hitchnav.core.location.FreeDriveTripRepository
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.core.voice.AuTownResolver
import studio.calvaro.hitchnav.core.voice.HitchVoiceIntent
import studio.calvaro.hitchnav.core.voice.reasoning.MapPoiReasoningPlaceSource
import studio.calvaro.hitchnav.tools.nav.NavigationCoordinator
import studio.calvaro.hitchnav.tools.tracer.MarkedSpotCategory
import studio.calvaro.hitchnav.tools.tracer.TracerRepository
import studio.calvaro.hitchnav.tools.trip.TripPlannerRepository

/**
 * Voice tool-call adapter for navigation and planning actions.
 *
 * [handle] returns `null` for tool names it does not handle so the dispatcher
 * can fall through.
 */
class NavVoiceAdapter(
    private val navigationCoordinator: NavigationCoordinator? = null,
    private val tripPlannerRepository: TripPlannerRepository? = null,
    private val tracerRepository: TracerRepository? = null,
    private val mapPoiRepository: MapPoiRepository? = null,
    private val hospitalRepository: HospitalRepository? = null,
    private val freeDriveTripRepository: FreeDriveTripRepository? = null,
    private val coDriverEngine: CoDriverContextEngine? = null,
    private val townResolverProvider: () -> AuTownResolver = { AuTownResolver.cachedOrEmpty },
) {
    suspend fun handle(
        call: HitchVoiceIntent.ToolCall,
        fix: GpsFrame?,
        rigProfile: RigProfile?,
        onOpenNavigator: () -> Unit,
        onOpenTracer: () -> Unit,
    ): String? = when (call.name) {
        "navigate_to" -> {
            // These three checks run in order, so if both navigation and place lookup are missing,
            // the navigation message is the one spoken.
            val coordinator = navigationCoordinator
                ?: return "Navigation is unavailable right now."
            val poiRepository = mapPoiRepository
                ?: return "Offline place lookup is unavailable right now."
            val hospital = hospitalRepository
                ?: return "Offline hospital lookup is unavailable right now."

            // The lambda captures this call's rig profile, so the route is started for the current
            // rig. The town resolver is fetched fresh from the provider on every call instead of
            // being held.
            resolveAndExecuteVoiceNavigateTo(
                call = call,
                fix = fix,
                townResolver = townResolverProvider(),
                placeSource = MapPoiReasoningPlaceSource(
                    repository = poiRepository,
                    hospitalRepository = hospital,
                ),
                startGuidance = { lat, lon, destination ->
                    coordinator.startNavigationTo(lat, lon, destination, rigProfile)
                },
                onOpenMap = onOpenNavigator,
            )
        }
        "add_stop" -> {
            // `place` is preferred over `destination`, and whitespace-only values count as absent.
            // For example, place "  " with destination "Bourke" uses "Bourke".
            val place = call.place?.trim()?.takeUnless { it.isEmpty() }
                ?: call.destination?.trim()?.takeUnless { it.isEmpty() }
                ?: return "Which town would you like to add to your trip?"

            // A null coordinate means the town is not in the offline resolver, so no stop is
            // added.
            val coord = townResolverProvider().lookupCoord(place)
                ?: return "I couldn't find $place in the offline town gazetteer."

            // Only the first letter is capitalised, so "bourke" becomes "Bourke". The text
            // `addStop` returns becomes the reply. A missing repository, or a null result, falls
            // through to the unavailable message.
            tripPlannerRepository?.addStop(
                name = place.replaceFirstChar { it.uppercase() },
                subtitle = "Voice Stop",
                latitude = coord.lat,
                longitude = coord.lon,
                stopType = "Town",
            ) ?: "Trip Planner is unavailable right now."
        }
        "trip_control" -> handleTripControl(call)
        "mark_spot" -> {
            // Nothing is recorded without a fix, because the spot's position and accuracy come
            // entirely from it.
            val currentFix = fix
                ?: return "Waiting for a GPS fix before marking this spot."
            val label = call.label?.trim().orEmpty()
            // Labels are matched as case-insensitive substrings in this order, and the first match
            // wins. For example, "Campervan" gives CAMP, and an empty label gives CUSTOM.
            val category = when {
                label.contains("camp", ignoreCase = true) -> MarkedSpotCategory.CAMP
                label.contains("rig", ignoreCase = true) ||
                    label.contains("car", ignoreCase = true) -> MarkedSpotCategory.RIG
                label.contains("water", ignoreCase = true) -> MarkedSpotCategory.WATER
                else -> MarkedSpotCategory.CUSTOM
            }
            tracerRepository?.markSpot(
                lat = currentFix.latitude,
                lon = currentFix.longitude,
                accuracyMeters = currentFix.accuracyMeters,
                category = category,
                customLabel = label,
            ) ?: "Tracer is unavailable right now."
        }
        "backtrack" -> {
            // The hint is null when no label was given, and it is passed on as is.
            val hint = call.label?.trim()
            // The tracer screen opens before backtracking starts, even when the tracer repository
            // is missing. In that case the reply is just "Opening Tracer."
            onOpenTracer()
            tracerRepository?.startBacktrackByHint(hint) ?: "Opening Tracer."
        }
        "confirm_detour" -> {
            // The answer is taken from the typed field first, then from a Boolean argument, then
            // from any other argument compared as text. For example, "TRUE" gives true, "yes"
            // gives false, and a missing argument gives null.
            val accept = call.accept
                ?: call.arguments["accept"] as? Boolean
                ?: call.arguments["accept"]?.toString()?.equals("true", ignoreCase = true)
            when {
                accept == null -> "Say yes to take the detour, or no to stay on your current route."
                coDriverEngine != null -> {
                    // When the co-driver engine is present, it settles the detour and supplies the
                    // reply. An accepted offer is also added as a Fuel stop, and the result of
                    // `addStop` is ignored.
                    val (offer, reply) = coDriverEngine.confirmDetour(accept)
                    if (accept && offer != null) {
                        tripPlannerRepository?.addStop(
                            name = offer.title,
                            subtitle = offer.subtitle.ifBlank { "Co-Driver Detour" },
                            latitude = offer.lat,
                            longitude = offer.lon,
                            stopType = "Fuel",
                        )
                    }
                    reply
                }
                // Without an engine, the reply depends only on whether navigation is active. No
                // route change is made here.
                accept -> {
                    if (navigationCoordinator?.state?.value?.isNavigating == true) {
                        "I can't add a detour to your route right now."
                    } else {
                        "No detour is waiting right now."
                    }
                }
                else -> "Staying on your current route."
            }
        }
        "cancel_route" -> {
            // `stopNavigation` runs only if a coordinator exists, but the reply is the same either
            // way.
            val coordinator = navigationCoordinator
            coordinator?.stopNavigation()
            "Navigation stopped."
        }
        else -> null
    }

    // The action comes from the typed field or the arguments map, trimmed and lowercased, so "
    // Start " matches "start". A null or unrecognised action falls to a status reply.
    private fun handleTripControl(call: HitchVoiceIntent.ToolCall): String {
        val repository = freeDriveTripRepository
            ?: return "Trip recording is unavailable right now."
        val action = (call.action ?: call.arguments["action"]?.toString())
            ?.trim()
            ?.lowercase()
        return when (action) {
            "record", "start", "begin" -> {
                // The running state is checked first, so a repeated start never calls
                // `startRecording`. A false result from `startRecording` is reported as missing
                // location access.
                if (repository.state.value.isRecording) {
                    "Trip recording is already running."
                } else if (repository.startRecording()) {
                    "Started recording your trip."
                } else {
                    "Allow location access first to record a trip."
                }
            }
            "finish", "stop", "end", "save" -> repository.stopAndSaveRecording()
            else -> {
                // This answers from the current recording state and changes nothing.
                if (repository.state.value.isRecording) {
                    "Trip recording is running. Say stop recording when you're done."
                } else {
                    "No trip recording is running. Say start recording to log your drive."
                }
            }
        }
    }
}

/*
 * Turns a voice navigation tool call into active guidance by trying three sources in order:
 * explicit coordinates in the call arguments, a town lookup, then a POI query parsed from the
 * destination and answered by the place source. The first source that yields a target starts
 * guidance from the GPS frame, or a fixed origin when there is none, and then opens the map. Every
 * path returns a reply sentence, and the last one reports that nothing matched.
 */
package studio.calvaro.hitchnav.core.dialogue.adapters

import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.core.voice.AuTownResolver
import studio.calvaro.hitchnav.core.voice.CompoundPoiKind
import studio.calvaro.hitchnav.core.voice.CompoundPoiNavParser
import studio.calvaro.hitchnav.core.voice.HitchVoiceIntent
import studio.calvaro.hitchnav.core.voice.reasoning.ReasoningPlace
import studio.calvaro.hitchnav.core.voice.reasoning.ReasoningPlaceSource
import studio.calvaro.hitchnav.tools.nav.NavWaypoint

/**
 * Adapter: resolves voice navigation intents into concrete waypoints or POI searches.
 */
suspend fun resolveAndExecuteVoiceNavigateTo(
    call: HitchVoiceIntent.ToolCall,
    fix: GpsFrame?,
    townResolver: AuTownResolver = AuTownResolver.cachedOrEmpty,
    placeSource: ReasoningPlaceSource,
    startGuidance: (originLat: Double, originLon: Double, waypoint: NavWaypoint) -> Unit,
    onOpenMap: () -> Unit,
): String {
    // Takes the first non-blank value from the typed fields, then from the argument keys
    // destination, place and query. If none exists, it returns a prompt and nothing else runs.
    val destination = call.destination?.trim()?.takeIf { it.isNotEmpty() }
        ?: call.place?.trim()?.takeIf { it.isNotEmpty() }
        ?: call.arguments.cleanString("destination")
        ?: call.arguments.cleanString("place")
        ?: call.arguments.cleanString("query")
        ?: return "Where would you like me to guide you?"

    // Only Number instances count, so a string such as "12.3" is ignored. A 0.0 or non-finite
    // value is treated as absent.
    val lat = (call.arguments["lat"] as? Number)?.toDouble()
        ?.takeIf { it.isFinite() && it != 0.0 }
    val lon = (call.arguments["lon"] as? Number)?.toDouble()
        ?.takeIf { it.isFinite() && it != 0.0 }

    // Fallback origin when there is no GPS fix.
    val originLat = fix?.latitude ?: -26.6500
    val originLon = fix?.longitude ?: 150.1800

    // Both coordinates are required; with only one, resolution falls through to the town lookup.
    if (lat != null && lon != null) {
        // Without poi_id, the id is built from the destination, e.g. "Roma" gives "voice-Roma".
        val id = call.arguments.cleanString("poi_id") ?: "voice-$destination"
        val subtitle = call.arguments.cleanString("subtitle") ?: ""
        startGuidance(
            originLat,
            originLon,
            NavWaypoint(id = id, name = destination, subtitle = subtitle, latitude = lat, longitude = lon),
        )
        onOpenMap()
        return "Starting guidance to $destination."
    }

    // The anchor uses the raw GPS values, which may be null, not the fallback origin.
    val townMatch = townResolver.lookupBestCoord(destination, userLat = fix?.latitude, userLon = fix?.longitude)
    if (townMatch != null) {
        val (name, coord) = townMatch
        startGuidance(
            originLat,
            originLon,
            NavWaypoint(id = "voice-$name", name = name, latitude = coord.lat, longitude = coord.lon),
        )
        onOpenMap()
        return "Starting guidance to $name."
    }

    // Prefixing "navigate to" lets the parser read the destination as a spoken request. A null
    // result leaves place null.
    val compound = CompoundPoiNavParser.parseUtterance(
        utterance = "navigate to $destination",
        townResolver = townResolver,
        userLat = fix?.latitude,
        userLon = fix?.longitude,
    )

    val place: ReasoningPlace? = compound?.let { navQuery ->
        val anchorLat = navQuery.anchorCoord?.lat ?: fix?.latitude
        val anchorLon = navQuery.anchorCoord?.lon ?: fix?.longitude
        // Hospital search needs both anchor values. Otherwise the kind's layer drives findPlaces,
        // and a kind without a layer yields an empty list.
        val results = if (navQuery.kind == CompoundPoiKind.HOSPITAL && anchorLat != null && anchorLon != null) {
            placeSource.findHospitals(anchorLat, anchorLon, limit = 8)
        } else {
            navQuery.kind.layer?.let { layer ->
                placeSource.findPlaces(
                    layer = layer,
                    town = navQuery.anchorTown,
                    category = navQuery.kind.supplyCategory,
                    brand = navQuery.brand,
                    query = navQuery.searchQuery,
                    userLat = anchorLat,
                    userLon = anchorLon,
                    limit = 15,
                )
            }.orEmpty()
        }
        // Only the first result is used.
        results.firstOrNull()
    }

    if (place != null) {
        // A blank subtitle is replaced by the place's town.
        startGuidance(
            originLat,
            originLon,
            NavWaypoint(
                id = place.id,
                name = place.title,
                subtitle = place.subtitle.ifBlank { place.town },
                latitude = place.latitude,
                longitude = place.longitude,
            ),
        )
        onOpenMap()
        return "Starting guidance to ${place.title}."
    }

    return "I couldn't find $destination in the offline town or POI database."
}

/**
 * Any value is stringified and trimmed. Empty text or the text "null" in any case is treated as
 * missing.
 */
private fun Map<String, Any?>.cleanString(key: String): String? =
    this[key]?.toString()?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }

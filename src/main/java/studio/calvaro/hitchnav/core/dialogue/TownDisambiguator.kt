/*
 * Picks one town from catalog hits by trying fixed stages in order: nearness to a planned route,
 * distance from the device, spread across states, then population rank. The first stage that
 * decides returns, so later stages only see inputs that earlier ones left open. Route and device
 * stages share one great-circle distance helper. The state prompt builder is public and turns
 * state codes into speakable names.
 */
package studio.calvaro.hitchnav.core.dialogue

import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin

/**
 * Deterministic town pick when the dialogue catalog returns 2+ hits.
 * Rules: route ±50km, else GPS ≤150km, else state tie-breaker, else closest regional town.
 */
object TownDisambiguator {
    /**
     * Distance is measured to the route's vertices only, not to the segments between them.
     */
    const val ROUTE_CORRIDOR_KM = 50.0

    /** If close to user GPS, multiple towns within this radius skip the state tie-breaker. */
    const val GPS_PROXIMITY_KM = 150.0
    /** Closest candidate farther than this AND candidates spanning states → ask about state. */
    const val FAR_DISAMBIGUATION_KM = 400.0

    /**
     * @param userLat/lon — optional device position.
     * @param routePoints — optional planned corridor polyline.
     */
    fun disambiguate(
        candidates: List<TownCandidate>,
        userLat: Double? = null,
        userLon: Double? = null,
        routePoints: List<Pair<Double, Double>> = emptyList(),
    ): TownDisambiguationResult {
        // Empty input yields NotFound, and a single hit resolves as UNIQUE before any route or
        // position is read.
        if (candidates.isEmpty()) return TownDisambiguationResult.NotFound
        if (candidates.size == 1) {
            return TownDisambiguationResult.Resolved(candidates.first(), reason = "UNIQUE")
        }

        // 1. ON_ROUTE_50KM — single survivor, or clear nearest winner (≥25km margin).
        if (routePoints.isNotEmpty()) {
            val scored = candidates.map { c ->
                val d = minDistanceToRouteKm(c.lat, c.lon, routePoints)
                c to d
            }
            // Example: route distances 10, 30 and 80 km keep 10 and 30; their 20 km gap is under
            // 25, so neither resolves and the GPS stage runs next.
            val onRoute = scored.filter { it.second <= ROUTE_CORRIDOR_KM }
                .sortedBy { it.second }
            when {
                onRoute.size == 1 ->
                    return TownDisambiguationResult.Resolved(onRoute.first().first, reason = "ON_ROUTE_50KM")
                onRoute.size >= 2 && (onRoute[1].second - onRoute[0].second) >= 25.0 ->
                    return TownDisambiguationResult.Resolved(onRoute.first().first, reason = "ON_ROUTE_50KM")
            }
        }

        // 2. Device GPS — use when we have a position (even without an active route).
        if (userLat != null && userLon != null &&
            userLat.isFinite() && userLon.isFinite()
        ) {
            // A NaN or infinite coordinate skips this stage. Once it is entered, it always
            // returns, so stages 3 and 4 run only without a usable position.
            val scored = candidates
                .map { c -> c to haversineKm(userLat, userLon, c.lat, c.lon) }
                .sortedBy { it.second }
            val within = scored.filter { it.second <= GPS_PROXIMITY_KM }
            when {
                // Single town nearby → resolve even if far from every alternate.
                within.size == 1 ->
                    return TownDisambiguationResult.Resolved(within.first().first, reason = "NEAR_GPS_150KM")
                // Otherwise: only ask state if candidates span states AND
                // the closest pick is far away (not obviously the local town).
                else -> {
                    // Candidates holds at least two entries here, so first() cannot throw. With
                    // several towns inside 150 km, the nearest one wins unless this branch asks.
                    val closestDist = scored.first().second
                    // States are compared case-insensitively, and blank states are dropped, so one
                    // blank and one set state count as a single state.
                    val states = candidates.map { it.state.uppercase() }.filter { it.isNotBlank() }.distinct()
                    // Example: the nearest town is 420 km away and the hits span NSW and VIC, so
                    // the user is asked. At 120 km the nearest town resolves instead.
                    if (closestDist > FAR_DISAMBIGUATION_KM && states.size >= 2) {
                        // The question offers the three most populous hits, not the three nearest.
                        val top3 = candidates.sortedByDescending { it.popRank }.take(3)
                        return TownDisambiguationResult.Ambiguous(
                            candidates = top3,
                            spokenPrompt = formatStateTieBreakerPrompt(top3),
                        )
                    }
                    return TownDisambiguationResult.Resolved(scored.first().first, reason = "CLOSEST_REGIONAL")
                }
            }
        }

        // 3. State tie-breaker — no position, multiple candidates, mixed states.
        val states = candidates.map { it.state.uppercase() }.filter { it.isNotBlank() }.distinct()
        if (states.size >= 2) {
            val top3 = candidates.sortedByDescending { it.popRank }.distinctBy { it.state.trim().uppercase() }.take(3)
            return TownDisambiguationResult.Ambiguous(
                candidates = top3,
                spokenPrompt = formatStateTieBreakerPrompt(top3),
            )
        }

        // 4. Closest regional town without position — highest population rank.
        val best = candidates.maxBy { it.popRank }
        return TownDisambiguationResult.Resolved(best, reason = "HIGHEST_POP")
    }

    /** "Did you mean Penrith in New South Wales or Victoria?" */
    fun formatStateTieBreakerPrompt(choices: List<TownCandidate>): String {
        // The name comes from the first choice, which assumes every choice has the same name. An
        // empty list gives "that town".
        val town = choices.firstOrNull()?.name ?: "that town"
        // Duplicates are removed after expansion. For example, NSW, VIC and NSW give "New South
        // Wales or Victoria".
        val stateNames = choices.map { expandState(it.state) }.filter { it.isNotBlank() }.distinct()
        // At most three states are named, and any further ones are left out.
        return when (stateNames.size) {
            0 -> "Which state is $town in?"
            1 -> "Did you mean $town in ${stateNames[0]}?"
            2 -> "Did you mean $town in ${stateNames[0]} or ${stateNames[1]}?"
            else -> "Did you mean $town in ${stateNames[0]}, ${stateNames[1]}, or ${stateNames[2]}?"
        }
    }

    /**
     * Matching trims and uppercases the code, while unknown codes come back exactly as given.
     */
    private fun expandState(code: String): String = when (code.trim().uppercase()) {
        "NSW" -> "New South Wales"
        "VIC" -> "Victoria"
        "QLD" -> "Queensland"
        "SA" -> "South Australia"
        "WA" -> "Western Australia"
        "TAS" -> "Tasmania"
        "NT" -> "the Northern Territory"
        "ACT" -> "the ACT"
        else -> code
    }

    private fun minDistanceToRouteKm(lat: Double, lon: Double, route: List<Pair<Double, Double>>): Double {
        // With an empty route this stays at MAX_VALUE. The caller only passes a non-empty route.
        var best = Double.MAX_VALUE
        for ((rLat, rLon) in route) {
            val d = haversineKm(lat, lon, rLat, rLon)
            if (d < best) best = d
        }
        return best
    }

    private fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Inputs are in degrees, and the result is in km on a sphere of 6371 km radius.
        val r = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
        // Clamping keeps rounding error from pushing sqrt or asin outside their domain, which
        // would give NaN.
        val c = 2 * asin(kotlin.math.sqrt(a.coerceIn(0.0, 1.0)))
        return r * c
    }
}

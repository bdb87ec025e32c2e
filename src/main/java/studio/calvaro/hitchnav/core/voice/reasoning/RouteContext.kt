/*
 * The active route as the voice reasoning sees it: where it ends, how far and how long is left,
 * the ETA, and the route line.
 */
package studio.calvaro.hitchnav.core.voice.reasoning

data class RouteContext(
    val destName: String,
    val destinationLat: Double,
    val destinationLon: Double,
    val remainingKm: Double,
    val remainingMin: Int,
    val etaEpochMs: Long,
    val routeCoordinates: List<Pair<Double, Double>>,
)

/*
 * Pairs a transmitter with its distance, bearings, compass direction, signal hint and ranking
 * score for one observer position.
 */
package studio.calvaro.hitchnav.tools.antenna

data class RankedTvTransmitter(
    val tower: TvTransmitter,
    val distanceKm: Double,
    /** True bearing to the tower, in degrees. */
    val trueBearingDeg: Double,
    /** Magnetic bearing to the tower, in degrees. */
    val magneticBearingDeg: Double,
    val cardinal: String,
    val signalHint: String,
    val effectiveScoreKm: Double
)

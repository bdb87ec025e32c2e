/*
 * Reads FTA TV transmitters from JSON text and ranks those near a position. parseJson splits each
 * flat object apart with regular expressions. It keeps an object only when id, name, lat and lon
 * are present. rankNearby takes that list and uses TracerGeometry to measure distance and bearing
 * to each transmitter. It drops those beyond range, then scores and sorts the rest. Both functions
 * are stateless, so one parsed list can be ranked again for new positions.
 */
package studio.calvaro.hitchnav.tools.antenna

import studio.calvaro.hitchnav.tools.tracer.TracerGeometry

/**
 * Parses the FTA TV transmitter database JSON and ranks transmitters
 * around the user. Stateless.
 *
 * Parsing is hand-rolled and dependency-free: flat JSON objects are scanned
 * with regular expressions for string and number fields.
 */
object FtaTvRanker {

    /**
     * Matches only brace pairs with no brace inside, so a wrapping outer object is never read as
     * one transmitter.
     */
    private val OBJECT_REGEX = Regex("""\{[^{}]*\}""")
    private val STRING_FIELD_REGEX = Regex(""""([a-zA-Z0-9_]+)"\s*:\s*"([^"]*)"""")
    /**
     * Only bare numbers match. A quoted value such as "lat": "-33.8" is not stored as a number, so
     * that object has no lat and is skipped.
     */
    private val NUMBER_FIELD_REGEX = Regex(""""([a-zA-Z0-9_]+)"\s*:\s*(-?\d+(?:\.\d+)?)""")

    fun parseJson(rawJson: String): List<TvTransmitter> {
        if (rawJson.isBlank()) return emptyList()
        val out = ArrayList<TvTransmitter>(64)
        OBJECT_REGEX.findAll(rawJson).forEach { match ->
            val body = match.value
            val strings = HashMap<String, String>(8)
            for (m in STRING_FIELD_REGEX.findAll(body)) {
                strings[m.groupValues[1]] = m.groupValues[2]
            }
            val numbers = HashMap<String, Double>(4)
            for (m in NUMBER_FIELD_REGEX.findAll(body)) {
                // If a key repeats within an object, its last value wins.
                numbers[m.groupValues[1]] = m.groupValues[2].toDoubleOrNull() ?: continue
            }
            // Objects missing any of these four fields are dropped silently. Other fields fall
            // back to empty text, UHF or the fromCode results.
            val id = strings["id"] ?: return@forEach
            val name = strings["name"] ?: return@forEach
            val lat = numbers["lat"] ?: return@forEach
            val lon = numbers["lon"] ?: return@forEach
            out += TvTransmitter(
                id = id,
                name = name,
                region = strings["region"].orEmpty(),
                state = strings["state"].orEmpty(),
                lat = lat,
                lon = lon,
                polarity = TvPolarity.fromCode(strings["polarity"]),
                band = strings["band"] ?: "UHF",
                powerTier = TvPowerTier.fromCode(strings["powerTier"]),
            )
        }
        return out
    }

    /**
     * Returns up to [limit] transmitters around ([lat], [lon]), ordered by
     * effective score, then by distance. Transmitters more than
     * [maxDistanceKm] away are dropped.
     *
     * @param declinationDeg magnetic declination at the user, so the bearing
     *   shown to the user is magnetic.
     */
    fun rankNearby(
        towers: List<TvTransmitter>,
        lat: Double,
        lon: Double,
        declinationDeg: Double = 0.0,
        maxDistanceKm: Double = 150.0,
        limit: Int = 12,
    ): List<RankedTvTransmitter> {
        if (towers.isEmpty()) return emptyList()
        val ranked = ArrayList<RankedTvTransmitter>()
        for (t in towers) {
            val distKm = TracerGeometry.haversineMeters(lat, lon, t.lat, t.lon) / 1000.0
            if (distKm > maxDistanceKm) continue
            val trueBearingDeg = TracerGeometry.initialBearingDegrees(lat, lon, t.lat, t.lon)
            var magBearing = trueBearingDeg - declinationDeg
            // Brings the value into [0, 360). For example, a true bearing of 5° with 12°
            // declination gives -7, and (-7 % 360 + 360) % 360 = 353.
            magBearing = ((magBearing % 360.0) + 360.0) % 360.0
            // The cutoff above uses raw distance, but quality and order use this score. For
            // example, 30 km plus a 20 km tier bonus scores 50, which is labelled Good.
            val effective = distKm + t.powerTier.rangeBonusKm
            val quality = when {
                effective <= 40.0 -> "Strong"
                effective <= 80.0 -> "Good"
                effective <= 115.0 -> "Fair — raise mast"
                else -> "Fringe — try VAST"
            }
            ranked += RankedTvTransmitter(
                tower = t,
                distanceKm = distKm,
                trueBearingDeg = trueBearingDeg,
                magneticBearingDeg = magBearing,
                cardinal = TracerGeometry.cardinalDirection(trueBearingDeg),
                signalHint = quality,
                effectiveScoreKm = effective,
            )
        }
        // Lowest score comes first, and ties go to the nearer tower before the list is cut to
        // limit.
        return ranked
            .sortedWith(compareBy({ it.effectiveScoreKm }, { it.distanceKm }))
            .take(limit)
    }
}

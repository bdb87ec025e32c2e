/*
 * Turns a stream of location fixes into at most one callback per dwell at a fuel station. Any fix
 * above the stop speed clears the dwell state. The first slow fix starts the dwell timer and asks
 * the box provider for stations, keeping the nearest one within the radius as the candidate. Once
 * a fix arrives at least the dwell time after the stop began, the callback fires, subject to the
 * per-station cooldown. Fixes must arrive in time order. The enable switch lives in shared
 * preferences, and onLocationUpdate never reads it.
 */
package studio.calvaro.hitchnav.core.data

import android.content.Context

/**
 * Optional auto-prompt: when driving slows and the user dwells inside a known fuel station radius,
 * report the station through [onStationStopDetected]. The auto-prompt can be switched off via
 * [Companion.setAutoPromptEnabled].
 */
class FuelStationStopDetector(
    private val stationsInBoxProvider: (suspend (minLat: Double, maxLat: Double, minLng: Double, maxLng: Double) -> List<FuelStationRecord>)?,
    private val onStationStopDetected: (FuelStationRecord) -> Unit,
) {
    /**
     * Only onLocationUpdate sets these two fields, and reset() leaves them alone, so the cooldown
     * memory outlasts a reset.
     */
    var lastPromptedStationId: String? = null
        private set
    var lastPromptedTimestampMs: Long = 0L
        private set
    /**
     * Stays null while no station is in range, and the lookup is repeated on every slow fix until
     * one is found.
     */
    var candidateStation: FuelStationRecord? = null
        private set
    /**
     * Null while moving; holds the timestamp of the first slow fix of the current dwell.
     */
    private var stationaryStartTimestampMs: Long? = null

    companion object {
        const val SPEED_STOPPED_KMH: Double = 6.0
        const val STATION_RADIUS_METERS: Double = 90.0
        const val DWELL_TIME_MS: Long = 45_000L
        const val PROMPT_COOLDOWN_MS: Long = 30L * 60L * 1000L

        private const val PREFS_NAME = "hitchnav_prefs"
        private const val KEY_AUTO_FUEL_PROMPT = "auto_fuel_stop_prompt_enabled"

        /**
         * Returns true when the key has never been written.
         */
        fun isAutoPromptEnabled(context: Context): Boolean {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getBoolean(KEY_AUTO_FUEL_PROMPT, true)
        }

        fun setAutoPromptEnabled(context: Context, enabled: Boolean) {
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_AUTO_FUEL_PROMPT, enabled)
                .apply()
        }
    }

    /**
     * Call from your GPS/location listener.
     *
     * Once the driver has been stopped within [STATION_RADIUS_METERS] of a station for
     * [DWELL_TIME_MS], [onStationStopDetected] is invoked with that station, unless the same
     * station was already reported within [PROMPT_COOLDOWN_MS].
     */
    suspend fun onLocationUpdate(
        latitude: Double,
        longitude: Double,
        speedKmh: Double,
        timestampMs: Long = System.currentTimeMillis(),
    ) {
        // A speed of exactly 6.0 km/h still counts as stopped.
        if (speedKmh > SPEED_STOPPED_KMH) {
            stationaryStartTimestampMs = null
            candidateStation = null
            return
        }

        if (stationaryStartTimestampMs == null) {
            stationaryStartTimestampMs = timestampMs
        }

        // Resolve nearest station (applied to subsequent ticks in the dwell window).
        if (candidateStation == null && stationsInBoxProvider != null) {
            val delta = 0.0015 // half-width of the bounding box in degrees around the stopped position
            // Without a provider the candidate is never set, so the callback never fires.
            val nearby = stationsInBoxProvider.invoke(
                latitude - delta,
                latitude + delta,
                longitude - delta,
                longitude + delta,
            )
            // For example, a station 0.05 km away becomes 50 m and is kept, while one at 0.12 km
            // becomes 120 m and is dropped; of two equal distances, the first listed wins.
            val nearest = nearby
                .asSequence()
                .map { s ->
                    val distKm = MapPoiRepository.haversineKm(
                        lat1 = latitude,
                        lon1 = longitude,
                        lat2 = s.latitude,
                        lon2 = s.longitude,
                    )
                    s to (distKm * 1000.0) // -> metres
                }
                .filter { it.second <= STATION_RADIUS_METERS }
                .minByOrNull { it.second }
                ?.first
            candidateStation = nearest
        }

        val station = candidateStation ?: return
        // The start time was already set earlier in this call, so the fallback only satisfies
        // nullability.
        val start = stationaryStartTimestampMs ?: timestampMs
        // For example, if the stop began at 10 000 ms, a fix at 54 000 ms returns here because 44
        // 000 < 45 000, while a fix at 55 000 ms goes on.
        if (timestampMs - start < DWELL_TIME_MS) return

        val sameStation = station.id == lastPromptedStationId
        // The comparison is strict, and because the timestamp starts at 0, the first prompt passes
        // the cooldown for any real clock time.
        val cooldownOk = timestampMs - lastPromptedTimestampMs > PROMPT_COOLDOWN_MS
        // A different station fires at once, whatever the cooldown.
        if (!sameStation || cooldownOk) {
            lastPromptedStationId = station.id
            lastPromptedTimestampMs = timestampMs
            onStationStopDetected(station)
        }

        // Restart the dwell timer so a continued stop doesn't fire on every tick.
        stationaryStartTimestampMs = null
    }

    /**
     * The candidate and dwell timer are cleared here, but the last-prompted station and time are
     * kept.
     */
    fun reset() {
        stationaryStartTimestampMs = null
        candidateStation = null
    }
}

/*
 * Maps a coordinate to an Australian state using fixed bounding boxes and piecewise-linear border
 * lines, then reports changes of state as a StateBorderCrossingAlert. onLocationUpdate resolves
 * the state outside the lock, then compares it with the cached state under the lock. The first
 * resolvable fix only sets the baseline. A change updates the cache, and builds an alert only the
 * first time that ordered pair appears. Fixes that are non-finite or outside the broad box return
 * null and leave the cache untouched. reset clears both the cache and the set of announced pairs.
 */
package studio.calvaro.hitchnav.core.guardian

/**
 * Lightweight state border detector.
 *
 * Uses coarse bounding boxes with ordered checks, without geocoding or network calls,
 * to resolve a coordinate to one [AuStateCode]. When the resolved state differs from the
 * cached one, at most one alert is emitted per unique (from -> to) pair until [reset].
 */
class StateBorderMonitor {

    private val lock = Any()
    private var confirmedState: AuStateCode? = null
    /**
     * Pairs are ordered, so NSW to VIC and VIC to NSW count separately; driving back and
     * re-entering VIC stays silent after the first time.
     */
    private val announcedTransitions = HashSet<Pair<AuStateCode, AuStateCode>>()

    fun reset() {
        synchronized(lock) {
            confirmedState = null
            announcedTransitions.clear()
        }
    }

    fun currentState(): AuStateCode? = synchronized(lock) { confirmedState }

    fun onLocationUpdate(lat: Double, lon: Double): StateBorderCrossingAlert? {
        val nextState = resolveState(lat, lon) ?: return null

        synchronized(lock) {
            val prev = confirmedState
            if (prev == null) {
                confirmedState = nextState
                return null
            }

            if (prev == nextState) {
                return null
            }

            // The cache moves even when the alert is suppressed, so later comparisons use the
            // state the vehicle is actually in.
            confirmedState = nextState
            val transitionKey = prev to nextState
            if (!announcedTransitions.add(transitionKey)) {
                return null
            }

            return StateBorderCrossingAlert(
                fromState = prev,
                toState = nextState,
                headline = "Welcome to ${nextState.displayName}",
                quarantineTip = nextState.quarantineReminder,
                towingTip = nextState.towingSpeedTip,
                spokenMessage = "Welcome to ${nextState.displayName}. ${nextState.quarantineReminder} ${nextState.towingSpeedTip}"
            )
        }
    }

    companion object {
        /**
         * Broad AU bounds checked before state resolution.
         */
        private const val AU_LAT_MIN = -44.5
        private const val AU_LAT_MAX = -9.0
        private const val AU_LON_MIN = 111.0
        private const val AU_LON_MAX = 155.5

        // Approximate border lines.
        private const val VIC_NSW_LON_SPLIT = 141.0
        private const val VIC_NSW_LAT_LOW_LON = -34.0
        private const val VIC_NSW_LAT_HIGH_LON = -37.5

        private const val QLD_NSW_LON_LOW = 149.0
        private const val QLD_NSW_LAT_LOW_LON = -29.0
        private const val QLD_NSW_LAT_HIGH_LON = -28.16
        private const val QLD_NSW_LON_HIGH = 153.55

        private const val TAS_LAT_MAX = -39.2
        private const val TAS_LON_MIN = 143.5
        private const val TAS_LON_MAX = 149.0

        private const val WA_LON_MAX = 129.0
        private const val NT_LON_MAX = 138.0
        private const val NT_LAT_MIN = -26.0
        private const val SA_LON_MAX = 141.0

        fun resolveState(lat: Double, lon: Double): AuStateCode? {
            if (!lat.isFinite() || !lon.isFinite()) return null
            if (lat !in AU_LAT_MIN..AU_LAT_MAX || lon !in AU_LON_MIN..AU_LON_MAX) {
                return null
            }

            // Checked in order; the first match wins.
            if (lat < TAS_LAT_MAX && lon in TAS_LON_MIN..TAS_LON_MAX) {
                return AuStateCode.TAS
            }
            if (lon < WA_LON_MAX) {
                return AuStateCode.WA
            }
            if (lon < NT_LON_MAX && lat > NT_LAT_MIN) {
                return AuStateCode.NT
            }
            if (lon < SA_LON_MAX && lat <= NT_LAT_MIN) {
                return AuStateCode.SA
            }
            // QLD is tested before VIC, so a point is VIC only if it is also not north of the QLD
            // line.
            if (lat > qldNswBorderLat(lon)) {
                return AuStateCode.QLD
            }
            if (lat < vicNswBorderLat(lon)) {
                return AuStateCode.VIC
            }

            return AuStateCode.NSW
        }

        private fun qldNswBorderLat(lon: Double): Double {
            if (lon <= QLD_NSW_LON_LOW) return QLD_NSW_LAT_LOW_LON
            if (lon >= QLD_NSW_LON_HIGH) return QLD_NSW_LAT_HIGH_LON
            // The line runs straight from -29 at lon 149 to -28.16 at lon 153.55, and 0.84 is that
            // rise. Example: lon 151.275 gives t = 2.275 / 4.55 = 0.5, so the border is at -28.58.
            val t = (lon - QLD_NSW_LON_LOW) / (QLD_NSW_LON_HIGH - QLD_NSW_LON_LOW)
            return QLD_NSW_LAT_LOW_LON + 0.84 * t
        }

        private fun vicNswBorderLat(lon: Double): Double {
            if (lon <= VIC_NSW_LON_SPLIT) return VIC_NSW_LAT_LOW_LON
            // Two joined segments run from -34 at lon 141 to -36.1 at lon 146.9, then to -37.5 at
            // lon 149.98, and stay flat beyond that. Example: lon 148.44 gives t = 0.5 and a
            // border at -36.8, so lat -37 resolves to VIC.
            if (lon <= 146.9) {
                val t = (lon - VIC_NSW_LON_SPLIT) / 5.9
                return VIC_NSW_LAT_LOW_LON - (t * 2.1)
            }
            if (lon <= 149.98) {
                val t = (lon - 146.9) / 3.08
                return -36.1 - (t * 1.4)
            }
            return VIC_NSW_LAT_HIGH_LON
        }
    }
}

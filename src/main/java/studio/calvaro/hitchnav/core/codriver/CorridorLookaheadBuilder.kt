/*
 * Builds a snapshot of what lies ahead of the vehicle within a distance horizon. buildLookahead
 * filters fuel stops and low bridges by a forward cone around the heading, using
 * isInsideForwardCone, which relies on bearingDegrees, and haversineKm for bridge distance.
 * DataFreshnessPolicy decides whether fuel prices and weather are fresh enough to show
 * proactively. RigProfile and RigDimensionCalculator supply the height, mass and safety margin
 * that drive the rig-specific warnings. The object keeps no state, so calls can run in any order.
 */
package studio.calvaro.hitchnav.core.codriver

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import studio.calvaro.hitchnav.core.data.RigDimensionCalculator
import studio.calvaro.hitchnav.core.data.RigProfile
import studio.calvaro.hitchnav.core.data.RigSpecSource
import studio.calvaro.hitchnav.tools.nav.ClearanceBridgeHazard

object CorridorLookaheadBuilder {
    /**
     * Half-width of the cone either side of the heading, so the cone is 70 degrees wide in total.
     */
    const val CONE_HALF_ANGLE_DEG = 35.0
    const val DEFAULT_HORIZON_KM = 150.0
    /**
     * A cheaper stop is offered only if it beats the baseline price by at least this many cents.
     */
    const val MIN_ARBITRAGE_SAVINGS_CENTS = 6.0

    /**
     * Runs on Dispatchers.Default because all the work is filtering and trigonometry, with no I/O.
     */
    suspend fun buildLookahead(
        currentLat: Double,
        currentLon: Double,
        headingDeg: Double,
        rigProfile: RigProfile?,
        fuelOptions: List<CorridorFuelOption> = emptyList(),
        baselineFuelCents: Double? = null,
        clearances: List<ClearanceBridgeHazard> = emptyList(),
        upcomingBlackspotNote: String? = null,
        nextRestOrWaterNote: String? = null,
        weatherNote: String? = null,
        weatherUpdatedAtMs: Long? = null,
        horizonKm: Double = 150.0,
        nowMs: Long = System.currentTimeMillis()
    ): CorridorLookaheadSnapshot = withContext(Dispatchers.Default) {
        // A missing profile counts as not heavy, because both values fall back to 0.0.
        val isHeavyVehicle = (rigProfile?.rigLengthMeters ?: 0.0) >= 8.0 || (rigProfile?.effectiveGcmKg ?: 0.0) > 4500.0
        val verifiedCandidates = fuelOptions.filter { option ->
            val freshness = DataFreshnessPolicy.evaluateFuelPrice(option.priceCents, option.updatedAtMs, nowMs)
            val vehicleReady = DataFreshnessPolicy.isFuelStationVerifiedForRig(
                isHeavyVehicle,
                option.caravanAccessVerified,
                option.highFlowDieselVerified
            )
            // A stop must be fresh, verified for this rig, 1 km to horizonKm ahead by its own
            // distanceAheadKm (bounds inclusive), and inside the cone.
            freshness.allowProactive &&
                vehicleReady &&
                option.distanceAheadKm in 1.0..horizonKm &&
                isInsideForwardCone(currentLat, currentLon, headingDeg, option.lat, option.lon)
        }

        val bestFuel = verifiedCandidates.minByOrNull { it.priceCents }
        // Savings are clamped at zero. For example, a baseline of 200 and a best price of 192 give
        // 8.
        val savingsCents = if (bestFuel != null && baselineFuelCents != null && baselineFuelCents > 0.0) {
            (baselineFuelCents - bestFuel.priceCents).coerceAtLeast(0.0)
        } else {
            0.0
        }
        // With no baseline, the cheapest stop is always kept. Otherwise it needs at least 6 cents
        // of savings, so 8 passes and 3 is dropped. A baseline of zero or less gives savings of 0,
        // so the stop is dropped.
        val arbitrageFuel = bestFuel?.takeIf {
            baselineFuelCents == null || savingsCents >= MIN_ARBITRAGE_SAVINGS_CENTS
        }

        val rigHeightM = rigProfile?.rigHeightMeters ?: 0.0
        val confirmedProfile = rigProfile?.dimensionsConfirmedByUser == true
        val specSource = rigProfile?.specSource ?: RigSpecSource.CATALOG
        val safetyMarginMeters = RigDimensionCalculator.clearanceSafetyMarginMeters(rigProfile)
        // A null profile is also treated conservatively, because confirmedProfile is then false.
        val getsConservativeTreatment = !confirmedProfile || specSource == RigSpecSource.GEMINI_ESTIMATE

        // Without a known rig height, for example with a null profile, no clearance warnings are
        // produced.
        val warnings = if (rigHeightM > 0.0) {
            clearances.mapNotNull { hazard ->
                val distanceKm = haversineKm(currentLat, currentLon, hazard.lat, hazard.lon)
                if (
                    distanceKm in 0.2..horizonKm &&
                    isInsideForwardCone(currentLat, currentLon, headingDeg, hazard.lat, hazard.lon) &&
                    hazard.clearanceMeters < rigHeightM + safetyMarginMeters
                ) {
                    CorridorClearanceWarning(
                        id = hazard.id,
                        name = hazard.name,
                        clearanceMeters = hazard.clearanceMeters,
                        distanceAheadKm = distanceKm,
                        usingEstimatedHeight = getsConservativeTreatment
                    )
                } else {
                    null
                }
            }.sortedBy { it.distanceAheadKm }.take(3)
        } else {
            emptyList()
        }

        // The weather note is shown only if it is present and its timestamp passes the freshness
        // check.
        val weatherAllowed = weatherNote != null && DataFreshnessPolicy.evaluateWeather(weatherUpdatedAtMs, nowMs).allowProactive
        // These thresholds are strict, so a rig exactly 4.3 m tall gets no reminder.
        val heavyReminder = if (rigProfile != null && (
                rigProfile.effectiveGcmKg > 4500.0 ||
                    rigProfile.rigHeightMeters > 4.3 ||
                    rigProfile.rigLengthMeters > 19.0
                )
        ) {
            "Heavy vehicle reminder: check posted bridge load limits and NHVR route access signs."
        } else {
            null
        }

        CorridorLookaheadSnapshot(
            builtAtMs = nowMs,
            horizonKm = horizonKm,
            cheaperFuelAhead = arbitrageFuel,
            fuelSavingsCents = savingsCents,
            clearanceWarnings = warnings,
            upcomingBlackspotNote = upcomingBlackspotNote,
            nextRestOrWaterNote = nextRestOrWaterNote,
            weatherNote = if (weatherAllowed) weatherNote else null,
            nhvrHeavyNotice = heavyReminder
        )
    }

    fun isInsideForwardCone(
        fromLat: Double,
        fromLon: Double,
        headingDeg: Double,
        toLat: Double,
        toLon: Double,
        halfAngleDeg: Double = CONE_HALF_ANGLE_DEG
    ): Boolean {
        val bearing = bearingDegrees(fromLat, fromLon, toLat, toLon)
        // Signed angular difference normalised into [-180, 180)
        val diff = abs(((bearing - headingDeg + 540.0) % 360.0) - 180.0)
        return diff <= halfAngleDeg
    }

    fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val earthRadiusKm = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2.0).pow(2.0) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2.0).pow(2.0)
        // Clamping a keeps asin defined when rounding pushes a slightly above 1.
        return earthRadiusKm * 2.0 * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }

    private fun bearingDegrees(
        fromLat: Double,
        fromLon: Double,
        toLat: Double,
        toLon: Double
    ): Double {
        val lat1 = Math.toRadians(fromLat)
        val lat2 = Math.toRadians(toLat)
        val dLon = Math.toRadians(toLon - fromLon)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        // atan2 returns values in -180..180, so adding 360 and taking mod 360 maps the bearing
        // into [0, 360). For example, -90 becomes 270.
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }
}

/*
 * Turns a rig profile or calibration state into a fuel-range estimate, then uses that estimate to
 * choose fuel stops along a planned route. Both calculateRange overloads fill the same
 * FuelRangeEstimate fields, and the route methods only read that estimate. findBestFuelWithinRange
 * projects each station onto the route and splits the stations at the usable-range mark into
 * reachable and beyond. It ranks and sorts the reachable set, then hands the best reachable
 * station and the projected beyond set to evaluateSplashAndDash. The object keeps no mutable
 * state, and the current time comes in through nowMs, so repeated calls with the same inputs give
 * the same advice.
 */
package studio.calvaro.hitchnav.core.data

import kotlin.math.ceil
import kotlin.math.max
import studio.calvaro.hitchnav.tools.nav.NavPolylineUtils

/**
 * Range and splash-and-dash advisor.
 *
 * Pure planning layer (no I/O): works on [FuelStationRecord] lists plus price overrides,
 * reuses [FuelPriceFormatter] for station ranking and [NavPolylineUtils] for
 * cumulative-meter projection onto the route.
 *
 * Math sketch (all in km / L/100km):
 *
 * ```
 * fullTankRangeKm      = (tankCapacityLitres / consumptionL100km) * 100
 * remainingTankRangeKm = (remainingFuelLitres / consumptionL100km) * 100
 * safetyReserveKm      = max(fullTankRangeKm * SAFETY_RESERVE_FRACTION, MIN_SAFETY_RESERVE_KM)
 * usableRangeKm        = max(remainingTankRangeKm - safetyReserveKm, 0)
 * splashLitres         =
 *   max(SPLASH_MIN_LITRES,
 *       roundUpTo5L( (distToBeyondKm + safetyReserveKm) * l/100 - remainingAtSplashL ))
 * ```
 */
object FuelRangeAdvisor {

    /** Fraction of full-tank range reserved as safety buffer. */
    const val SAFETY_RESERVE_FRACTION: Double = 0.20

    /** Minimum safety reserve in km regardless of tank size. */
    const val MIN_SAFETY_RESERVE_KM: Double = 50.0

    /** Minimum estimated savings (dollars) for a splash-and-dash suggestion. */
    const val SPLASH_MIN_NET_SAVINGS_DOLLARS: Double = 5.0

    /** Roll splash fill-ups onto these litre increments. */
    const val SPLASH_ROUND_STEP_LITRES: Int = 5

    /** Minimum purchase volume at a splash station (litres). */
    const val SPLASH_MIN_LITRES: Int = 10

    /** Minimum per-litre price difference (cents) between the splash and the cheaper station. */
    const val SPLASH_MIN_PRICE_DIFF_CENTS: Double = 10.0

    /** Mid-route splash: cap top-up so it stays a "worth it" pit stop, not a full re-fill. */
    const val SPLASH_MAX_FRACTION_OF_FULL_FILL: Double = 0.75

    /** Fallback tank size and consumption when the rig profile has none. */
    private const val DEFAULT_TANK_LITRES = 80.0
    private const val DEFAULT_CONSUMPTION_L100KM = 14.5

    /** Consumption used by [calculateRange] when driving the towed vehicle solo. */
    private const val TOAD_DEFAULT_CONSUMPTION_L100KM = 8.5

    /** Corridor around the planned path to consider "available" fuel stops. */
    const val DEFAULT_CORRIDOR_RADIUS_KM = 8.0

    /**
     * Derive a forward-looking range estimate from the active rig profile and
     * the user's current (or assumed) fuel level.
     *
     * @param currentFuelFraction portion of the tank still filled, clamped to 0.05..1. Default 1.0 (assume full).
     *
     * Three rig shapes are handled:
     *  - Toad-solo (flat-tow motorhome) — uses [RigProfile.toadTankCapacityLitres]
     *    when above 5 L (otherwise 40 L) at a fixed toad consumption.
     *  - Unhitched solo — uses the profile tank at 75% of the profile
     *    consumption, but no less than 7.5 L/100km.
     *  - Otherwise — uses the profile tank and consumption, falling back to defaults.
     */
    fun calculateRange(
        rigProfile: RigProfile?,
        currentFuelFraction: Double = 1.0,
    ): FuelRangeEstimate {
        // The 0.05 floor means even a reported empty tank still counts a little fuel: with the 80
        // L default, a fraction of 0 becomes 4 L.
        val fraction = currentFuelFraction.coerceIn(0.05, 1.0)
        val isUnhitchedSolo = rigProfile?.isUnhitchedSolo == true
        // Toad-solo needs both the flat-tow preset and the solo-driving flag, and it takes
        // precedence over unhitched solo for both tank size and consumption.
        val isToadSolo = rigProfile?.preset == RigPreset.MOTORHOME_FLAT_TOW && rigProfile.isDrivingToadSolo
        val tank = when {
            isToadSolo ->
                rigProfile?.toadTankCapacityLitres?.takeIf { it > 5.0 } ?: 40.0
            // A profile tank of 5 L or less is treated as unset and falls back to the 80 L
            // default.
            rigProfile != null && rigProfile.fuelTankCapacityLitres > 5.0 ->
                rigProfile.fuelTankCapacityLitres
            else -> DEFAULT_TANK_LITRES
        }
        val l100 = when {
            isToadSolo -> TOAD_DEFAULT_CONSUMPTION_L100KM
            // A profile consumption of 2 L/100km or less counts as unset, so the 14.5 default
            // applies and the unhitched 0.75 scaling is skipped. Example: an unhitched profile at
            // 12 gives 9.0, and one at 8 gives 6.0, which is raised to 7.5.
            rigProfile != null && rigProfile.estimatedL100km > 2.0 -> {
                if (isUnhitchedSolo) (rigProfile.estimatedL100km * 0.75).coerceAtLeast(7.5)
                else rigProfile.estimatedL100km
            }
            else -> DEFAULT_CONSUMPTION_L100KM
        }
        // With no profile, the estimate is labelled as diesel.
        val activeFuelType = rigProfile?.activeFuelType ?: FuelType.DIESEL
        // Example with no profile at half a tank: 80 / 14.5 × 100 = 551.7 km full range, 40 L
        // gives 275.9 km remaining, the reserve is max(110.3, 50) = 110.3 km, and the usable range
        // is 165.5 km.
        val fullRange = (tank / l100) * 100.0
        val remainingLitres = tank * fraction
        val remainingRange = (remainingLitres / l100) * 100.0
        // The 50 km floor only wins when the full-tank range is under 250 km, because 20% of 250
        // is 50.
        val reserve = max(fullRange * SAFETY_RESERVE_FRACTION, MIN_SAFETY_RESERVE_KM)
        val usable = (remainingRange - reserve).coerceAtLeast(0.0)
        // This overload never sets isCalibrated; only the calibration overload can.
        return FuelRangeEstimate(
            tankCapacityLitres = tank,
            consumptionL100km = l100,
            currentFuelFraction = fraction,
            remainingFuelLitres = remainingLitres,
            fullTankRangeKm = fullRange,
            rawRemainingRangeKm = remainingRange,
            safetyReserveKm = reserve,
            usableRangeKm = usable,
            fuelType = activeFuelType,
            isCalibrated = false,
            isTowingMode = FuelCalibrationEngine.isActivelyTowing(rigProfile),
        )
    }

    /**
     * Calibration-aware variant: tank size, fuel level and consumption come from
     * [FuelCalibrationEngine].
     */
    fun calculateRange(
        rigProfile: RigProfile?,
        calibration: FuelCalibrationState,
    ): FuelRangeEstimate {
        val tank = FuelCalibrationEngine.activeTankCapacityLitres(rigProfile)
        // The second element of the resolved pair is passed through unchanged as isCalibrated.
        val (l100, fromCalibration) = FuelCalibrationEngine.resolveEffectiveConsumption(rigProfile, calibration)
        val activeFuelType = rigProfile?.activeFuelType ?: FuelType.DIESEL
        val remainingLitres = FuelCalibrationEngine.scaledTankLitresForActiveTank(calibration, tank)
        // Only the reported fraction is clamped to 0..1, while the range below uses
        // remainingLitres as returned.
        val fraction = (remainingLitres / tank).coerceIn(0.0, 1.0)
        val fullRange = (tank / l100) * 100.0
        val remainingRange = (remainingLitres / l100) * 100.0
        val reserve = max(fullRange * SAFETY_RESERVE_FRACTION, MIN_SAFETY_RESERVE_KM)
        val usable = (remainingRange - reserve).coerceAtLeast(0.0)
        return FuelRangeEstimate(
            tankCapacityLitres = tank,
            consumptionL100km = l100,
            currentFuelFraction = fraction,
            remainingFuelLitres = remainingLitres,
            fullTankRangeKm = fullRange,
            rawRemainingRangeKm = remainingRange,
            safetyReserveKm = reserve,
            usableRangeKm = usable,
            fuelType = activeFuelType,
            isCalibrated = fromCalibration,
            isTowingMode = FuelCalibrationEngine.isActivelyTowing(rigProfile),
        )
    }

    /**
     * Find the stations inside [corridorRadiusKm] of [routeCoords] that are reachable
     * within the usable range, sorted priced-first, then by net price, then farther
     * along the route first.
     *
     * Stations beyond the usable range are not listed; they are only considered as
     * splash-and-dash targets.
     */
    fun findBestFuelWithinRange(
        routeCoords: List<Pair<Double, Double>>,
        stations: List<FuelStationRecord>,
        rangeEstimate: FuelRangeEstimate,
        activeOverrides: List<FuelPriceOverrideEntity> = emptyList(),
        activeRules: List<DiscountRule> = emptyList(),
        corridorRadiusKm: Double = DEFAULT_CORRIDOR_RADIUS_KM,
        nowMs: Long = System.currentTimeMillis(),
    ): CorridorFuelAdvice {
        // Cumulative distances are in meters, and the last entry is the route length; an empty
        // route gives 0 km.
        val cumulative = NavPolylineUtils.cumulativeMeters(routeCoords)
        val totalRouteKm = (cumulative.lastOrNull() ?: 0.0) / 1000.0
        // This is computed before the guard, so even the early returns still say whether the whole
        // route outruns the usable range.
        val exceedsUsableRange = totalRouteKm > rangeEstimate.usableRangeKm
        // Routes with fewer than two points, no stations, or no usable range give an empty
        // corridor, and splashAndDash keeps its default.
        if (routeCoords.size < 2 || stations.isEmpty() || rangeEstimate.usableRangeKm <= 0.0) {
            return CorridorFuelAdvice(
                rangeEstimate = rangeEstimate,
                routeDistanceKm = totalRouteKm,
                exceedsUsableRange = exceedsUsableRange,
                stationsInRange = emptyList(),
                cheapestLiveStation = null,
            )
        }

        // The radius is converted to meters because projection distances come back in meters.
        val radiusM = corridorRadiusKm * 1000.0
        // A station id that appears twice keeps only the projection of its last occurrence.
        val projected = HashMap<String, Pair<Double, Double>>() // id -> (alongKm, offRouteKm)
        val reachable = ArrayList<FuelStationRecord>()
        val beyondRange = ArrayList<FuelStationRecord>()
        for (s in stations) {
            // Stations with non-finite coordinates, or with no projection onto the route, are
            // skipped.
            if (!s.latitude.isFinite() || !s.longitude.isFinite()) continue
            val nearest = NavPolylineUtils.nearestSegmentAndProjection(
                lat = s.latitude,
                lon = s.longitude,
                coords = routeCoords,
                cumMeters = cumulative,
            ) ?: continue
            val alongKm = nearest.cumulativeDistanceMeters / 1000.0
            if (nearest.distanceMeters > radiusM) continue
            if (alongKm < 0.5) continue // ignore stations at the very start of the route
            projected[s.id] = alongKm to (nearest.distanceMeters / 1000.0)
            // Reachability is judged by distance along the route, not straight-line distance, and
            // a station exactly at the usable range counts as reachable.
            if (alongKm <= rangeEstimate.usableRangeKm) reachable.add(s) else beyondRange.add(s)
        }

        // When nothing is reachable, the corridor is empty and no splash is suggested, even if
        // stations exist past the range.
        if (reachable.isEmpty()) {
            return CorridorFuelAdvice(
                rangeEstimate = rangeEstimate,
                routeDistanceKm = totalRouteKm,
                exceedsUsableRange = exceedsUsableRange,
                stationsInRange = emptyList(),
                cheapestLiveStation = null,
                splashAndDash = null,
            )
        }

        // The route's first coordinate is passed to the ranking as its reference point.
        val (refLat, refLon) = routeCoords.first()
        val ranked = FuelPriceFormatter.rankStations(
            reachable,
            activeOverrides,
            rangeEstimate.fuelType,
            activeRules,
            refLat,
            refLon,
            nowMs,
        )

        // Ranked entries are paired with their along-route and off-route distances, and any entry
        // without a projection is dropped.
        val corridor = ranked.mapNotNull { f ->
            val info = projected[f.station.id] ?: return@mapNotNull null
            CorridorFuelStation(
                ranked = f,
                alongRouteKm = info.first,
                lateralOffsetKm = info.second,
            )
        }
            // Priced stations first, cheapest net price first; ties go to the station
            // farther along the route.
            .sortedWith(
                compareBy<CorridorFuelStation> { it.ranked.netPriceCents == null }
                    .thenBy { it.ranked.netPriceCents ?: Double.MAX_VALUE }
                    .thenByDescending { it.alongRouteKm },
            )

        // Because of the sort above, this is the cheapest priced station that is not flagged out
        // of fuel for the active fuel type.
        val bestReachable = corridor.firstOrNull { c ->
            c.ranked.netPriceCents != null &&
                !c.ranked.station.isOutOfFuel(rangeEstimate.fuelType)
        }
        val splash: SplashAndDashAdvice? = if (bestReachable != null && beyondRange.isNotEmpty()) {
            // The beyond stations are ranked with the same overrides, rules, reference point and
            // time, so their net prices are comparable with the anchor's.
            val beyondRanked = FuelPriceFormatter.rankStations(
                beyondRange,
                activeOverrides,
                rangeEstimate.fuelType,
                activeRules,
                refLat,
                refLon,
                nowMs,
            )
            val beyondCorridor = beyondRanked.mapNotNull { f ->
                val info = projected[f.station.id] ?: return@mapNotNull null
                CorridorFuelStation(
                    ranked = f,
                    alongRouteKm = info.first,
                    lateralOffsetKm = info.second,
                )
            }
            // The result may be null when no beyond station meets every threshold.
            evaluateSplashAndDash(bestReachable, beyondCorridor, rangeEstimate)
        } else {
            null
        }

        return CorridorFuelAdvice(
            rangeEstimate = rangeEstimate,
            routeDistanceKm = totalRouteKm,
            exceedsUsableRange = exceedsUsableRange,
            stationsInRange = corridor,
            cheapestLiveStation = bestReachable,
            splashAndDash = splash,
        )
    }

    /**
     * Suggests a minimal top-up at [splashStation] to reach a cheaper station further
     * along the route, picking the one with the largest estimated savings.
     */
    fun evaluateSplashAndDash(
        splashStation: CorridorFuelStation,
        beyondStations: List<CorridorFuelStation>,
        rangeEstimate: FuelRangeEstimate,
    ): SplashAndDashAdvice? {
        // Without a net price at the anchor there is nothing to compare against, so no advice is
        // given.
        val anchorNet = splashStation.ranked.netPriceCents ?: return null
        if (splashStation.ranked.station.isOutOfFuel(rangeEstimate.fuelType)) return null
        val l100 = rangeEstimate.consumptionL100km
        // A non-positive consumption or tank size gives no advice.
        if (l100 <= 0.0 || rangeEstimate.tankCapacityLitres <= 0.0) return null

        val anchorKm = splashStation.alongRouteKm
        // Candidates must lie within one full tank minus the reserve past the anchor. With the 80
        // L / 14.5 example and the anchor at 100 km, that limit is 100 + 441.4 = 541.4 km.
        val maxBeyondKm = anchorKm + (rangeEstimate.fullTankRangeKm - rangeEstimate.safetyReserveKm).coerceAtLeast(0.0)
        // Fuel left on arrival at the anchor is the starting fuel minus what the drive to it
        // burns, floored at zero. Example: 40 − 100 × 0.145 = 25.5 L.
        val remainingAtAnchor = (
            rangeEstimate.remainingFuelLitres - anchorKm * l100 / 100.0
            ).coerceAtLeast(0.0)
        // This is the tank space free at the anchor, 80 − 25.5 = 54.5 L in the example. A full
        // tank leaves no room for a splash, so no advice is given.
        val availableSpace = (rangeEstimate.tankCapacityLitres - remainingAtAnchor).coerceAtLeast(0.0)
        if (availableSpace <= 0.0) return null

        var best: SplashAndDashAdvice? = null
        for (beyond in beyondStations) {
            val beyondNet = beyond.ranked.netPriceCents ?: continue
            if (beyond.ranked.station.isOutOfFuel(rangeEstimate.fuelType)) continue
            // A target must be strictly past the anchor and no farther than maxBeyondKm.
            if (beyond.alongRouteKm <= anchorKm || beyond.alongRouteKm > maxBeyondKm) continue

            val priceDiff = anchorNet - beyondNet
            // Net prices are in cents, so the anchor must cost at least 10 cents per litre more
            // than the target.
            if (priceDiff < SPLASH_MIN_PRICE_DIFF_CENTS) continue

            // Minimum top-up to cover splash station → beyond plus the configured safety cushion.
            val distToBeyond = beyond.alongRouteKm - anchorKm
            // Example: a target at 300 km is 200 km on, so (200 + 110.3) × 0.145 = 45.0 L is
            // needed on leaving the anchor.
            val requiredOnArrival = (distToBeyond + rangeEstimate.safetyReserveKm) * l100 / 100.0
            val rawNeeded = (requiredOnArrival - remainingAtAnchor).coerceAtLeast(0.0)
            val step = SPLASH_ROUND_STEP_LITRES
            // The shortfall is rounded up to the next 5 L step, with a 10 L minimum. Example: 45.0
            // − 25.5 = 19.5 becomes 20 L, and a shortfall of 0 becomes 10 L.
            val splashLitres = (ceil(rawNeeded / step).toInt() * step)
                .coerceAtLeast(SPLASH_MIN_LITRES)
            val splashD = splashLitres.toDouble()
            if (remainingAtAnchor + splashD > rangeEstimate.tankCapacityLitres) continue
            // The splash may use at most 75% of the free space, which is 40.9 L of 54.5 in the
            // example, so the 20 L splash passes.
            if (splashD > availableSpace * SPLASH_MAX_FRACTION_OF_FULL_FILL) continue

            // Savings assume the rest of the free space is filled at the cheaper target. Example:
            // (54.5 − 20) × 15 / 100 = 5.18 dollars, which clears the 5-dollar minimum.
            val savingsDollars = (availableSpace - splashD) * priceDiff / 100.0
            if (savingsDollars < SPLASH_MIN_NET_SAVINGS_DOLLARS) continue

            val candidate = SplashAndDashAdvice(
                splashStation,
                beyond,
                splashLitres,
                priceDiff,
                savingsDollars,
                beyond.alongRouteKm,
            )
            // Only strictly larger savings replace the current best, so a tie keeps the earlier
            // entry in beyondStations.
            if (best == null || savingsDollars > best.estimatedNetSavingsDollars) {
                best = candidate
            }
        }
        return best
    }
}

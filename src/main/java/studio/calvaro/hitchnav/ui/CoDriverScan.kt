/*
 * Runs the co-driver's corridor scan for one fix when its engine asks for one: the priced fuel
 * stops and the clearances within the look-ahead horizon, for the active rig, are built into a
 * snapshot that the engine keeps for the road-ahead briefing, and the advisor picks the one
 * advisory to speak, if any.
 */
package studio.calvaro.hitchnav.ui

import studio.calvaro.hitchnav.core.codriver.CoDriverAdvisor
import studio.calvaro.hitchnav.core.codriver.CoDriverAdvisory
import studio.calvaro.hitchnav.core.codriver.CoDriverContextEngine
import studio.calvaro.hitchnav.core.codriver.CorridorFuelOption
import studio.calvaro.hitchnav.core.codriver.CorridorLookaheadBuilder
import studio.calvaro.hitchnav.core.data.ClearanceRepository
import studio.calvaro.hitchnav.core.data.FuelRepository
import studio.calvaro.hitchnav.core.data.FuelType
import studio.calvaro.hitchnav.core.data.RigProfile
import studio.calvaro.hitchnav.core.location.GpsFrame
import kotlin.math.cos

internal suspend fun coDriverScan(
    engine: CoDriverContextEngine,
    advisor: CoDriverAdvisor,
    fuelRepository: FuelRepository,
    fix: GpsFrame,
    rigProfile: RigProfile?,
    distanceToNextTurnMeters: Double?,
): CoDriverAdvisory? {
    if (!engine.shouldRunCorridorScan(fix.latitude, fix.longitude, fix.speedKmh)) return null
    val spanDeg = CorridorLookaheadBuilder.DEFAULT_HORIZON_KM / 111.0
    val lonSpanDeg = spanDeg / cos(Math.toRadians(fix.latitude))
    val fuelType = rigProfile?.activeFuelType ?: FuelType.DIESEL
    val overrides = fuelRepository.getActiveOverrides()
    val fuel = fuelRepository.queryStationsInBox(fix.latitude - spanDeg, fix.latitude + spanDeg, fix.longitude - lonSpanDeg, fix.longitude + lonSpanDeg)
        .map { it.toDomain(overrides).first }
        .mapNotNull { station ->
            station.prices[fuelType]?.let { cents ->
                CorridorFuelOption(
                    id = station.id, name = station.name, town = station.town, lat = station.latitude, lon = station.longitude,
                    distanceAheadKm = CorridorLookaheadBuilder.haversineKm(fix.latitude, fix.longitude, station.latitude, station.longitude),
                    priceCents = cents, updatedAtMs = station.updatedAt,
                    caravanAccessVerified = station.caravanAccessVerified, highFlowDieselVerified = station.hfDieselVerified,
                )
            }
        }
    // the price at the stop nearest the rig is what fuel costs here
    val snapshot = CorridorLookaheadBuilder.buildLookahead(
        fix.latitude, fix.longitude, fix.heading, rigProfile, fuel,
        baselineFuelCents = fuel.minByOrNull { it.distanceAheadKm }?.priceCents,
        clearances = ClearanceRepository.currentHazardsOrSeeds(),
    )
    engine.recordScanCompleted(fix.latitude, fix.longitude, snapshot)
    return advisor.evaluateSnapshot(snapshot, distanceToNextTurnMeters)
}

/*
 * Unpacks the ranked station into the station id and fuel type the coordinator expects, and
 * forwards the override price in cents.
 */
package studio.calvaro.hitchnav.tools.fuel

import studio.calvaro.hitchnav.core.data.RankedFuelStation
import studio.calvaro.hitchnav.core.location.GpsFrame

/**
 * Saves a driver manual price override for [target], passing along the
 * current GPS [fix], if there is one.
 */
internal suspend fun saveManualOverride(
    coordinator: FuelVoiceCommandCoordinator,
    target: RankedFuelStation,
    cents: Double,
    fix: GpsFrame?,
) {
    // With no fix, both coordinates go as null but the save call still happens.
    coordinator.saveManualOverride(
        stationId = target.station.id,
        fuelType = target.fuelType,
        pricePerLitreCents = cents,
        latitude = fix?.latitude,
        longitude = fix?.longitude,
    )
}

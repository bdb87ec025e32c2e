/*
 * Loads stations for a single fuel type near the GPS fix without passing a town, so the
 * coordinator applies its own town handling.
 */
package studio.calvaro.hitchnav.tools.fuel

import studio.calvaro.hitchnav.core.data.FuelType
import studio.calvaro.hitchnav.core.location.GpsFrame

internal suspend fun loadStationsForFuelType(
    coordinator: FuelVoiceCommandCoordinator,
    type: FuelType,
    fix: GpsFrame?,
) = coordinator.loadStations(
    fuelType = type,
    lat = fix?.latitude,
    lng = fix?.longitude,
)

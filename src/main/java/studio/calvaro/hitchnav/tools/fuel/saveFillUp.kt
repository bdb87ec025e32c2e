/*
 * Records a fuel fill-up through the coordinator, passing the caller's values through unchanged
 * and adding the id and nickname of the garage state's active vehicle.
 */
package studio.calvaro.hitchnav.tools.fuel

import androidx.compose.runtime.State
import studio.calvaro.hitchnav.core.data.GarageState

/**
 * With no active vehicle, both the vehicle id and the nickname are sent as empty strings.
 */
internal suspend fun saveFillUp(
    coordinator: FuelVoiceCommandCoordinator,
    fuelType: String,
    litres: Double?,
    totalCost: Double?,
    priceCents: Double?,
    odo: Double?,
    station: String?,
    notes: String?,
    garageDelegate: State<GarageState>,
) = coordinator.saveLogBookFillUp(
    fuelType = fuelType,
    litres = litres,
    totalCost = totalCost,
    priceCents = priceCents,
    odo = odo,
    station = station,
    notes = notes,
    primaryVehicleId = garageDelegate.value.activeVehicle?.id.orEmpty(),
    primaryVehicleNickname = garageDelegate.value.activeVehicle?.nickname.orEmpty(),
)

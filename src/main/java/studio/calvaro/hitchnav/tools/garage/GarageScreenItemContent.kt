/*
 * Draws one row of a lazy garage vehicle list as a SavedVehicleCard. It looks up the vehicle by
 * index and sends the card's set-active and delete taps to the repository, using that vehicle's
 * id.
 */
package studio.calvaro.hitchnav.tools.garage

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import studio.calvaro.hitchnav.core.data.GarageRepository
import studio.calvaro.hitchnav.core.data.GarageVehicle

class GarageScreenItemContent(
    private val items: List<GarageVehicle>,
    private val activeVehicle: GarageVehicle?,
    private val garageRepository: GarageRepository
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val vehicle = items[index]
        // A card is active when its id equals the active vehicle's id. With no active vehicle, the
        // ?. makes the right side null.
        val isActive = vehicle.id == activeVehicle?.id
        SavedVehicleCard(
            vehicle = vehicle,
            isActive = isActive,
            isShowingArchived = true,
            onSetActive = { garageRepository.setActiveVehicle(vehicle.id) },
            onDelete = { garageRepository.deleteVehicle(vehicle.id) },
        )
    }
}

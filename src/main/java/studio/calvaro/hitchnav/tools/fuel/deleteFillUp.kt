/*
 * Deletes one log book entry by id through the coordinator.
 */
package studio.calvaro.hitchnav.tools.fuel

internal suspend fun deleteFillUp(coordinator: FuelVoiceCommandCoordinator, id: String) =
    coordinator.deleteLogBookEntry(id)

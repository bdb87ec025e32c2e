/*
 * Abstracts storage of the vehicle list as one JSON string and of the active id, plus reading and
 * writing a single legacy RigProfile.
 */
package studio.calvaro.hitchnav.core.data

/** Persistence for garage vehicles and the active vehicle selection. */
interface GarageStorage {
    fun readVehiclesJson(): String?
    fun writeVehiclesJson(json: String)
    fun readActiveVehicleId(): String?
    fun writeActiveVehicleId(id: String?)
    fun syncLegacyActiveRig(rig: RigProfile?)
    fun loadLegacyFallbackRig(): RigProfile?
}

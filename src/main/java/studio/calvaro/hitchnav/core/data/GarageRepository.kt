/*
 * Keeps a garage of vehicles and tracks which one is active, holding both in a StateFlow that
 * mirrors a storage backend. Every change runs under one lock and builds a new vehicle list and
 * active id from the current state. Most changes then go through persist, which writes the JSON
 * list, the active id and the legacy single-rig copy, and only then publishes the new state. Rig
 * mode changes are copies of the active vehicle's RigProfile saved back through saveVehicle, and
 * the voice helpers turn loose text into these calls and return a reply sentence.
 */
package studio.calvaro.hitchnav.core.data

import android.content.Context
import studio.calvaro.hitchnav.core.voice.VoiceRoutingContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray

class GarageRepository internal constructor(
    private val storage: GarageStorage
) {
    /**
     * Guards every read-modify-write of the state. JVM monitors are reentrant, so the voice
     * methods can hold the lock and still call setRigMode, saveVehicle or deleteVehicle, which
     * take it again.
     */
    private val lock = Any()
    /**
     * Runs during construction, so storage is read once here. Later state comes only from the
     * mutating methods, never from storage again.
     */
    private val _state = MutableStateFlow(loadInitialState())
    val state: StateFlow<GarageState> = _state.asStateFlow()

    constructor(context: Context) : this(
        storage = UserDbGarageStorage(UserDatabase.getInstance(context), context),
    )

    val activeVehicle: GarageVehicle? get() = _state.value.activeVehicle

    /**
     * An unknown id changes nothing and returns the current active rig, or null. A known id writes
     * the id and legacy rig directly instead of calling persist, because the vehicle list itself
     * does not change.
     */
    fun setActiveVehicle(vehicleId: String): RigProfile? = synchronized(lock) {
        val current = _state.value
        val vehicle = current.vehicles.firstOrNull { it.id == vehicleId } ?: return current.activeVehicle?.rigProfile

        storage.writeActiveVehicleId(vehicle.id)
        storage.syncLegacyActiveRig(vehicle.rigProfile)
        _state.value = current.copy(activeVehicleId = vehicle.id)
        vehicle.rigProfile
    }

    /**
     * Upserts by id: an existing vehicle keeps its position, a new one is appended. The new
     * vehicle becomes active when makeActive is set or nothing was active. For example, saving B
     * into [A] with A active keeps A active, while saving into an empty garage activates the saved
     * vehicle.
     */
    fun saveVehicle(
        vehicle: GarageVehicle,
        makeActive: Boolean = false,
    ): GarageVehicle = synchronized(lock) {
        val current = _state.value
        val existingIndex = current.vehicles.indexOfFirst { it.id == vehicle.id }
        val updatedVehicles = current.vehicles.toMutableList()
        if (existingIndex >= 0) {
            updatedVehicles[existingIndex] = vehicle
        } else {
            updatedVehicles.add(vehicle)
        }

        val activeId = when {
            makeActive -> vehicle.id
            current.activeVehicleId != null -> current.activeVehicleId
            else -> vehicle.id
        }

        persist(updatedVehicles, activeId)
        vehicle
    }

    /**
     * Returns false and writes nothing when no vehicle has the id. If the deleted vehicle was
     * active, the first remaining vehicle takes over; an empty garage ends with a null active id.
     */
    fun deleteVehicle(vehicleId: String): Boolean = synchronized(lock) {
        val current = _state.value
        val updatedVehicles = current.vehicles.filterNot { it.id == vehicleId }
        if (updatedVehicles.size == current.vehicles.size) return@synchronized false

        val nextActiveId = when {
            updatedVehicles.isEmpty() -> null
            current.activeVehicleId == vehicleId -> updatedVehicles.first().id
            else -> current.activeVehicleId
        }

        persist(updatedVehicles, nextActiveId)
        true
    }

    /**
     * Returns null when there is no active vehicle. The two flags are never both true. TOAD_SOLO
     * sets isDrivingToadSolo only for MOTORHOME_FLAT_TOW; every other preset falls back to the
     * same flags as UNHITCHED_SOLO, which MOTORHOME_SOLO also uses.
     */
    fun setRigMode(target: RigModeTarget): RigProfile? = synchronized(lock) {
        val activeVehicle = _state.value.activeVehicle ?: return null
        val baseRig = activeVehicle.rigProfile
        val updatedRig = when (target) {
            RigModeTarget.MOTORHOME_SOLO,
            RigModeTarget.UNHITCHED_SOLO -> baseRig.copy(isUnhitchedSolo = true, isDrivingToadSolo = false)
            RigModeTarget.TOAD_SOLO -> {
                if (baseRig.preset == RigPreset.MOTORHOME_FLAT_TOW) {
                    baseRig.copy(isUnhitchedSolo = false, isDrivingToadSolo = true)
                } else {
                    baseRig.copy(isUnhitchedSolo = true, isDrivingToadSolo = false)
                }
            }
            RigModeTarget.HITCHED_TOWING -> baseRig.copy(isUnhitchedSolo = false, isDrivingToadSolo = false)
        }

        saveVehicle(activeVehicle.copy(rigProfile = updatedRig), makeActive = true)
        updatedRig
    }

    /**
     * Cycles the active rig's mode. A flat-tow rig goes hitched, then toad solo, then unhitched
     * solo, then back to hitched. The trailer presets alternate between unhitched solo and
     * hitched, and any other preset is always set to hitched.
     */
    fun toggleCampHitchedMode(): RigProfile? {
        val activeVehicle = this.activeVehicle?.rigProfile ?: return null
        val nextTarget = when (activeVehicle.preset) {
            RigPreset.MOTORHOME_FLAT_TOW -> {
                when {
                    !activeVehicle.isUnhitchedSolo && !activeVehicle.isDrivingToadSolo -> RigModeTarget.TOAD_SOLO
                    activeVehicle.isDrivingToadSolo -> RigModeTarget.UNHITCHED_SOLO
                    else -> RigModeTarget.HITCHED_TOWING
                }
            }

            RigPreset.CARAVAN_4WD,
            RigPreset.CAMPER_TRAILER,
            RigPreset.HORSE_FLOAT_TRAILER,
            RigPreset.FIFTH_WHEELER -> {
                if (activeVehicle.isUnhitchedSolo) RigModeTarget.HITCHED_TOWING else RigModeTarget.UNHITCHED_SOLO
            }

            else -> RigModeTarget.HITCHED_TOWING
        }

        return setRigMode(nextTarget)
    }

    /**
     * The two computed flags cover every vehicle in the garage, not just the active one, and are
     * passed positionally after the two caller flags.
     */
    fun toVoiceRoutingContext(
        isWalkaroundActive: Boolean = false,
        hasPendingDetour: Boolean = false,
    ): VoiceRoutingContext {
        val vehicles = _state.value.vehicles
        return VoiceRoutingContext(
            isWalkaroundActive,
            hasPendingDetour,
            vehicles.any {
                it.category == GarageCategory.DAILY_RUNABOUT || it.rigProfile.preset == RigPreset.MOTORHOME_FLAT_TOW
            },
            vehicles.any { vehicle ->
                vehicle.rigProfile.preset == RigPreset.MOTORHOME ||
                    vehicle.rigProfile.preset == RigPreset.MOTORHOME_FLAT_TOW ||
                    vehicle.rigProfile.preset == RigPreset.CAMPERVAN
            },
        )
    }

    /**
     * A vehicle name is checked first. It is a case-insensitive substring match on nickname, model
     * name or preset short label, and the first vehicle in list order wins. A match switches the
     * active vehicle and ignores mode entirely.
     */
    fun applyVoiceTowingMode(mode: String?, vehicleName: String?): String = synchronized(lock) {
        if (!vehicleName.isNullOrBlank()) {
            val match = _state.value.vehicles.firstOrNull { vehicle ->
                vehicle.nickname.contains(vehicleName, ignoreCase = true) ||
                    vehicle.rigProfile.vehicleModelName.contains(vehicleName, ignoreCase = true) ||
                    vehicle.rigProfile.preset.shortLabel.contains(vehicleName, ignoreCase = true)
            }
            if (match != null) {
                setActiveVehicle(match.id)
                return@synchronized "Switched active vehicle to ${match.nickname}."
            }
        }

        // With no name match, mode applies to the active vehicle. A null or unrecognised mode
        // changes nothing but still returns the generic reply.
        val active = activeVehicle ?: return@synchronized "Your garage is empty. Add a vehicle first."
        when (mode?.lowercase()) {
            "towing" -> {
                setRigMode(RigModeTarget.HITCHED_TOWING)
                return@synchronized "Switched ${active.nickname} to towing mode."
            }
            "solo" -> {
                setRigMode(RigModeTarget.UNHITCHED_SOLO)
                return@synchronized "Switched ${active.nickname} to solo camp mode."
            }
            "solo_motorhome" -> {
                setRigMode(RigModeTarget.MOTORHOME_SOLO)
                return@synchronized "Switched to motorhome solo mode."
            }
            "solo_runabout" -> {
                setRigMode(RigModeTarget.TOAD_SOLO)
                return@synchronized "Switched to runabout solo mode."
            }
        }

        return@synchronized "Garage mode updated for ${active.nickname}."
    }

    /**
     * A blank description is rejected before any write. The new vehicle is always saved as active.
     */
    fun addVoiceVehicle(description: String, rigRole: String?): String = synchronized(lock) {
        val cleanDescription = description.trim()
        if (cleanDescription.isEmpty()) {
            return@synchronized "Tell me the vehicle name to add it to your garage."
        }

        // Unknown or null roles fall back to CARAVAN_4WD. Example: "flat_tow" gives preset
        // MOTORHOME_FLAT_TOW, and the category below gives DAILY_RUNABOUT.
        val preset = when (rigRole?.lowercase()) {
            "tow_vehicle", "caravan" -> RigPreset.CARAVAN_4WD
            "motorhome" -> RigPreset.MOTORHOME
            "flat_tow" -> RigPreset.MOTORHOME_FLAT_TOW
            "campervan" -> RigPreset.CAMPERVAN
            "bus", "coach" -> RigPreset.COACH_BUS
            "truck", "rigid_truck" -> RigPreset.GENERAL_ACCESS_TRUCK
            "heavy_truck" -> RigPreset.GENERAL_ACCESS_TRUCK
            "float", "trailer" -> RigPreset.HORSE_FLOAT_TRAILER
            "horse_float" -> RigPreset.HORSE_FLOAT_TRAILER
            else -> RigPreset.CARAVAN_4WD
        }
        // Category is mapped separately from preset, so "solo_car" yields a CARAVAN_4WD preset in
        // the DAILY_RUNABOUT category.
        val category = when (rigRole?.lowercase()) {
            "solo_car", "flat_tow" -> GarageCategory.DAILY_RUNABOUT
            "truck", "rigid_truck", "heavy_truck", "bus", "coach" -> GarageCategory.HEAVY_COMMERCIAL
            else -> GarageCategory.TOURING_RIG
        }

        // DAILY_RUNABOUT vehicles start with isUnhitchedSolo set, so a new runabout begins in solo
        // mode.
        val rigProfile = RigProfile.defaultForPreset(preset).copy(
            vehicleModelName = cleanDescription,
            isUnhitchedSolo = category == GarageCategory.DAILY_RUNABOUT
        )
        val vehicle = GarageVehicle(
            nickname = cleanDescription,
            category = category,
            rigProfile = rigProfile
        )
        saveVehicle(vehicle, makeActive = true)
        "Added $cleanDescription to your garage and made it active."
    }

    /**
     * A null or blank description targets the active vehicle. Otherwise the first case-insensitive
     * substring match on nickname or model name is removed.
     */
    fun removeVoiceVehicle(description: String?): String = synchronized(lock) {
        val vehicles = _state.value.vehicles
        if (vehicles.isEmpty()) return@synchronized "Your garage is empty."

        val vehicle = if (!description.isNullOrBlank()) {
            vehicles.firstOrNull {
                it.nickname.contains(description, ignoreCase = true) ||
                    it.rigProfile.vehicleModelName.contains(description, ignoreCase = true)
            }
        } else {
            _state.value.activeVehicle
        } ?: return@synchronized "I couldn't find $description in your garage."

        // The Boolean result is not checked; deleteVehicle also picks the next active vehicle.
        deleteVehicle(vehicle.id)
        "Removed ${vehicle.nickname} from your garage."
    }

    /**
     * An empty incoming list is ignored, so a sync can never clear the local garage. An active id
     * that matches none of the vehicles is replaced by the first vehicle inside persist.
     */
    fun replaceFromSync(vehicles: List<GarageVehicle>, activeVehicleId: String?) = synchronized(lock) {
        if (vehicles.isEmpty()) return@synchronized
        persist(vehicles, activeVehicleId)
    }

    private fun loadInitialState(): GarageState {
        val raw = storage.readVehiclesJson()
        // Legacy single-rig migration only runs when no garage JSON has been stored yet
        val loadedVehicles = if (!raw.isNullOrBlank()) {
            runCatching {
                val array = JSONArray(raw)
                List(array.length()) { index -> GarageVehicle.fromJson(array.getJSONObject(index)) }
            }.getOrDefault(emptyList())
        } else {
            val migratedRig = storage.loadLegacyFallbackRig()
            if (migratedRig != null) {
                val migratedVehicle = GarageVehicle(
                    id = "migrated_touring_rig",
                    nickname = migratedRig.vehicleModelName.ifBlank { migratedRig.preset.shortLabel },
                    category = if (migratedRig.preset == RigPreset.MOTORHOME_FLAT_TOW) {
                        GarageCategory.MOTORHOME_TOAD
                    } else {
                        GarageCategory.TOURING_RIG
                    },
                    rigProfile = migratedRig,
                    isDefault = true
                )
                // Writing both the JSON and the active id means the next start takes the JSON
                // branch instead of migrating again.
                val vehicles = listOf(migratedVehicle)
                writeVehicles(vehicles)
                storage.writeActiveVehicleId(migratedVehicle.id)
                vehicles
            } else {
                emptyList()
            }
        }
        // The stored id is kept only if it names a loaded vehicle; otherwise the first vehicle is
        // used, or null when there is none.
        val savedActiveId = storage.readActiveVehicleId()
            ?.takeIf { id -> loadedVehicles.any { it.id == id } }
            ?: loadedVehicles.firstOrNull()?.id

        return GarageState(
            vehicles = loadedVehicles,
            activeVehicleId = savedActiveId
        )
    }

    /**
     * The requested active id survives only if it is in the list. For example, persisting [A, B]
     * with "X" makes A active, and an empty list gives null. All storage writes happen before the
     * new state is published.
     */
    private fun persist(vehicles: List<GarageVehicle>, activeVehicleId: String?) {
        val safeActiveVehicleId = vehicles.firstOrNull { it.id == activeVehicleId }?.id ?: vehicles.firstOrNull()?.id
        writeVehicles(vehicles)
        storage.writeActiveVehicleId(safeActiveVehicleId)
        storage.syncLegacyActiveRig(vehicles.firstOrNull { it.id == safeActiveVehicleId }?.rigProfile)
        _state.value = GarageState(vehicles = vehicles, activeVehicleId = safeActiveVehicleId)
    }

    /**
     * The whole list is stored as one JSON array string. loadInitialState reads it back in the
     * same order through GarageVehicle.fromJson.
     */
    private fun writeVehicles(vehicles: List<GarageVehicle>) {
        val array = JSONArray().apply {
            vehicles.forEach { vehicle -> put(vehicle.toJson()) }
        }
        storage.writeVehiclesJson(array.toString())
    }
}

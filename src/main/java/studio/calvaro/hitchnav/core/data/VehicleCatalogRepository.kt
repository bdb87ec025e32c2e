/*
 * Loads vehicle and caravan specifications from bundled JSON catalog files, read through
 * MasterAssetLoader on the IO dispatcher. loadAllVehicles reads each vehicle catalog in turn, tags
 * every entry with that file's catalog kind and keeps only entries with a make or model. The
 * preset and flat-tow loaders then filter that combined list by kind. Caravans come from one
 * separate file that is parsed the same way. Nothing in this object is cached, and unreadable
 * files are skipped, so callers get partial or empty lists rather than exceptions.
 */
package studio.calvaro.hitchnav.core.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

object VehicleCatalogRepository {

    /**
     * List order sets result order, and each file's paired kind is stamped on every entry parsed
     * from it.
     */
    private val VEHICLE_FILES: List<Pair<String, VehicleCatalogKind>> = listOf(
        "vehicles.json" to VehicleCatalogKind.TOW_VEHICLE,
        "passenger_cars.json" to VehicleCatalogKind.PASSENGER_CAR,
        "motorhomes.json" to VehicleCatalogKind.MOTORHOME,
        "campervans.json" to VehicleCatalogKind.CAMPERVAN,
        "truck_coach.json" to VehicleCatalogKind.TRUCK_COACH,
        "flat_towed_vehicles.json" to VehicleCatalogKind.FLAT_TOW,
    )

    /** Vehicles from the catalogs that suit the given rig preset. */
    suspend fun loadVehiclesForPreset(context: Context, preset: RigPreset): List<VehicleSpecification> =
        withContext(Dispatchers.IO) {
            // This when has no else branch, so every preset must map to a kind set here. For
            // example, COACH_BUS keeps both truck/coach and motorhome entries.
            val kinds = when (preset) {
                RigPreset.MOTORHOME, RigPreset.MOTORHOME_FLAT_TOW -> setOf(VehicleCatalogKind.MOTORHOME)
                RigPreset.CAMPERVAN -> setOf(VehicleCatalogKind.CAMPERVAN)
                RigPreset.BUS_TRUCK_CONVERSION, RigPreset.GENERAL_ACCESS_TRUCK ->
                    setOf(VehicleCatalogKind.TRUCK_COACH)
                RigPreset.COACH_BUS -> setOf(VehicleCatalogKind.TRUCK_COACH, VehicleCatalogKind.MOTORHOME)
                RigPreset.CARAVAN_4WD, RigPreset.HORSE_FLOAT_TRAILER, RigPreset.CAMPER_TRAILER,
                RigPreset.FIFTH_WHEELER, RigPreset.SLIDE_ON_CAMPER ->
                    setOf(VehicleCatalogKind.TOW_VEHICLE, VehicleCatalogKind.PASSENGER_CAR)
            }
            // All six files are parsed even when only one kind survives the filter.
            loadAllVehicles(context).filter { it.catalogKind in kinds }
        }

    /** Vehicles from the flat-tow and passenger car catalogs. */
    suspend fun loadFlatTowCars(context: Context): List<VehicleSpecification> =
        withContext(Dispatchers.IO) {
            loadAllVehicles(context).filter {
                it.catalogKind == VehicleCatalogKind.FLAT_TOW ||
                    it.catalogKind == VehicleCatalogKind.PASSENGER_CAR
            }
        }

    suspend fun loadAllVehicles(context: Context): List<VehicleSpecification> =
        withContext(Dispatchers.IO) {
            val result = ArrayList<VehicleSpecification>()
            for ((file, kind) in VEHICLE_FILES) {
                // A null read skips only this file, and the remaining catalogs still load.
                val raw = MasterAssetLoader.readJsonText(context, file, file, "VehicleCatalog") ?: continue
                // Strip a leading byte order mark before parsing
                val text = raw.trimStart('\uFEFF').trim()
                // Malformed JSON drops the whole file silently instead of failing the call.
                val arr = runCatching { JSONArray(text) }.getOrNull() ?: continue
                for (i in 0 until arr.length()) {
                    // Array elements that are not objects are ignored.
                    val obj = arr.optJSONObject(i) ?: continue
                    val spec = VehicleSpecification.fromJson(obj, kind)
                    // An entry is kept if either field has text, so make "" with model "X"
                    // survives.
                    if (spec.make.isNotBlank() || spec.model.isNotBlank()) {
                        result.add(spec)
                    }
                }
            }
            result
        }

    /** Caravan models from the caravan catalog. */
    suspend fun loadCaravans(context: Context): List<CaravanSpecification> =
        withContext(Dispatchers.IO) {
            val result = ArrayList<CaravanSpecification>()
            // A missing caravan file returns an empty list.
            val raw = MasterAssetLoader.readJsonText(context, "caravans.json", "caravans.json", "VehicleCatalog")
                ?: return@withContext result
            // Strip a leading byte order mark before parsing
            val text = raw.trimStart('\uFEFF').trim()
            val arr = runCatching { JSONArray(text) }.getOrNull() ?: return@withContext result
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val spec = CaravanSpecification.fromJson(obj)
                if (spec.make.isNotBlank() || spec.model.isNotBlank()) {
                    result.add(spec)
                }
            }
            result
        }
}

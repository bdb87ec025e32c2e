/*
 * Persists garage vehicles as one JSON string and the active vehicle id in a private
 * SharedPreferences file, and mirrors the active rig into RigProfileStorage. Callers serialize and
 * parse the vehicle list themselves; this class only stores and returns the raw text. Every write
 * uses apply, so it is queued rather than finished when the call returns.
 */
package studio.calvaro.hitchnav.core.data

import android.content.Context

/**
 * SharedPreferences implementation of the garage storage boundary.
 */
class SharedPrefsGarageStorage(context: Context) : GarageStorage {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun readVehiclesJson(): String? = prefs.getString(KEY_VEHICLES_JSON, null)

    override fun writeVehiclesJson(json: String) {
        prefs.edit().putString(KEY_VEHICLES_JSON, json).apply()
    }

    override fun readActiveVehicleId(): String? = prefs.getString(KEY_ACTIVE_VEHICLE_ID, null)

    override fun writeActiveVehicleId(id: String?) {
        prefs.edit().apply {
            // A null id removes the key, so a later read returns null instead of a stored value.
            if (id == null) remove(KEY_ACTIVE_VEHICLE_ID) else putString(KEY_ACTIVE_VEHICLE_ID, id)
        }.apply()
    }

    /**
     * Reads from RigProfileStorage, not from this class's preferences file.
     */
    override fun loadLegacyFallbackRig(): RigProfile? = RigProfileStorage.loadIfSaved(appContext)

    /**
     * Null clears the rig in RigProfileStorage instead of saving one.
     */
    override fun syncLegacyActiveRig(rig: RigProfile?) {
        if (rig == null) {
            RigProfileStorage.clear(appContext)
        } else {
            RigProfileStorage.save(appContext, rig)
        }
    }

    companion object {
        private const val PREFS_NAME = "hitchnav_garage_prefs"
        private const val KEY_VEHICLES_JSON = "saved_garage_vehicles"
        private const val KEY_ACTIVE_VEHICLE_ID = "active_garage_vehicle_id"
    }
}

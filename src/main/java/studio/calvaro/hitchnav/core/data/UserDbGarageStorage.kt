/*
 * Keeps the garage's vehicles as rows in UserDatabase, and each row stores the vehicle's JSON
 * spec. The constructor copies vehicles once from the older SharedPreferences storage. Reads
 * rebuild a JSON array from the rows, and writes turn a JSON array back into rows with the active
 * flag set from the cached or stored active id. Database and parsing errors are swallowed
 * throughout. The legacy rig methods pass straight through to the preferences storage.
 */
package studio.calvaro.hitchnav.core.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class UserDbGarageStorage(
    private val userDatabase: UserDatabase,
    context: Context
) : GarageStorage {
    
    /**
     * Keeping the application context means the passed-in context, such as an Activity, is not
     * held for the life of this object.
     */
    private val appContext: Context = context.applicationContext
    private val legacyPrefs = SharedPrefsGarageStorage(appContext)
    /**
     * Set by writeActiveVehicleId and read first by writeVehiclesJson. It is volatile so that a
     * value written on one thread is seen on others.
     */
    @Volatile
    private var lastActiveId: String? = null

    init {
        migrateLegacyPrefsIfNeeded()
    }

    private fun migrateLegacyPrefsIfNeeded() {
        // Any failure skips markMigratedV8, so the import is tried again the next time this class
        // is constructed. The return inside this inline lambda leaves the whole function.
        runCatching {
            if (userDatabase.hasMigratedV8()) return
            
            // Legacy data is only imported into an empty table
            val current = userDatabase.loadGarageVehicles()
            // Rows already in the database win, and legacy data is ignored if any exist.
            if (current.isEmpty()) {
                val legacyVehicles = legacyPrefs.readVehiclesJson()
                val legacyActive = legacyPrefs.readActiveVehicleId()
                if (!legacyVehicles.isNullOrBlank()) {
                    val arr = JSONArray(legacyVehicles)
                    val rows = buildList(arr.length()) {
                        val nowMs = System.currentTimeMillis()
                        for (i in 0 until arr.length()) {
                            val v = GarageVehicle.fromJson(arr.getJSONObject(i))
                            // A row is active when it matches the legacy id, or when there is no
                            // legacy id and it is at index 0. If the legacy id matches no vehicle,
                            // no row is flagged, and readActiveVehicleId then reports the first
                            // row.
                            add(
                                GarageVehicleRow(
                                    id = v.id,
                                    name = v.nickname,
                                    preset = v.rigProfile.preset.name,
                                    specJson = v.toJson().toString(),
                                    isActive = v.id == legacyActive || (legacyActive == null && i == 0),
                                    isFleetLocked = v.isFleetLocked,
                                    updatedAtMs = nowMs
                                )
                            )
                        }
                    }
                    if (rows.isNotEmpty()) {
                        userDatabase.saveGarageVehiclesAtomic(rows)
                    }
                }
            }
            // The flag is set even when nothing was imported, so the import never runs again once
            // it completes.
            userDatabase.markMigratedV8()
        }
    }

    override fun readVehiclesJson(): String? {
        // A database failure reads the same as an empty garage, and both return null.
        val rows = runCatching { userDatabase.loadGarageVehicles() }.getOrDefault(emptyList())
        if (rows.isEmpty()) return null
        val arr = JSONArray()
        rows.forEach { row ->
            runCatching {
                val obj = JSONObject(row.specJson)
                // The row's isFleetLocked column overrides any value stored inside the spec JSON.
                obj.put("isFleetLocked", row.isFleetLocked)
                arr.put(obj)
            }
        }
        return arr.toString()
    }

    override fun writeVehiclesJson(json: String) {
        val nowMs = System.currentTimeMillis()
        // Unparsable input is ignored, and nothing is written.
        val arr = runCatching { JSONArray(json) }.getOrNull() ?: return
        val active = lastActiveId ?: readActiveVehicleId()
        val rows = buildList(arr.length()) {
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped but still use up their index. If element 0 is
                // skipped, the "first vehicle becomes active" fallback marks no row.
                val o = arr.optJSONObject(i) ?: continue
                val v = GarageVehicle.fromJson(o)
                add(
                    GarageVehicleRow(
                        id = v.id,
                        name = v.nickname,
                        preset = v.rigProfile.preset.name,
                        specJson = v.toJson().toString(),
                        isActive = v.id == active || (active == null && i == 0),
                        isFleetLocked = v.isFleetLocked,
                        updatedAtMs = nowMs
                    )
                )
            }
        }
        // Save errors are swallowed, so callers never see a failure.
        runCatching { userDatabase.saveGarageVehiclesAtomic(rows) }
    }

    override fun readActiveVehicleId(): String? {
        val rows = runCatching { userDatabase.loadGarageVehicles() }.getOrDefault(emptyList())
        val active = rows.firstOrNull { it.isActive }?.id
        // If no row is flagged, the first row is used. An empty table gives null.
        return active ?: rows.firstOrNull()?.id
    }

    override fun writeActiveVehicleId(id: String?) {
        // The id is cached before any database work, so later vehicle writes use it even if the
        // save below fails.
        lastActiveId = id
        val rows = runCatching { userDatabase.loadGarageVehicles() }.getOrDefault(emptyList())
        if (rows.isNotEmpty()) {
            // A null or unknown id clears every flag, and readActiveVehicleId then falls back to
            // the first row.
            val updated = rows.map { it.copy(isActive = it.id == id) }
            runCatching { userDatabase.saveGarageVehiclesAtomic(updated) }
        }
    }

    override fun loadLegacyFallbackRig(): RigProfile? {
        return legacyPrefs.loadLegacyFallbackRig()
    }

    override fun syncLegacyActiveRig(rig: RigProfile?) {
        legacyPrefs.syncLegacyActiveRig(rig)
    }
}

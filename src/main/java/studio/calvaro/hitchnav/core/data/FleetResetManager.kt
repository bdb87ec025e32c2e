/*
 * Clears one hirer's data: the store wipes partition B and returns the count of fleet vehicles it
 * kept, then the listed preference groups and databases are removed when a context exists.
 */
package studio.calvaro.hitchnav.core.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FleetResetManager(
    private val store: FleetVaultStore,
    private val context: Context? = null,
) {
    /**
     * Runs on the IO dispatcher because preference edits and database deletion touch disk.
     */
    suspend fun performNewHirerReset(): FleetResetSummary = withContext(Dispatchers.IO) {
        val preservedFleet = store.wipePartitionBAtomic()
        // With a null context only the store is wiped and preferences and databases stay.
        context?.applicationContext?.let { app ->
            PARTITION_B_PREF_GROUPS.forEach { name ->
                runCatching {
                    app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().apply()
                }
            }
            PARTITION_B_EXTRA_DBS.forEach { dbName ->
                runCatching { app.deleteDatabase(dbName) }
            }
        }
        FleetResetSummary(
            preservedFleetVehicles = preservedFleet,
            wipedPartitionB = true,
        )
    }

    companion object {
        val PARTITION_B_PREF_GROUPS = listOf(
            "hitchnav_trip_guardian",
            "hitchnav_rig_pair_prefs",
            "hitchnav_logbook_prefs",
            "hitchnav_logbook_state",
            "hitchnav_user_prefs",
        )
        val PARTITION_B_EXTRA_DBS = listOf(
            "route_search_history.db",
            "roadside_assistance.db",
        )
    }
}

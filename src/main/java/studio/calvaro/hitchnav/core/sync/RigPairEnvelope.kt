/*
 * Serializes and parses a versioned JSON snapshot of vehicles, trips, spots, log entries,
 * favourite ids and deletion tombstones passed between the mobile side and the RIG. toJsonString
 * writes every field, and fromJsonString reverses it. Parsing is lenient: it drops array entries
 * that are not objects, blank favourites and tombstones with no positive timestamp. Item objects
 * pass through unchanged, so none of their fields are checked here; the merge engine reads their
 * id and timestamps later.
 */
package studio.calvaro.hitchnav.core.sync

import org.json.JSONArray
import org.json.JSONObject

/**
 * Envelope version 1 — JSON-safe blob exchanged between mobile + RIG.
 *
 * Items stay as [JSONObject].
 */
data class RigPairEnvelope(
    val schemaVersion: Int = 1,
    val app: String = "hitchnav",
    val updatedAtMs: Long = System.currentTimeMillis(),
    /** Timestamp of the last RIG-side change; decides which activeVehicleId wins on merge. */
    val rigUpdatedAtMs: Long = 0L,
    val activeVehicleId: String? = null,
    val vehicles: List<JSONObject> = emptyList(),
    val savedTrips: List<JSONObject> = emptyList(),
    val markedSpots: List<JSONObject> = emptyList(),
    val logBookEntries: List<JSONObject> = emptyList(),
    val favouritePoiIds: List<String> = emptyList(),
    /** id → deleted timestamp ms. */
    val deletedIds: Map<String, Long> = emptyMap(),
) {
    fun toJsonString(): String {
        val root = JSONObject()
        root.put("schemaVersion", schemaVersion)
        root.put("app", app)
        root.put("updatedAtMs", updatedAtMs)
        root.put("rigUpdatedAtMs", rigUpdatedAtMs)
        // In org.json, put with a Kotlin null would remove the key, so JSONObject.NULL is written
        // to keep the key present with an explicit JSON null.
        root.put("activeVehicleId", activeVehicleId ?: JSONObject.NULL)

        fun array(list: List<JSONObject>): JSONArray = JSONArray().apply {
            list.forEach { put(it) }
        }
        root.put("vehicles", array(vehicles))
        root.put("savedTrips", array(savedTrips))
        root.put("markedSpots", array(markedSpots))
        root.put("logBookEntries", array(logBookEntries))

        val favs = JSONArray()
        favouritePoiIds.forEach { favs.put(it) }
        root.put("favouritePoiIds", favs)

        val deleted = JSONObject()
        // Tombstones are written as one object keyed by id, with the deletion time in milliseconds
        // as the value.
        deletedIds.forEach { (id, at) -> deleted.put(id, at) }
        root.put("deletedIds", deleted)

        return root.toString()
    }

    companion object {
        /** Returns null for unparseable input or a schema version other than 1. */
        fun fromJsonString(jsonText: String): RigPairEnvelope? {
            // Any exception from malformed JSON is caught here and turns into a null result
            // through getOrNull.
            return runCatching {
                val root = JSONObject(jsonText)
                // A missing version reads as -1 and is rejected; because runCatching is inline,
                // this return exits fromJsonString directly.
                if (root.optInt("schemaVersion", -1) != 1) return null

                fun readObjList(name: String): List<JSONObject> {
                    val arr = root.optJSONArray(name) ?: return emptyList()
                    return buildList {
                        for (i in 0 until arr.length()) {
                            // optJSONObject yields null for numbers, strings or nulls in the
                            // array, and continue skips them so one stray entry does not abort the
                            // whole list.
                            add(arr.optJSONObject(i) ?: continue)
                        }
                    }
                }

                val favourites = buildList {
                    val arr = root.optJSONArray("favouritePoiIds")
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            // optString turns non-string entries into text, so ["  a1 ", "", 5]
                            // becomes ["a1", "5"] after trimming and dropping blanks.
                            val s = arr.optString(i, "")
                            if (s.trim().isNotEmpty()) add(s.trim())
                        }
                    }
                }

                val deleted = buildMap<String, Long> {
                    val d = root.optJSONObject("deletedIds") ?: return@buildMap
                    d.keys().forEach { id ->
                        val at = d.optLong(id, 0L)
                        // Keys that are not numbers read as 0, so such tombstones are dropped
                        // along with zero or negative times; the merge also ignores times that are
                        // not positive.
                        if (id.isNotBlank() && at > 0L) put(id, at)
                    }
                }

                RigPairEnvelope(
                    schemaVersion = 1,
                    app = root.optString("app", "hitchnav").ifBlank { "hitchnav" },
                    updatedAtMs = root.optLong("updatedAtMs", System.currentTimeMillis()),
                    rigUpdatedAtMs = root.optLong("rigUpdatedAtMs", 0L),
                    activeVehicleId = if (root.isNull("activeVehicleId")) null
                    else root.optString("activeVehicleId", "").trim().takeIf { it.isNotBlank() },
                    vehicles = readObjList("vehicles"),
                    savedTrips = readObjList("savedTrips"),
                    markedSpots = readObjList("markedSpots"),
                    logBookEntries = readObjList("logBookEntries"),
                    favouritePoiIds = favourites,
                    deletedIds = deleted,
                )
            }.getOrNull()
        }
    }
}

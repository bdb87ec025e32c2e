/*
 * Combines a local and a remote envelope into one. Tombstones from both sides are unioned first,
 * keeping the latest deletion time per id. That map then filters each item list, which is merged
 * by id so the newer item timestamp wins. Favourites are unioned and then filtered, and the active
 * vehicle follows the side with the later RIG timestamp.
 */
package studio.calvaro.hitchnav.core.sync

import java.util.LinkedHashMap
import java.util.LinkedHashSet
import org.json.JSONObject

/**
 * Merge: union by id, newer item timestamp wins, deletes suppress resurrection.
 */
object RigPairMergeEngine {

    fun merge(local: RigPairEnvelope, remote: RigPairEnvelope): RigPairEnvelope {
        val mergedDeletes = mutableMapOf<String, Long>()
        local.deletedIds.forEach { (id, at) ->
            if (at > 0L) mergedDeletes[id] = maxOf(mergedDeletes[id] ?: 0L, at)
        }
        remote.deletedIds.forEach { (id, at) ->
            if (at > 0L) mergedDeletes[id] = maxOf(mergedDeletes[id] ?: 0L, at)
        }

        // On a tie the local choice stays, and the other side fills in if the preferred id is
        // null. For example, remote 200 against local 100 takes the remote id, or the local one if
        // the remote id is null.
        val activeVehicleId =
            if (remote.rigUpdatedAtMs > local.rigUpdatedAtMs) {
                remote.activeVehicleId ?: local.activeVehicleId
            } else {
                local.activeVehicleId ?: remote.activeVehicleId
            }

        val vehicles = mergeAdditive(local.vehicles, remote.vehicles, mergedDeletes)
        val savedTrips = mergeAdditive(local.savedTrips, remote.savedTrips, mergedDeletes)
        val markedSpots = mergeAdditive(local.markedSpots, remote.markedSpots, mergedDeletes)
        val logBookEntries = mergeAdditive(local.logBookEntries, remote.logBookEntries, mergedDeletes)

        val favouritePoiIds = LinkedHashSet<String>().apply {
            addAll(local.favouritePoiIds)
            addAll(remote.favouritePoiIds)
        }.filterNot { mergedDeletes.containsKey(it) }

        // Including the current time means the merged updatedAtMs is never earlier than the moment
        // of the merge.
        val newest = maxOf(local.updatedAtMs, remote.updatedAtMs, System.currentTimeMillis())

        return RigPairEnvelope(
            schemaVersion = 1,
            app = "hitchnav",
            updatedAtMs = newest,
            rigUpdatedAtMs = maxOf(local.rigUpdatedAtMs, remote.rigUpdatedAtMs),
            activeVehicleId = activeVehicleId,
            vehicles = vehicles,
            savedTrips = savedTrips,
            markedSpots = markedSpots,
            logBookEntries = logBookEntries,
            favouritePoiIds = favouritePoiIds,
            deletedIds = mergedDeletes,
        )
    }

    private fun mergeAdditive(
        localList: List<JSONObject>,
        remoteList: List<JSONObject>,
        deletedIds: Map<String, Long>,
    ): List<JSONObject> {
        val byId = LinkedHashMap<String, JSONObject>()
        (localList + remoteList).forEach { item -> consider(deletedIds, byId, item) }
        // The sort is stable, so items with equal timestamps keep their first-seen order, with
        // local items before remote ones.
        return byId.values.sortedByDescending { itemTimestamp(it) }
    }

    private fun consider(
        deletedIds: Map<String, Long>,
        byId: LinkedHashMap<String, JSONObject>,
        item: JSONObject,
    ) {
        val id = item.optString("id", "").trim()
        if (id.isEmpty()) return
        val ts = itemTimestamp(item)
        val deletedAt = deletedIds[id] ?: 0L
        // Only a deletion strictly later than the item removes it. With a tombstone at 500, an
        // item at 400 is dropped and an item at 500 is kept.
        if (deletedAt > ts) return
        val existing = byId[id]
        // Using >= lets the item seen later win ties, so a remote copy replaces a local copy with
        // the same timestamp.
        if (existing == null || ts >= itemTimestamp(existing)) {
            byId[id] = item
        }
    }

    private fun itemTimestamp(item: JSONObject): Long {
        val u = item.optLong("updatedAtMs", 0L)
        // Without either timestamp the value is 0, so any positive tombstone for that id removes
        // the item.
        if (u > 0L) return u
        return item.optLong("timestampMs", 0L)
    }
}

/*
 * Keeps this phone's pairing state in shared preferences and exposes it as a StateFlow. It packs
 * the garage vehicles, planned trips, marked spots, log book entries, favourites and trip
 * tombstones into a portable envelope, and merges envelopes back into local storage. Creating,
 * joining and unpairing all reset the synced version to 0, so the next syncNow first pulls and
 * merges the remote encrypted copy. It then uploads the merged state with an expected version and
 * retries once after a 409 by merging the server's copy. Importing a file follows the same export,
 * merge and apply path without any network.
 */
package studio.calvaro.hitchnav.core.sync

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import studio.calvaro.hitchnav.core.data.GarageRepository
import studio.calvaro.hitchnav.core.data.GarageVehicle
import studio.calvaro.hitchnav.core.data.HitchHttpClient
import studio.calvaro.hitchnav.core.data.LogBookEntryRecord
import studio.calvaro.hitchnav.core.data.UserDatabase

/** Manages Rig Pair state, cloud sync (encrypted blob), and local merge logic. */
class RigPairSyncClient(
    context: Context,
    private val userDatabase: UserDatabase,
    private val garageRepository: GarageRepository,
) {
    /**
     * Holds the pairing fields plus the rig timestamp, favourite ids and deletion tombstones; the
     * application context keeps this client from holding an activity.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Read synchronously at construction; isSyncing and statusMessage are never written to prefs,
     * so after a restart they take RigPairUiState's defaults.
     */
    private val _state = MutableStateFlow(loadInitialState())
    val state: StateFlow<RigPairUiState> = _state.asStateFlow()

    /** Bumped on every local change so a running sync can tell whether data changed under it. */
    @Volatile
    private var localChangeCount = 0L

    private fun loadInitialState(): RigPairUiState = RigPairUiState(
        pairingCode = prefs.getString(KEY_PAIR_CODE, "") ?: "",
        lastSyncedVersion = prefs.getInt(KEY_SYNC_VERSION, 0),
        lastSyncedAtMs = prefs.getLong(KEY_SYNC_AT_MS, 0L),
        hasPendingLocalChanges = prefs.getBoolean(KEY_PENDING_CHANGES, false),
    )

    /**
     * apply() writes asynchronously, so a crash right after a state change can lose it; only the
     * four persisted fields are saved.
     */
    private fun persistState(st: RigPairUiState) {
        prefs.edit()
            .putString(KEY_PAIR_CODE, st.pairingCode)
            .putInt(KEY_SYNC_VERSION, st.lastSyncedVersion)
            .putLong(KEY_SYNC_AT_MS, st.lastSyncedAtMs)
            .putBoolean(KEY_PENDING_CHANGES, st.hasPendingLocalChanges)
            .apply()
    }

    /**
     * Version 0 makes the next syncNow fetch the remote blob first, and pending is true because
     * this phone's data has never been uploaded.
     */
    fun createNewRigPair(): String {
        val code = RigPairCrypto.generatePairingCode()
        // Persisting inside the update lambda keeps prefs in step with the value just computed.
        _state.update {
            it.copy(
                pairingCode = code,
                lastSyncedVersion = 0,
                hasPendingLocalChanges = true,
                statusMessage = "Created Rig Pair $code. Tap Sync Now when online.",
            ).also { next -> persistState(next) }
        }
        return code
    }

    fun joinRigPair(rawCode: String): Boolean {
        val normalized = rawCode.trim().uppercase()
        // Only the normalized form is length-checked; the stored code is the trimmed upper-case
        // input as typed.
        if (RigPairCrypto.normalizePairingCode(normalized).length < 8) {
            _state.update { it.copy(statusMessage = "Enter the full pairing code (e.g. KOALA-7429-GUM-8316).") }
            return false
        }
        // Pending is false and version is 0, so the joining phone pulls and merges the remote copy
        // before its own data counts as changed.
        _state.update {
            it.copy(
                pairingCode = normalized,
                lastSyncedVersion = 0,
                hasPendingLocalChanges = false,
                statusMessage = "Joined Rig Pair. Tap Sync Now to fetch your trips and rig.",
            ).also { next -> persistState(next) }
        }
        return true
    }

    /**
     * Clears only pairing and sync metadata; the database, garage, favourites and tombstones are
     * left as they are.
     */
    fun unpair() {
        _state.update {
            it.copy(
                pairingCode = "",
                lastSyncedVersion = 0,
                lastSyncedAtMs = 0L,
                hasPendingLocalChanges = false,
                statusMessage = "Unpaired this phone. Your saved trips stay on this device.",
            ).also { next -> persistState(next) }
        }
    }

    fun markLocalChangePending() {
        // With no pairing code there is nothing to sync, so the flag is left unchanged.
        if (_state.value.pairingCode.isBlank()) return
        localChangeCount++
        _state.update { it.copy(hasPendingLocalChanges = true).also { next -> persistState(next) } }
    }

    /**
     * The tombstone is saved first and travels in the envelope's deletedIds, which
     * applyMergedEnvelope deletes on every phone that merges it.
     */
    suspend fun recordTripDeleted(tripId: String) {
        val deleted = loadDeletedIds()
        deleted[tripId] = System.currentTimeMillis()
        saveDeletedIds(deleted)
        userDatabase.deletePlannedTrip(tripId)
        markLocalChangePending()
    }

    /** Build the current portable envelope from the local database and garage. */
    suspend fun exportLocalEnvelope(): RigPairEnvelope = withContext(Dispatchers.IO) {
        // Takes the garage snapshot current at call time.
        val garage = garageRepository.state.value
        val vehicles = garage.vehicles.map { v ->
            v.toJson().apply {
                // Every vehicle gets the single rig-wide timestamp rather than a per-vehicle time.
                put("updatedAtMs", prefs.getLong(KEY_RIG_UPDATED_MS, 0L))
            }
        }
        val trips = userDatabase.loadPlannedTrips().map { r ->
            JSONObject().apply {
                put("id", r.id)
                put("title", r.title)
                // Unparseable stopsJson becomes an empty array, and applyMergedEnvelope skips
                // trips with no stops, so such a trip is never recreated elsewhere.
                put("stops", runCatching { JSONArray(r.stopsJson) }.getOrDefault(JSONArray()))
                put("updatedAtMs", r.updatedAtMs)
            }
        }
        val markedSpots = userDatabase.loadMarkedSpots().map { r ->
            JSONObject().apply {
                put("id", r.id)
                put("timestampMs", r.timestampMs)
                // Spots have no separate edit time, so their creation time doubles as updatedAtMs.
                put("updatedAtMs", r.timestampMs)
                put("label", r.label)
                put("lat", r.lat)
                put("lon", r.lon)
                put("category", r.category)
                put("notes", r.notes)
                put("accuracyMeters", r.accuracyMeters)
                put("outgoingTrailJson", r.outgoingTrailJson)
                put("travelMode", r.travelMode)
            }
        }
        // At most 200 entries are exported, so any beyond what loadLogBookEntries returns never
        // reach the other phone.
        val logBookEntries = userDatabase.loadLogBookEntries(200).map { r ->
            JSONObject().apply {
                put("id", r.id)
                put("timestampMs", r.timestampMs)
                put("updatedAtMs", r.timestampMs)
                put("vehicleId", r.vehicleId)
                put("vehicleModelName", r.vehicleModelName)
                put("entryType", r.entryType)
                // Null fields are left out; on apply a missing string reads as empty and then
                // null, and a missing number reads as NaN and then null, so nulls survive the
                // round trip.
                r.stationName?.let { put("stationName", it) }
                r.fuelType?.let { put("fuelType", it) }
                r.effectivePriceCents?.let { put("effectivePriceCents", it) }
                r.totalCostDollars?.let { put("totalCostDollars", it) }
                r.volumeLitres?.let { put("volumeLitres", it) }
                r.odometerKm?.let { put("odometerKm", it) }
                r.notes?.let { put("notes", it) }
            }
        }
        // Positional arguments: schema version 1, app tag, export time, rig timestamp, active
        // vehicle, then the collections, favourites and tombstones.
        RigPairEnvelope(
            1,
            "hitchnav",
            System.currentTimeMillis(),
            prefs.getLong(KEY_RIG_UPDATED_MS, 0L),
            garage.activeVehicleId,
            vehicles,
            trips,
            markedSpots,
            logBookEntries,
            loadFavourites(),
            loadDeletedIds(),
        )
    }

    /**
     * Only a failed parse yields a failure Result; other exceptions propagate. The success value
     * is the merged trip count, not the number of new trips.
     */
    suspend fun importEnvelopeJson(jsonText: String): Result<Int> = withContext(Dispatchers.IO) {
        val imported = RigPairEnvelope.fromJsonString(jsonText)
            ?: return@withContext Result.failure(IllegalArgumentException("Not a valid .hitchnav.json file."))
        val local = exportLocalEnvelope()
        val merged = RigPairMergeEngine.merge(local, imported)
        applyMergedEnvelope(merged)
        // Makes the next sync upload the imported data; this does nothing when the phone is
        // unpaired.
        markLocalChangePending()
        Result.success(merged.savedTrips.size)
    }

    /** Pulls and merges the remote blob on first sync, then uploads the encrypted merged state. */
    suspend fun syncNow(): Boolean = withContext(Dispatchers.IO) {
        // The code is read once, so an unpair or join during the sync does not change the target
        // of this run.
        val code = _state.value.pairingCode
        if (code.isBlank()) return@withContext false
        val changeCountAtStart = localChangeCount
        // isSyncing is cleared on both the success and the failure path.
        _state.update { it.copy(isSyncing = true, statusMessage = "Encrypting and syncing…") }

        val result = runCatching {
            // Both phones derive the same pairId from the same code, so they address the same
            // server record.
            val keys = RigPairCrypto.deriveRigPairKeys(code)
            val url = "https://sync-api.example/api/rig-pair/${keys.pairId}"

            // 1) On first sync, pull remote blob (if any) and merge into local state.
            var localEnvelope = exportLocalEnvelope()
            var expectedVersion = _state.value.lastSyncedVersion
            // A nonzero version skips the fetch; remote changes then arrive only through a 409
            // conflict response.
            if (expectedVersion == 0) {
                val get = Request.Builder()
                    .url(url)
                    .header("User-Agent", "HitchNav-Android/2.0 (+https://app.example)")
                    .get()
                    .build()
                HitchHttpClient.shared.newCall(get).execute().use { resp ->
                    if (resp.code == 404) return@use
                    if (!resp.isSuccessful) {
                        throw IllegalStateException("Sync fetch failed (${resp.code})")
                    }
                    // An empty or non-JSON body throws here, and runCatching routes it to the
                    // failure branch.
                    val body = JSONObject(resp.body?.string().orEmpty())
                    val iv = body.optString("iv", "")
                    val ciphertext = body.optString("ciphertext", "")
                    if (iv.isNotBlank() && ciphertext.isNotBlank()) {
                        val plaintext = RigPairCrypto.decryptJson(code, iv, ciphertext)
                        RigPairEnvelope.fromJsonString(plaintext)?.let { remote ->
                            localEnvelope = RigPairMergeEngine.merge(localEnvelope, remote)
                        }
                    }
                    // The server version is taken even when iv or ciphertext is missing and no
                    // merge happened.
                    expectedVersion = body.optInt("version", 0)
                }
            }

            // 2) Upload merged state with optimistic concurrency.
            var newVersion = expectedVersion
            var newUpdatedAt = System.currentTimeMillis()
            var synced = false
            var attempts = 0
            // At most two PUTs are sent. Example: the first returns 409 with version 5, the copies
            // merge and the retry sends expectedVersion 5; a second 409 ends the loop unsynced.
            while (attempts < 2) {
                // Encryption is redone on each attempt so the retry carries the envelope that
                // includes the conflict merge.
                val enc = RigPairCrypto.encryptJson(code, localEnvelope.toJsonString())
                val putBody = JSONObject().apply {
                    put("expectedVersion", expectedVersion)
                    put("iv", enc.ivBase64)
                    put("ciphertext", enc.ciphertextBase64)
                }.toString().toRequestBody(jsonMedia)

                val put = Request.Builder()
                    .url(url)
                    .header("User-Agent", "HitchNav-Android/2.0 (+https://app.example)")
                    .put(putBody)
                    .build()

                HitchHttpClient.shared.newCall(put).execute().use { putResp ->
                    when {
                        putResp.isSuccessful -> {
                            val body = JSONObject(putResp.body?.string().orEmpty())
                            // If the server omits these fields, the code assumes expectedVersion +
                            // 1 and the current time.
                            newVersion = body.optInt("version", expectedVersion + 1)
                            newUpdatedAt = body.optLong("updatedAtMs", System.currentTimeMillis())
                            synced = true
                        }
                        putResp.code == 409 -> {
                            val body = JSONObject(putResp.body?.string().orEmpty())
                            val iv = body.optString("iv", "")
                            val ciphertext = body.optString("ciphertext", "")
                            if (iv.isNotBlank() && ciphertext.isNotBlank()) {
                                val plaintext = RigPairCrypto.decryptJson(code, iv, ciphertext)
                                RigPairEnvelope.fromJsonString(plaintext)?.let { remote ->
                                    localEnvelope = RigPairMergeEngine.merge(localEnvelope, remote)
                                }
                            }
                            // A 409 body carries the server's current blob and version, which the
                            // retry uses as its new expectation.
                            expectedVersion = body.optInt("version", 0)
                        }
                        else -> {
                            throw IllegalStateException("Sync upload failed (${putResp.code})")
                        }
                    }
                }
                if (synced) break
                attempts++
            }

            // Throws an IllegalStateException whose message ends up in the offline status text.
            check(synced) {
                "Could not resolve sync conflict — please try again."
            }

            // 3) Apply merged state locally, folding in anything saved locally while syncing.
            applyMergedEnvelope(RigPairMergeEngine.merge(exportLocalEnvelope(), localEnvelope))
            val changedDuringSync = localChangeCount != changeCountAtStart

            // Pending is cleared only after a confirmed upload and a local apply, and only when
            // nothing changed locally during the sync.
            _state.update {
                it.copy(
                    lastSyncedVersion = newVersion,
                    lastSyncedAtMs = newUpdatedAt,
                    hasPendingLocalChanges = changedDuringSync,
                    isSyncing = false,
                    statusMessage = "Synced (v$newVersion) — ${localEnvelope.savedTrips.size} trips up to date.",
                ).also { next -> persistState(next) }
            }
            true
        }

        // Any error, including network, decryption or JSON failures, keeps pending true. A failure
        // before applyMergedEnvelope leaves local storage untouched.
        result.onFailure { err ->
            _state.update {
                it.copy(
                    isSyncing = false,
                    statusMessage = "Waiting to sync offline (${err.message ?: "no signal"}).",
                    hasPendingLocalChanges = true,
                ).also { next -> persistState(next) }
            }
        }
        result.getOrDefault(false)
    }

    /**
     * Writes the merged envelope into the garage, database and prefs; it is used by both import
     * and sync.
     */
    private suspend fun applyMergedEnvelope(merged: RigPairEnvelope) {
        val localRigsMs = prefs.getLong(KEY_RIG_UPDATED_MS, 0L)
        if (merged.vehicles.isNotEmpty()) {
            // Uses >=, so equal timestamps still take the merged vehicles. Example: local 1000 and
            // merged 1000 replaces the garage, and an empty local garage always accepts them.
            val remoteNewer = merged.rigUpdatedAtMs >= localRigsMs ||
                garageRepository.state.value.vehicles.isEmpty()
            if (remoteNewer) {
                val vehicles = merged.vehicles.map { GarageVehicle.fromJson(it) }
                garageRepository.replaceFromSync(vehicles, merged.activeVehicleId)
                // Records the adopted rig timestamp so later exports and comparisons use it.
                prefs.edit().putLong(KEY_RIG_UPDATED_MS, merged.rigUpdatedAtMs).apply()
            }
        }
        for (tj in merged.savedTrips) {
            val id = tj.optString("id", "").trim()
            val title = tj.optString("title", "Synced Trip").trim().ifBlank { "Synced Trip" }
            val stops = tj.optJSONArray("stops") ?: org.json.JSONArray()
            // Trips without updatedAtMs are stamped with the current time.
            val ts = tj.optLong("updatedAtMs", System.currentTimeMillis())
            // Trips with no id or no stops are skipped rather than saved.
            if (id.isBlank() || stops.length() == 0) continue
            userDatabase.savePlannedTripWithTimestamp(id, title, stops.toString(), ts)
        }
        // Runs after the trip saves, so a tombstoned id is deleted even if the same id also
        // appears in savedTrips.
        for (deletedId in merged.deletedIds.keys) {
            userDatabase.deletePlannedTrip(deletedId)
        }
        for (sj in merged.markedSpots) {
            val id = sj.optString("id", "").trim()
            val label = sj.optString("label", "").trim()
            val lat = sj.optDouble("lat", Double.NaN)
            val lon = sj.optDouble("lon", Double.NaN)
            // A spot needs an id, a label and finite coordinates; missing lat or lon reads as NaN
            // and is rejected.
            if (id.isBlank() || label.isBlank() || !lat.isFinite() || !lon.isFinite()) continue
            userDatabase.saveMarkedSpot(
                id = id,
                timestampMs = sj.optLong("timestampMs", System.currentTimeMillis()),
                label = label,
                lat = lat,
                lon = lon,
                category = sj.optString("category", "CAMP"),
                notes = sj.optString("notes", ""),
                accuracyMeters = sj.optDouble("accuracyMeters", 0.0),
                outgoingTrailJson = sj.optString("outgoingTrailJson", "[]"),
                travelMode = sj.optString("travelMode", "WALK"),
            )
        }
        for (lj in merged.logBookEntries) {
            val id = lj.optString("id", "").trim()
            // An entry is skipped only when its id is blank; every other field falls back to a
            // default or null.
            if (id.isBlank()) continue
            userDatabase.saveLogBookEntry(
                LogBookEntryRecord(
                    id = id,
                    timestampMs = lj.optLong("timestampMs", System.currentTimeMillis()),
                    vehicleId = lj.optString("vehicleId", ""),
                    vehicleModelName = lj.optString("vehicleModelName", ""),
                    entryType = lj.optString("entryType", "FUEL_FILLUP"),
                    stationName = lj.optString("stationName", "").ifBlank { null },
                    fuelType = lj.optString("fuelType", "").ifBlank { null },
                    effectivePriceCents = lj.optDouble("effectivePriceCents", Double.NaN).takeIf { it.isFinite() },
                    totalCostDollars = lj.optDouble("totalCostDollars", Double.NaN).takeIf { it.isFinite() },
                    volumeLitres = lj.optDouble("volumeLitres", Double.NaN).takeIf { it.isFinite() },
                    odometerKm = lj.optDouble("odometerKm", Double.NaN).takeIf { it.isFinite() },
                    notes = lj.optString("notes", "").ifBlank { null },
                ),
            )
        }
        // Favourites and tombstones are replaced wholesale by the merged lists.
        saveFavourites(merged.favouritePoiIds)
        saveDeletedIds(merged.deletedIds)
    }

    /**
     * Corrupt JSON yields an empty list, and blank ids are dropped.
     */
    private fun loadFavourites(): List<String> {
        val raw = prefs.getString(KEY_FAV_POIS, "[]") ?: "[]"
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val id = arr.optString(i, "").trim()
                    if (id.isNotEmpty()) add(id)
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun saveFavourites(ids: List<String>) {
        prefs.edit().putString(KEY_FAV_POIS, JSONArray(ids).toString()).apply()
    }

    /**
     * Returns a mutable map so recordTripDeleted can add to it; keys that are blank or have
     * non-positive timestamps are dropped, and corrupt JSON gives an empty map.
     */
    private fun loadDeletedIds(): MutableMap<String, Long> {
        val raw = prefs.getString(KEY_DELETED_IDS, "{}") ?: "{}"
        val out = mutableMapOf<String, Long>()
        runCatching {
            val obj = JSONObject(raw)
            val keys = obj.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val v = obj.optLong(k, 0L)
                if (k.isNotBlank() && v > 0L) out[k] = v
            }
        }
        return out
    }

    /**
     * Overwrites the whole stored object, so callers must pass the complete map.
     */
    private fun saveDeletedIds(map: Map<String, Long>) {
        val obj = JSONObject()
        map.forEach { (k, v) -> obj.put(k, v) }
        prefs.edit().putString(KEY_DELETED_IDS, obj.toString()).apply()
    }

    /**
     * Preference file name and keys for all persisted sync data.
     */
    companion object {
        private const val PREFS_NAME = "hitchnav_rig_pair_prefs"
        private const val KEY_PAIR_CODE = "pairing_code"
        private const val KEY_SYNC_VERSION = "last_synced_version"
        private const val KEY_SYNC_AT_MS = "last_synced_at_ms"
        private const val KEY_PENDING_CHANGES = "pending_local_changes"
        private const val KEY_RIG_UPDATED_MS = "rig_updated_at_ms"
        private const val KEY_FAV_POIS = "favourite_poi_ids"
        private const val KEY_DELETED_IDS = "deleted_ids_json"
    }
}

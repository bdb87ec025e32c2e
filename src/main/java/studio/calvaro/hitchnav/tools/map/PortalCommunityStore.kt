/*
 * Keeps user edits to portal POI details, and stamps with tips, in a local SQLite database and
 * syncs them with a remote HTTP JSON API. Edits are loaded once into an in-memory map. Reads lay
 * the cached edit over a POI, and every write goes through SQLite before it updates that map.
 * Saves write locally first and then POST, so an edit survives a failed upload, and a successful
 * upload flips the row's synced flag. Stamp summaries merge the server's counts with local rows
 * that are not yet synced. syncPendingQueue retries anything still unsynced. Network calls block,
 * so the public functions switch to the IO dispatcher.
 */
package studio.calvaro.hitchnav.tools.map

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object PortalCommunityStore {
    private const val TAG = "PortalCommunityStore"
    private const val DB_NAME = "hitchnav_portal_community.db"
    private const val DB_VERSION = 2
    private const val API_BASE = "https://portal-api.example"

    /**
     * Created lazily by db(). Volatile so the double-checked locking there sees a fully published
     * helper.
     */
    @Volatile
    private var dbHelper: CommunityDbHelper? = null
    /**
     * Set only after a complete load in ensureEditsLoadedSync, or by writeEditToSql after any
     * write. A failed load leaves it false, so the next caller retries.
     */
    @Volatile
    private var editsLoaded = false
    /**
     * Keyed by poi id, with at most one edit per POI, matching the table's primary key. A
     * concurrent map because it is read and written from IO coroutines and from callers of
     * applyLocalEdit.
     */
    private val editsCache = ConcurrentHashMap<String, PortalPoiLocalEdit>()

    private class CommunityDbHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS portal_poi_edits (
                    poi_id TEXT PRIMARY KEY,
                    address TEXT NOT NULL DEFAULT '',
                    town TEXT NOT NULL DEFAULT '',
                    phone TEXT NOT NULL DEFAULT '',
                    opening_hours TEXT NOT NULL DEFAULT '',
                    notes TEXT NOT NULL DEFAULT '',
                    is_free_pub_stay INTEGER NOT NULL DEFAULT 0,
                    updated_at INTEGER NOT NULL DEFAULT 0,
                    synced INTEGER NOT NULL DEFAULT 0
                )
                """.trimIndent()
            )
            // A POI can have many stamp rows. The autoincrement id lets syncPendingQueue flag
            // exactly the rows it uploaded.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS portal_poi_stamps (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    poi_id TEXT NOT NULL,
                    stamp_code TEXT NOT NULL,
                    tip_text TEXT NOT NULL DEFAULT '',
                    synced INTEGER NOT NULL DEFAULT 0,
                    created_at INTEGER NOT NULL DEFAULT 0
                )
                """.trimIndent()
            )
            // Supports the poi_id filter in loadStamps.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_portal_stamps_poi ON portal_poi_stamps(poi_id)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Databases from version 1 gain the synced column with default 0. Existing edits then
            // count as pending and are pushed by the next sync. The exception is swallowed so the
            // upgrade does not abort if the column is already present.
            if (oldVersion < 2) {
                try { db.execSQL("ALTER TABLE portal_poi_edits ADD COLUMN synced INTEGER NOT NULL DEFAULT 0") } catch (_: Throwable) {}
            }
        }
    }

    /**
     * A snapshot of one unsynced stamp row. rowId is kept so the row can be marked synced after a
     * successful POST.
     */
    private data class PendingStampRow(
        val rowId: Long,
        val poiId: String,
        val stampCode: String,
        val tipText: String
    )

    /**
     * Double-checked lazy creation. The application context is used so the singleton helper holds
     * no short-lived context.
     */
    private fun db(context: Context): CommunityDbHelper =
        dbHelper ?: synchronized(this) { dbHelper ?: CommunityDbHelper(context.applicationContext).also { dbHelper = it } }

    /**
     * Blocking query, so callers should be off the main thread. The unlocked check is the fast
     * path. The check inside the lock keeps concurrent first callers from loading twice.
     */
    fun ensureEditsLoadedSync(context: Context) {
        if (editsLoaded) return
        synchronized(this) {
            if (editsLoaded) return
            try {
                db(context).readableDatabase.rawQuery(
                    "SELECT poi_id, address, town, phone, opening_hours, notes, is_free_pub_stay, updated_at, synced FROM portal_poi_edits",
                    null
                ).use { c ->
                    while (c.moveToNext()) {
                        // The column stores a tri-state. For example 1 maps to true, 0 to false,
                        // and the -1 that writeEditToSql writes for an unknown value maps to null.
                        val floorInt = c.getInt(6)
                        val edit = PortalPoiLocalEdit(
                            poiId = c.getString(0),
                            address = c.getString(1).orEmpty(),
                            town = c.getString(2).orEmpty(),
                            phone = c.getString(3).orEmpty(),
                            openingHours = c.getString(4).orEmpty(),
                            notes = c.getString(5).orEmpty(),
                            isFreePubStay = when (floorInt) {
                                1 -> true
                                0 -> false
                                else -> null
                            },
                            updatedAtMs = c.getLong(7),
                            synced = c.getInt(8) == 1
                        )
                        editsCache[edit.poiId] = edit
                    }
                }
                // Reached only after the cursor is fully read. On an exception the flag stays
                // false, and the cache may hold the rows read before the failure.
                editsLoaded = true
            } catch (t: Throwable) {
                Log.w(TAG, "Could not load local POI edits", t)
            }
        }
    }

    /**
     * Non-blank edit fields override the POI. Blank ones keep the POI's own value. For example, an
     * edit with phone "" over a POI with phone "123" keeps "123". A null isFreePubStay keeps the
     * POI's value, and a POI without an edit is returned unchanged.
     */
    fun applyLocalEdit(context: Context, poi: PortalExplorePoi): PortalExplorePoi {
        ensureEditsLoadedSync(context)
        val edit = editsCache[poi.id] ?: return poi
        return poi.copy(
            address = edit.address.ifBlank { poi.address },
            town = edit.town.ifBlank { poi.town },
            phone = edit.phone.ifBlank { poi.phone },
            openingHours = edit.openingHours.ifBlank { poi.openingHours },
            notes = edit.notes.ifBlank { poi.notes },
            isFreePubStay = edit.isFreePubStay ?: poi.isFreePubStay
        )
    }

    suspend fun refreshPoiEditFromCloud(context: Context, poi: PortalExplorePoi): PortalExplorePoi = withContext(Dispatchers.IO) {
        ensureEditsLoadedSync(context)
        // Pushes a pending local edit before fetching. On success pushEditToCloud marks it synced,
        // which lets the cloud merge below replace it.
        editsCache[poi.id]?.let { local -> if (!local.synced) pushEditToCloud(context, local) }

        // Any connection, HTTP or JSON failure yields null, and the result is then just the local
        // overlay.
        val cloudEdit = try {
            val url = URL("$API_BASE/api/portal-poi-edits?poiId=${URLEncoder.encode(poi.id, "UTF-8")}")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 5000
                readTimeout = 5000
                setRequestProperty("Accept", "application/json")
            }
            try {
                val code = connection.responseCode
                if (code !in 200..299) null else {
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    parseSingleEditResponse(body, poi.id)
                }
            } finally {
                connection.disconnect()
            }
        } catch (_: Throwable) { null }

        if (cloudEdit != null) {
            val local = editsCache[poi.id]
            // Cloud data only replaces local edits that are already synced and not newer
            if (local == null || (local.synced && cloudEdit.updatedAtMs >= local.updatedAtMs)) {
                // Blank cloud fields fall back to the local ones. For example, a synced local edit
                // at 100 and a cloud edit at 150 merge and are stored at 150. A cloud edit with no
                // timestamp parses as 0 and loses to that local edit.
                val merged = PortalPoiLocalEdit(
                    poiId = poi.id,
                    address = cloudEdit.address.ifBlank { local?.address.orEmpty() },
                    town = cloudEdit.town.ifBlank { local?.town.orEmpty() },
                    phone = cloudEdit.phone.ifBlank { local?.phone.orEmpty() },
                    openingHours = cloudEdit.openingHours.ifBlank { local?.openingHours.orEmpty() },
                    notes = cloudEdit.notes.ifBlank { local?.notes.orEmpty() },
                    isFreePubStay = cloudEdit.isFreePubStay ?: local?.isFreePubStay ?: poi.isFreePubStay,
                    updatedAtMs = maxOf(cloudEdit.updatedAtMs, local?.updatedAtMs ?: 0L),
                    synced = true
                )
                writeEditToSql(context, merged)
            }
        }

        // writeEditToSql already refreshed the cache, so this overlay reflects any merge just
        // stored.
        applyLocalEdit(context, poi)
    }

    /**
     * Returns the POI with the edit applied and whether the server accepted it. Inputs are
     * trimmed, so whitespace-only fields become blank and leave the POI's values in place.
     */
    suspend fun savePoiInfo(
        context: Context,
        poi: PortalExplorePoi,
        address: String,
        town: String,
        phone: String,
        openingHours: String,
        notes: String,
        isFreePubStay: Boolean?
    ): Pair<PortalExplorePoi, Boolean> = withContext(Dispatchers.IO) {
        ensureEditsLoadedSync(context)
        val now = System.currentTimeMillis()
        val localEdit = PortalPoiLocalEdit(
            poiId = poi.id, address = address.trim(), town = town.trim(), phone = phone.trim(),
            openingHours = openingHours.trim(), notes = notes.trim(), isFreePubStay = isFreePubStay,
            updatedAtMs = now, synced = false
        )
        // Written as unsynced before the upload, so a failed POST leaves it queued for
        // syncPendingQueue.
        writeEditToSql(context, localEdit)
        val cloudOk = pushEditToCloud(context, localEdit)
        // The overlay reads the cache, which now holds this edit either way.
        val updatedPoi = applyLocalEdit(context, poi)
        updatedPoi to cloudOk
    }

    /**
     * Returns the number of edits plus stamps the server accepted during this call.
     */
    suspend fun syncPendingQueue(context: Context): Int = withContext(Dispatchers.IO) {
        ensureEditsLoadedSync(context)
        var syncedCount = 0
        // filter builds a separate list, so pushEditToCloud's writes to editsCache do not disturb
        // this iteration.
        editsCache.values.filter { !it.synced }.forEach { edit ->
            if (pushEditToCloud(context, edit)) syncedCount++
        }
        val pendingStamps = mutableListOf<PendingStampRow>()
        try {
            // Oldest first, at most 50 per call. Any further unsynced stamps wait for a later
            // call.
            db(context).readableDatabase.rawQuery(
                "SELECT id, poi_id, stamp_code, tip_text FROM portal_poi_stamps WHERE synced = 0 ORDER BY id ASC LIMIT 50",
                null
            ).use { c ->
                while (c.moveToNext()) {
                    pendingStamps += PendingStampRow(c.getLong(0), c.getString(1).orEmpty(), c.getString(2).orEmpty(), c.getString(3).orEmpty())
                }
            }
        } catch (_: Throwable) {}
        if (pendingStamps.isNotEmpty()) {
            // If the writable database cannot be opened, stamps are still posted. They stay
            // flagged unsynced, so a later call picks them up again.
            val wdb = try { db(context).writableDatabase } catch (_: Throwable) { null }
            for (row in pendingStamps) {
                if (postStampToCloud(row.poiId, row.stampCode, row.tipText)) {
                    syncedCount++
                    if (wdb != null) {
                        try {
                            wdb.update("portal_poi_stamps", ContentValues().apply { put("synced", 1) }, "id = ?", arrayOf(row.rowId.toString()))
                        } catch (_: Throwable) {}
                    }
                }
            }
        }
        syncedCount
    }

    /**
     * Local rows add every stamp code to localStampSet. Only unsynced rows add to the counts and
     * tips, because synced ones are taken to be in the server's figures.
     */
    suspend fun loadStamps(context: Context, poiId: String): PortalStampSummary = withContext(Dispatchers.IO) {
        val localCounts = mutableMapOf<String, Int>()
        val localTips = mutableListOf<String>()
        val localStampSet = mutableSetOf<String>()
        try {
            db(context).readableDatabase.rawQuery(
                "SELECT stamp_code, tip_text, synced FROM portal_poi_stamps WHERE poi_id = ? ORDER BY created_at DESC",
                arrayOf(poiId)
            ).use { c ->
                while (c.moveToNext()) {
                    val code = c.getString(0).orEmpty(); val tip = c.getString(1).orEmpty().trim()
                    val synced = c.getInt(2) == 1
                    // For example, rows A synced, A unsynced and B unsynced give localStampSet {A,
                    // B} and localCounts {A: 1, B: 1}.
                    if (code.isNotBlank()) { localStampSet += code; if (!synced) localCounts[code] = (localCounts[code] ?: 0) + 1 }
                    if (tip.isNotBlank() && !synced) localTips += tip
                }
            }
        } catch (_: Throwable) {}
        // Yields (online, counts, tips), or null when the request or parsing fails.
        val api = try {
            val url = URL("$API_BASE/api/stamps?poiId=${URLEncoder.encode(poiId, "UTF-8")}")
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = 5000; readTimeout = 5000
                setRequestProperty("Accept", "application/json")
            }
            try {
                val code = connection.responseCode
                if (code !in 200..299) null else {
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(body); val summary = json.optJSONObject("stampsByPoi")?.optJSONObject(poiId)
                    // A successful response without data for this POI still counts as online
                    if (summary == null) Triple(true, emptyMap<String, Int>(), emptyList<String>()) else {
                        val counts = mutableMapOf<String, Int>()
                        // Each key of counts is a stamp code. A non-numeric value becomes 0.
                        summary.optJSONObject("counts")?.let { c -> c.keys().forEach { k -> counts[k] = c.optInt(k, 0) } }
                        val tips = mutableListOf<String>()
                        summary.optJSONArray("tips")?.let { arr -> for (i in 0 until arr.length()) { val t = arr.optJSONObject(i)?.optString("tipText").orEmpty().trim(); if (t.isNotBlank()) tips += t } }
                        Triple(true, counts, tips)
                    }
                }
            } finally { connection.disconnect() }
        } catch (_: Throwable) { null }
        // False whenever the request threw or answered outside 2xx.
        val apiOn = api?.first ?: false
        val apiCounts = api?.second ?: emptyMap()
        val apiTips = api?.third ?: emptyList()
        val mergedCounts = mutableMapOf<String, Int>()
        // Server counts come first, then local unsynced counts are added. For example, server {A:
        // 3} plus local {A: 1, B: 1} gives {A: 4, B: 1}.
        apiCounts.forEach { (k, v) -> mergedCounts[k] = (mergedCounts[k] ?: 0) + v }
        localCounts.forEach { (k, v) -> mergedCounts[k] = (mergedCounts[k] ?: 0) + v }
        // Local tips lead, duplicates are dropped, and at most 12 are kept.
        PortalStampSummary(mergedCounts, (localTips + apiTips).distinct().take(12), localStampSet, apiOn)
    }

    /**
     * The tip is trimmed and cut to 160 characters. The POST happens first, so the row is stored
     * with the right synced flag. Failed uploads are left for syncPendingQueue. Returns a fresh
     * summary, which costs a second request.
     */
    suspend fun addStamp(context: Context, poiId: String, stampCode: String, tipText: String): PortalStampSummary = withContext(Dispatchers.IO) {
        val cleanedTip = tipText.trim().take(160)
        val apiOn = postStampToCloud(poiId, stampCode, cleanedTip)
        try {
            db(context).writableDatabase.insert("portal_poi_stamps", null, ContentValues().apply {
                put("poi_id", poiId); put("stamp_code", stampCode); put("tip_text", cleanedTip)
                put("synced", if (apiOn) 1 else 0); put("created_at", System.currentTimeMillis())
            })
        } catch (t: Throwable) { Log.e(TAG, "Failed saving local stamp", t) }
        loadStamps(context, poiId)
    }

    /**
     * Blocking. It is called only from the IO-dispatched functions above. Returns true only for a
     * 2xx response.
     */
    private fun pushEditToCloud(context: Context, edit: PortalPoiLocalEdit): Boolean {
        val ok = try {
            val connection = (URL("$API_BASE/api/portal-poi-edits").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 5000; readTimeout = 5000; doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            try {
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { w ->
                    w.write(JSONObject().apply {
                        put("poiId", edit.poiId); put("address", edit.address); put("town", edit.town)
                        put("phone", edit.phone); put("openingHours", edit.openingHours); put("notes", edit.notes)
                        // An unknown value is sent as an explicit JSON null rather than being left
                        // out.
                        edit.isFreePubStay?.let { put("isFreePubStay", it) } ?: put("isFreePubStay", JSONObject.NULL)
                        put("updatedAtMs", edit.updatedAtMs)
                    }.toString())
                }
                connection.responseCode in 200..299
            } finally { connection.disconnect() }
        } catch (_: Throwable) { false }
        // The row is rewritten only when the flag actually changes from unsynced to synced, and
        // only while the cache still holds the uploaded edit.
        if (ok && !edit.synced) synchronized(this) {
            if (editsCache[edit.poiId] == edit) writeEditToSql(context, edit.copy(synced = true))
        }
        return ok
    }

    /**
     * Touches no local state. Callers record the outcome in portal_poi_stamps.
     */
    private fun postStampToCloud(poiId: String, stampCode: String, tipText: String): Boolean {
        return try {
            val connection = (URL("$API_BASE/api/stamps").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; connectTimeout = 5000; readTimeout = 5000; doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            try {
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { w ->
                    w.write(JSONObject().apply {
                        put("poiId", poiId)
                        put("stampCode", stampCode)
                        put("tipText", tipText)
                    }.toString())
                }
                connection.responseCode in 200..299
            } finally { connection.disconnect() }
        } catch (_: Throwable) { false }
    }

    /**
     * Upserts by poi_id through CONFLICT_REPLACE. The cache is updated after the SQL call, so if
     * that call throws, the cache keeps its old entry.
     */
    private fun writeEditToSql(context: Context, edit: PortalPoiLocalEdit) {
        synchronized(this) { try {
            val wdb = db(context).writableDatabase
            wdb.insertWithOnConflict("portal_poi_edits", null, ContentValues().apply {
                put("poi_id", edit.poiId); put("address", edit.address); put("town", edit.town)
                put("phone", edit.phone); put("opening_hours", edit.openingHours); put("notes", edit.notes)
                // -1 marks an unknown free pub stay value
                put("is_free_pub_stay", when (edit.isFreePubStay) { true -> 1; false -> 0; null -> -1 })
                put("updated_at", edit.updatedAtMs); put("synced", if (edit.synced) 1 else 0)
            }, SQLiteDatabase.CONFLICT_REPLACE)
            editsCache[edit.poiId] = edit; editsLoaded = true
        } catch (t: Throwable) { Log.e(TAG, "Failed writing portal POI edit to SQLite", t) } }
    }

    /**
     * Accepts several response shapes, tried in order: edit, editsByPoi keyed by id, poi, then the
     * first element of edits. If none match, the top-level object is used when it has any known
     * field. The result is marked synced because it is server state, and its id is always the
     * requested one.
     */
    private fun parseSingleEditResponse(body: String, fallbackPoiId: String): PortalPoiLocalEdit? {
        if (body.isBlank()) return null
        // Malformed JSON throws here, and refreshPoiEditFromCloud's catch turns that into null.
        val json = JSONObject(body)
        val obj = json.optJSONObject("edit")
            ?: json.optJSONObject("editsByPoi")?.optJSONObject(fallbackPoiId)
            ?: json.optJSONObject("poi")
            ?: json.optJSONArray("edits")?.optJSONObject(0)
        val d = obj ?: run {
            if (!json.has("address") && !json.has("openingHours") && !json.has("opening_hours") && !json.has("notes")) return null
            json
        }
        return PortalPoiLocalEdit(
            poiId = fallbackPoiId,
            address = d.optString("address", "").trim(),
            town = d.optString("town", "").trim(),
            phone = d.optString("phone", "").trim(),
            openingHours = (if (d.has("openingHours")) d.optString("openingHours") else d.optString("opening_hours")).trim(),
            notes = d.optString("notes", "").trim(),
            isFreePubStay = when {
                // The boolean key wins. The snake_case form is read as an integer where 1 means
                // true, 0 means false, and anything else means unknown.
                d.has("isFreePubStay") && !d.isNull("isFreePubStay") -> d.optBoolean("isFreePubStay", false)
                d.has("is_free_pub_stay") && !d.isNull("is_free_pub_stay") -> when (d.optInt("is_free_pub_stay", -1)) { 1 -> true; 0 -> false; else -> null }
                else -> null
            },
            updatedAtMs = when { d.has("updatedAtMs") -> d.optLong("updatedAtMs", 0L); d.has("updated_at_ms") -> d.optLong("updated_at_ms", 0L); else -> 0L },
            synced = true
        )
    }
}

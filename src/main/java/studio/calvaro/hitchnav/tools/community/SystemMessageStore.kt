package studio.calvaro.hitchnav.tools.community

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * SQLite-backed cache, dismissal, and sync for system messages.
 *
 * - [syncIfDue] runs at most once per 30 minutes unless forced.
 * - Dismissals persist across app restarts.
 * - A message is "active" while not dismissed, not expired, and the app version is in range.
 * - Sync failures degrade to the last cached list.
 */
object SystemMessageStore {

    private const val TAG = "SystemMessageStore"
    private const val API_BASE = "https://api.example"
    private const val DB_NAME = "system_messages.db"
    private const val DB_VERSION = 1
    private const val SYNC_THROTTLE_MS = 30 * 60 * 1000L
    private const val META_LAST_SYNC_MS = "last_sync_ms"
    private const val META_ETAG = "etag"

    private val _unreadCount = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = _unreadCount.asStateFlow()

    @Volatile
    private var dbHelper: SysMsgDbHelper? = null

    class SysMsgDbHelper(context: Context) :
        SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS system_messages (
  id TEXT PRIMARY KEY,
  title TEXT NOT NULL,
  body TEXT NOT NULL,
  severity TEXT NOT NULL DEFAULT 'info',
  action_label TEXT,
  action_url TEXT,
  max_app_version_code INTEGER,
  expires_at INTEGER,
  created_at INTEGER NOT NULL
)"""
            )
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS dismissed_system_messages (
  message_id TEXT PRIMARY KEY,
  dismissed_at INTEGER NOT NULL
)"""
            )
            db.execSQL(
                """CREATE TABLE IF NOT EXISTS sync_meta (
  key TEXT PRIMARY KEY,
  value TEXT
)"""
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    private fun db(context: Context): SysMsgDbHelper =
        dbHelper ?: synchronized(this) {
            dbHelper ?: SysMsgDbHelper(context.applicationContext).also { dbHelper = it }
        }

    /** Reject malformed action URLs — only https destinations are allowed. */
    fun sanitizeHttpsUrl(raw: String?): String? {
        val trimmed = raw?.trim() ?: return null
        if (trimmed.isEmpty() || !trimmed.startsWith("https://")) return null
        if (trimmed.any { it.isWhitespace() }) return null
        return trimmed
    }

    /** Filter + order messages for display (pure). */
    fun filterActiveMessages(
        allMessages: List<SystemMessageItem>,
        dismissedIds: Set<String>,
        currentVersionCode: Int,
        nowMs: Long = System.currentTimeMillis(),
    ): List<SystemMessageItem> =
        allMessages
            .filter { it.id !in dismissedIds }
            .filter { msg -> msg.expiresAt == null || msg.expiresAt > nowMs }
            .filter { msg ->
                msg.maxAppVersionCode == null || currentVersionCode <= msg.maxAppVersionCode
            }
            .sortedByDescending { it.createdAt }

    /**
     * Relative date label:
     * <1h → "Just now"; <24h → "{H}h ago"; 24-48h → "Yesterday"; <30d → "{N}d ago"; else "{M}mo ago".
     */
    fun formatRelativeDate(createdAtMs: Long, nowMs: Long = System.currentTimeMillis()): String {
        val diffMs = (nowMs - createdAtMs).coerceAtLeast(0L)
        val hours = diffMs / 3_600_000L
        val days = diffMs / 86_400_000L
        return when {
            hours < 1L -> "Just now"
            hours < 24L -> "${hours}h ago"
            days == 1L -> "Yesterday"
            days < 30L -> "${days}d ago"
            else -> "${days / 30L}mo ago"
        }
    }

    /** Active (non-dismissed, non-expired, version-eligible) messages. */
    fun getActiveMessages(
        context: Context,
        currentVersionCode: Int = 2,
        nowMs: Long = System.currentTimeMillis(),
    ): List<SystemMessageItem> = try {
        val read = db(context).readableDatabase
        val dismissed = mutableSetOf<String>()
        read.rawQuery("SELECT message_id FROM dismissed_system_messages", null).use { c ->
            while (c.moveToNext()) dismissed += c.getString(0)
        }
        val messages = mutableListOf<SystemMessageItem>()
        read.rawQuery(
            """SELECT id, title, body, severity, action_label, action_url,
       max_app_version_code, expires_at, created_at
FROM system_messages
ORDER BY created_at DESC""",
            null,
        ).use { c ->
            while (c.moveToNext()) {
                messages += SystemMessageItem(
                    id = c.getString(0),
                    title = c.getString(1),
                    body = c.getString(2),
                    severity = SystemMessageSeverity.fromWire(c.getString(3)),
                    actionLabel = if (c.isNull(4)) null else c.getString(4),
                    actionUrl = sanitizeHttpsUrl(if (c.isNull(5)) null else c.getString(5)),
                    maxAppVersionCode = if (c.isNull(6)) null else c.getInt(6),
                    expiresAt = if (c.isNull(7)) null else c.getLong(7),
                    createdAt = c.getLong(8),
                )
            }
        }
        filterActiveMessages(
            messages,
            dismissed,
            currentVersionCode,
            nowMs,
        )
    } catch (_: Throwable) {
        emptyList()
    }

    fun getUnreadCount(
        context: Context,
        currentVersionCode: Int = 2,
        nowMs: Long = System.currentTimeMillis(),
    ): Int {
        val count = getActiveMessages(context, currentVersionCode, nowMs).size
        _unreadCount.value = count
        return count
    }

    fun dismissMessage(
        context: Context,
        id: String,
        currentVersionCode: Int = 2,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        try {
            ContentValues().apply {
                put("message_id", id)
                put("dismissed_at", nowMs)
            }.also { values ->
                db(context).writableDatabase.insertWithOnConflict(
                    "dismissed_system_messages",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
            }
            getUnreadCount(context, currentVersionCode, nowMs)
        } catch (t: Throwable) {
            Log.w(TAG, "Failed to dismiss message $id", t)
        }
    }

    /**
     * Pull latest system messages from the API. Throttled to once
     * per [SYNC_THROTTLE_MS] unless [force] is true.
     * Returns true if a fresh payload was applied or a 304 confirmed ETag match.
     */
    suspend fun syncIfDue(
        context: Context,
        force: Boolean = false,
        currentVersionCode: Int = 2,
    ): Boolean = withContext(Dispatchers.IO) {
        val nowMs = System.currentTimeMillis()
        val lastSync = readMeta(context, META_LAST_SYNC_MS)?.toLongOrNull() ?: 0L
        if (!force && lastSync > 0L && nowMs - lastSync < SYNC_THROTTLE_MS) {
            getUnreadCount(context, currentVersionCode, nowMs)
            return@withContext false
        }
        val priorEtag = readMeta(context, META_ETAG)
        var conn: HttpURLConnection? = null
        try {
            val url = URL("$API_BASE/api/system-messages")
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8_000
                readTimeout = 15_000
                if (!priorEtag.isNullOrBlank()) setRequestProperty("If-None-Match", priorEtag)
            }
            val code = conn.responseCode
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                conn.disconnect()
                writeMeta(context, META_LAST_SYNC_MS, nowMs.toString())
                getUnreadCount(context, currentVersionCode, nowMs)
                return@withContext true
            }
            if (code != HttpURLConnection.HTTP_OK) {
                conn.disconnect()
                getUnreadCount(context, currentVersionCode, nowMs)
                return@withContext false
            }
            val etag = conn.getHeaderField("ETag") ?: ""
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            conn.disconnect()
            val root = JSONObject(body)
            val arr = root.optJSONArray("messages") ?: JSONArray()
            val parsed = mutableListOf<SystemMessageItem>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id", "").trim()
                val title = o.optString("title", "").trim()
                val bodyText = o.optString("body", "").trim()
                if (id.isEmpty() || title.isEmpty() || bodyText.isEmpty()) continue
                parsed += SystemMessageItem(
                    id = id,
                    title = title,
                    body = bodyText,
                    severity = SystemMessageSeverity.fromWire(o.optString("severity")),
                    actionLabel = o.optString("actionLabel", "").trim().takeIf { it.isNotEmpty() },
                    actionUrl = sanitizeHttpsUrl(o.optString("actionUrl", "")),
                    maxAppVersionCode = if (o.isNull("maxAppVersionCode")) null
                    else o.optInt("maxAppVersionCode").takeIf { it > 0 },
                    expiresAt = if (o.isNull("expiresAt")) null
                    else o.optLong("expiresAt").takeIf { it > 0L },
                    createdAt = o.optLong("createdAt", nowMs),
                )
            }
            replaceCachedMessages(db(context).writableDatabase, parsed)
            writeMeta(context, META_ETAG, etag)
            writeMeta(context, META_LAST_SYNC_MS, nowMs.toString())
            getUnreadCount(context, currentVersionCode, nowMs)
            true
        } catch (t: Throwable) {
            conn?.disconnect()
            Log.w(TAG, "System messages sync skipped: ${t.message}")
            // Network or parse error — keep serving last cache
            getUnreadCount(context, currentVersionCode, nowMs)
            false
        }
    }

    internal fun replaceCachedMessages(
        wdb: SQLiteDatabase,
        messages: List<SystemMessageItem>,
    ) {
        wdb.beginTransaction()
        try {
            wdb.execSQL("DELETE FROM system_messages")
            for (msg in messages) {
                ContentValues().apply {
                    put("id", msg.id)
                    put("title", msg.title)
                    put("body", msg.body)
                    put("severity", msg.severity.wireValue)
                    if (msg.actionLabel != null) put("action_label", msg.actionLabel) else putNull("action_label")
                    if (msg.actionUrl != null) put("action_url", msg.actionUrl) else putNull("action_url")
                    if (msg.maxAppVersionCode != null) put("max_app_version_code", msg.maxAppVersionCode)
                    else putNull("max_app_version_code")
                    if (msg.expiresAt != null) put("expires_at", msg.expiresAt) else putNull("expires_at")
                    put("created_at", msg.createdAt)
                }.also { row ->
                    wdb.insertWithOnConflict(
                        "system_messages",
                        null,
                        row,
                        SQLiteDatabase.CONFLICT_REPLACE,
                    )
                }
            }
            wdb.setTransactionSuccessful()
        } finally {
            wdb.endTransaction()
        }
    }

    private fun readMeta(context: Context, key: String): String? = try {
        db(context).readableDatabase.rawQuery(
            "SELECT value FROM sync_meta WHERE key = ?",
            arrayOf(key),
        ).use { c -> if (c.moveToFirst()) c.getString(0) else null }
    } catch (_: Throwable) {
        null
    }

    private fun writeMeta(context: Context, key: String, value: String) {
        try {
            ContentValues().apply {
                put("key", key)
                put("value", value)
            }.also { values ->
                db(context).writableDatabase.insertWithOnConflict(
                    "sync_meta",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
            }
        } catch (_: Throwable) {
            // best-effort meta write
        }
    }

    /**
     * In-memory mirror of cached + dismissed rows that follows the
     * store's sync/dismiss contract without needing Android SQLite.
     */
    class InMemorySyncState {
        private var cached: List<SystemMessageItem> = emptyList()
        private val dismissed = mutableSetOf<String>()

        fun applySync(incoming: List<SystemMessageItem>) {
            cached = incoming.toList()
        }

        fun dismiss(id: String) {
            dismissed += id
        }

        fun activeMessages(
            currentVersionCode: Int,
            nowMs: Long,
        ): List<SystemMessageItem> =
            filterActiveMessages(cached, dismissed, currentVersionCode, nowMs)
    }
}

/*
 * Keeps a capped SQLite history of chosen place suggestions and offers them back as matches for a
 * typed query. recordSelection cleans a suggestion, upserts it under a case-folded title and
 * subtitle key, and then trims the table to the newest 60 rows. queryMatching reads those newest
 * rows, keeps the ones whose text holds every query word, and turns them back into PlaceSuggestion
 * values. Both share one lazily built open helper, and database failures never reach the caller.
 */
package studio.calvaro.hitchnav.tools.nav

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.util.Locale

object RecentSearchStore {
    private const val TAG = "RecentSearchStore"
    private const val DB_NAME = "route_search_history.db"
    private const val DB_VERSION = 1
    private const val TABLE_RECENT = "recent_searches"
    private const val MAX_STORED_ENTRIES = 60

    /**
     * Together with the double check in helper, this makes every thread reuse one helper once it
     * has been published.
     */
    @Volatile
    private var dbHelper: RecentSearchDbHelper? = null

    private class RecentSearchDbHelper(context: Context) : SQLiteOpenHelper(
        context,
        DB_NAME,
        null,
        DB_VERSION,
    ) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS $TABLE_RECENT (
                    id TEXT PRIMARY KEY,
                    title TEXT NOT NULL,
                    subtitle TEXT NOT NULL DEFAULT '',
                    category TEXT NOT NULL DEFAULT 'Recent',
                    lat REAL NOT NULL,
                    lon REAL NOT NULL,
                    source TEXT NOT NULL DEFAULT 'recent',
                    searched_at_ms INTEGER NOT NULL
                )
                """.trimIndent(),
            )
            // The descending timestamp index serves the newest-first ordering used by both the
            // trim and the read.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_recent_searched_at ON $TABLE_RECENT(searched_at_ms DESC)",
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    /**
     * The helper is built from the application context, so the cached singleton never holds on to
     * a shorter-lived context.
     */
    private fun helper(context: Context): RecentSearchDbHelper {
        return dbHelper ?: synchronized(this) {
            dbHelper ?: RecentSearchDbHelper(context.applicationContext).also { dbHelper = it }
        }
    }

    /**
     * For example, title " Cafe " with subtitle "Main St" gives "recent:cafe|main st", so choices
     * that differ only in case or outer spaces share one row.
     */
    internal fun buildEntryId(title: String, subtitle: String): String {
        return "recent:${title.trim().lowercase()}|${subtitle.trim().lowercase()}"
    }

    internal fun filterRecentMatches(
        entries: List<RecentSearchEntry>,
        query: String,
        limit: Int = 4,
    ): List<RecentSearchEntry> {
        val normalized = query.trim().lowercase()
        // A blank query returns the first limit entries unfiltered, and these are the newest ones
        // when the list comes from queryMatching.
        if (normalized.isEmpty()) return entries.take(limit)
        // The query "main caf" becomes ["main","caf"], which matches title "Cafe Luna" with
        // subtitle "Main St" because each token is a substring in any order.
        val tokens = normalized.split(Regex("\\s+")).filter { it.isNotEmpty() }
        return entries
            .filter { entry ->
                val haystack = "${entry.title} ${entry.subtitle}".lowercase()
                tokens.all { token -> haystack.contains(token) }
            }
            .take(limit)
    }

    fun recordSelection(
        context: Context,
        suggestion: PlaceSuggestion,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        val title = suggestion.title.trim()
        if (title.isEmpty()) return
        // Suggestions with a blank title or a NaN or infinite coordinate are dropped without a
        // write.
        if (!suggestion.latitude.isFinite() || !suggestion.longitude.isFinite()) return
        val subtitle = suggestion.subtitle.trim()
        val id = buildEntryId(title = title, subtitle = subtitle)
        runCatching {
            val db = helper(context).writableDatabase
            val values = ContentValues().apply {
                put("id", id)
                put("title", title)
                put("subtitle", subtitle)
                put("category", suggestion.category.ifBlank { "Recent" })
                put("lat", suggestion.latitude)
                put("lon", suggestion.longitude)
                put("source", "recent")
                put("searched_at_ms", nowMs)
            }
            // Replacing on a primary-key clash refreshes the timestamp and coordinates of a
            // repeated choice, so it moves to the top instead of being duplicated. The insert runs
            // before the trim, so the new row is always among those kept.
            db.insertWithOnConflict(
                TABLE_RECENT,
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE,
            )
            // Keep only the most recent entries
            db.execSQL(
                """
                DELETE FROM $TABLE_RECENT
                WHERE id NOT IN (
                    SELECT id FROM $TABLE_RECENT ORDER BY searched_at_ms DESC LIMIT $MAX_STORED_ENTRIES
                )
                """.trimIndent(),
            )
        }.onFailure { err ->
            Log.w(TAG, "recordSelection failed: ${err.message}")
        }
    }

    fun queryMatching(
        context: Context,
        query: String,
        limit: Int = 4,
    ): List<PlaceSuggestion> {
        // On any database error the result is an empty list, so a search simply shows no recent
        // matches.
        val candidates = runCatching {
            val db = helper(context).readableDatabase
            // Up to 60 newest rows are loaded and filtered in memory, so limit is applied only
            // after token matching.
            db.rawQuery(
                "SELECT id, title, subtitle, category, lat, lon, source, searched_at_ms FROM $TABLE_RECENT ORDER BY searched_at_ms DESC LIMIT $MAX_STORED_ENTRIES",
                emptyArray(),
            ).use { cursor ->
                val out = ArrayList<RecentSearchEntry>(limit * 3)
                while (cursor.moveToNext()) {
                    out.add(
                        RecentSearchEntry(
                            id = cursor.getString(0),
                            title = cursor.getString(1),
                            subtitle = cursor.getString(2),
                            category = cursor.getString(3),
                            latitude = cursor.getDouble(4),
                            longitude = cursor.getDouble(5),
                            source = cursor.getString(6),
                            searchedAtMs = cursor.getLong(7),
                        ),
                    )
                }
                out
            }
        }.getOrElse { emptyList() }

        // The stored id becomes provider and source is always "recent". A blank stored category
        // falls back to "Recent".
        return filterRecentMatches(
            entries = candidates,
            query = query,
            limit = limit,
        ).map { entry ->
            PlaceSuggestion(
                title = entry.title,
                subtitle = entry.subtitle,
                latitude = entry.latitude,
                longitude = entry.longitude,
                category = entry.category.ifBlank { "Recent" },
                id = entry.id,
                source = "recent",
            )
        }
    }
}

/*
 * Sends beta feedback reports right away or keeps them in a key-value store as one JSON array of
 * report strings, holding at most 50 reports. submitOrQueue tries the uploader when the device is
 * online and otherwise adds the report to the end of the queue. flushPendingReports later sends
 * the queued reports in order. Both methods that write the queue hold one mutex, so their
 * read-modify-write steps on the stored array never run at the same time.
 */
package studio.calvaro.hitchnav.core.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import java.util.concurrent.TimeUnit

/**
 * The uploader returns true on success. Callers treat any exception it throws as a failure.
 */
class BetaReportQueueRepository(
    private val store: BetaReportKeyValueStore,
    private val uploader: suspend (String) -> Boolean = defaultHttpUploader
) {
    constructor(context: Context) : this(SharedPrefsBetaReportStore(context))

    private val queueMutex = Mutex()

    fun loadSavedTesterName(): String =
        store.getString(KEY_TESTER_NAME, "").orEmpty().trim()

    fun saveTesterName(name: String) {
        // The name is trimmed and then cut to at most 80 characters.
        store.putString(KEY_TESTER_NAME, name.trim().take(80))
    }

    /**
     * Returns 0 when no queue is stored or the stored text does not parse.
     */
    fun pendingCount(): Int = loadQueueLocked().size

    suspend fun submitOrQueue(payload: BetaReportPayload, isOnline: Boolean): BetaReportSubmitResult =
        withContext(Dispatchers.IO) {
            if (payload.testerName.isNotBlank()) {
                saveTesterName(payload.testerName)
            }

            val json = payload.toJsonString()
            if (isOnline) {
                // A false result or an exception falls through to queueing, so the report is kept.
                val sent = runCatching { uploader(json) }.getOrDefault(false)
                if (sent) return@withContext BetaReportSubmitResult.Sent
            }

            queueMutex.withLock {
                val queue = loadQueueLocked().toMutableList()
                // When 50 reports are already queued, the oldest one is dropped before the new one
                // is added, so the size stays at 50.
                if (queue.size >= MAX_QUEUED_REPORTS) {
                    queue.removeAt(0)
                }
                queue.add(json)
                saveQueueLocked(queue)
                BetaReportSubmitResult.QueuedOffline
            }
        }

    suspend fun flushPendingReports(): Int = withContext(Dispatchers.IO) {
        queueMutex.withLock {
            val queue = loadQueueLocked()
            if (queue.isEmpty()) return@withLock 0

            // Sends in order; on the first failure, that report and all after it stay queued.
            val remaining = mutableListOf<String>()
            var sent = 0
            // For example, with the queue [a, b, c], if b fails then sent is 1 and [b, c] stays
            // queued.
            for ((index, json) in queue.withIndex()) {
                val success = runCatching { uploader(json) }.getOrDefault(false)
                if (success) {
                    sent += 1
                } else {
                    remaining.addAll(queue.subList(index, queue.size))
                    break
                }
            }
            // This also runs when every report was sent, which stores an empty array.
            saveQueueLocked(remaining)
            sent
        }
    }

    private fun loadQueueLocked(): List<String> {
        val stored = store.getString(KEY_PENDING_QUEUE, null) ?: return emptyList()
        // Malformed stored JSON is read as an empty queue.
        return runCatching {
            val array = JSONArray(stored)
            List(array.length()) { index -> array.getString(index) }
        }.getOrDefault(emptyList())
    }

    private fun saveQueueLocked(items: List<String>) {
        val array = JSONArray()
        items.forEach(array::put)
        store.putString(KEY_PENDING_QUEUE, array.toString())
    }

    companion object {
        private const val KEY_TESTER_NAME = "beta_tester_name"
        private const val KEY_PENDING_QUEUE = "pending_beta_reports_json"
        private const val MAX_QUEUED_REPORTS = 50
        private const val REPORT_ENDPOINT = "https://api.beta-reports.example/api/beta/report"

        /**
         * The client is built on first use and shared by every repository instance.
         */
        private val httpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build()
        }

        /**
         * Returns true only for a 2xx response. Network exceptions propagate to the runCatching at
         * each call site.
         */
        private val defaultHttpUploader: suspend (String) -> Boolean = { json ->
            val mediaType = "application/json; charset=utf-8".toMediaType()
            val request = Request.Builder()
                .url(REPORT_ENDPOINT)
                .post(json.toRequestBody(mediaType))
                .build()

            httpClient.newCall(request).execute().use { response ->
                response.isSuccessful
            }
        }
    }
}

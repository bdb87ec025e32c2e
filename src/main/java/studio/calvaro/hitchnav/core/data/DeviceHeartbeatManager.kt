/*
 * Decides whether an anonymous heartbeat is due and posts it. sendHeartbeatIfDue gets the install
 * id from getOrCreateInstallId, reads the package version, and passes the last-sent time and
 * version code from the same preferences file to shouldSendHeartbeat. When a send is due, it posts
 * the JSON from buildHeartbeatPayload. The last-sent values are written only after a 2xx response,
 * so a failed call leaves the next call free to try again.
 */
package studio.calvaro.hitchnav.core.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale
import java.util.UUID

/**
 * Lightweight anonymous install ping.
 *
 * • Generates (or reuses) a random install UUID stored in SharedPreferences,
 *   rotated each calendar month.
 * • Sends a POST to the heartbeat endpoint when none has been recorded yet,
 *   when the app version code changes, or once the daily interval has passed.
 * • Failures are only logged; nothing is retried.
 * • Runs on the IO dispatcher; callers invoke it from a coroutine.
 */
object DeviceHeartbeatManager {

    private const val TAG = "DeviceHeartbeatManager"
    const val PREFS_NAME = "hitchnav_device_heartbeat"
    private const val KEY_INSTALL_ID = "install_id"
    private const val KEY_INSTALL_ID_MONTH = "install_id_month"
    private const val KEY_LAST_SENT_MS = "last_sent_epoch_ms"
    private const val KEY_LAST_SENT_VERSION_CODE = "last_sent_version_code"

    const val DEFAULT_HEARTBEAT_URL =
        "https://heartbeat.example/api/device/heartbeat"

    // Minimum gap between heartbeats for the same app version.
    private const val HEARTBEAT_INTERVAL_MS = 24 * 60 * 60 * 1000L

    /**
     * Built on first use, so loading the object alone creates no client; connect and read timeouts
     * are both 5 seconds.
     */
    private val client by lazy { HitchHttpClient.withTimeouts(connectMs = 5_000, readMs = 5_000) }

    /** Current calendar month in the device's time zone (YYYY-MM) used to rotate install identity monthly. */
    fun currentYearMonthKey(nowMs: Long = System.currentTimeMillis()): String {
        // Calendar.getInstance uses the device's default time zone, so the month boundary follows
        // local time rather than UTC.
        val cal = Calendar.getInstance()
        cal.timeInMillis = nowMs
        val year = cal.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so the +1 makes a March timestamp format as YYYY-03 rather
        // than YYYY-02.
        val month = cal.get(Calendar.MONTH) + 1
        // Locale.US keeps the digits ASCII, so a stored key still matches after the device locale
        // changes.
        return String.format(Locale.US, "%04d-%02d", year, month)
    }

    /** Stable anonymous install id for the current calendar month (new id each month). */
    fun getOrCreateInstallId(context: Context, currentMonth: String = currentYearMonthKey()): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return getOrCreateInstallId(prefs, currentMonth)
    }

    /**
     * sendHeartbeatIfDue calls this overload with the preferences file it already opened.
     */
    fun getOrCreateInstallId(prefs: SharedPreferences, currentMonth: String = currentYearMonthKey()): String {
        val storedMonth = prefs.getString(KEY_INSTALL_ID_MONTH, null)
        val existing = prefs.getString(KEY_INSTALL_ID, null)
        // The id is reused only when the stored month equals currentMonth and the id is non-blank;
        // a new month, a missing id or a blank id all produce a fresh UUID.
        if (storedMonth == currentMonth && !existing.isNullOrBlank()) return existing
        val fresh = UUID.randomUUID().toString()
        // Both keys go into one edit, so the id and its month are stored together.
        prefs.edit {
            putString(KEY_INSTALL_ID, fresh)
            putString(KEY_INSTALL_ID_MONTH, currentMonth)
        }
        return fresh
    }

    /**
     * Only the id and version name are sent; the version code is used locally for throttling and
     * is not sent.
     */
    fun buildHeartbeatPayload(installId: String, appVersion: String): String =
        JSONObject().apply {
            put("installId", installId)
            put("appVersion", appVersion)
        }.toString()

    /**
     * Sends a heartbeat if the throttle window has expired or the app version changed.
     * Returns true when the heartbeat was sent and the server answered successfully.
     */
    suspend fun sendHeartbeatIfDue(
        context: Context,
        endpointUrl: String? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val appCtx = context.applicationContext
            val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val installId = getOrCreateInstallId(prefs)
            @Suppress("DEPRECATION")
            val pm    = appCtx.packageManager
            val pInfo = pm.getPackageInfo(appCtx.packageName, 0)
            // versionName may be null, so a fixed fallback keeps the payload field non-null.
            val appVersion = pInfo.versionName ?: "1.0.0"
            // The resend decision compares this numeric code, not versionName.
            val appVersionCode = PackageInfoCompat.getLongVersionCode(pInfo)

            val nowMs = System.currentTimeMillis()
            val lastSentMs = prefs.getLong(KEY_LAST_SENT_MS, 0L)
            val lastSentVersionCode = prefs.getLong(KEY_LAST_SENT_VERSION_CODE, -1L)

            val shouldSend = shouldSendHeartbeat(
                nowMs = nowMs,
                lastSentMs = lastSentMs,
                currentVersionCode = appVersionCode,
                lastSentVersionCode = lastSentVersionCode,
            )
            // When a send is not due, the method returns without any network call.
            if (!shouldSend) return@withContext false

            val body = buildHeartbeatPayload(installId, appVersion)
            val url = endpointUrl ?: DEFAULT_HEARTBEAT_URL
            val request = Request.Builder()
                .url(url)
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            // execute blocks the thread, which is why the method runs on Dispatchers.IO; use
            // closes the response on both branches.
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    prefs.edit {
                        // The stored time is nowMs, captured before the request, not the time the
                        // response arrived.
                        putLong(KEY_LAST_SENT_MS, nowMs)
                        putLong(KEY_LAST_SENT_VERSION_CODE, appVersionCode)
                    }
                    Log.d(TAG, "Device heartbeat recorded ($appVersion #$appVersionCode)")
                    true
                } else {
                    Log.w(TAG, "Device heartbeat HTTP ${response.code}")
                    false
                }
            }
        } catch (t: Throwable) {
            // Any throwable ends here, whether from the package lookup or the network, so the
            // caller gets false instead of an exception.
            Log.d(TAG, "Device heartbeat skipped/offline: ${t.message}")
            false
        }
    }

    fun shouldSendHeartbeat(
        nowMs: Long,
        lastSentMs: Long,
        currentVersionCode: Long,
        lastSentVersionCode: Long,
    ): Boolean {
        // The checks run in order: no recorded send (stored as 0), then a version change, then
        // elapsed time.
        if (lastSentMs <= 0L) return true
        if (currentVersionCode != lastSentVersionCode) return true
        // With lastSentMs = 1,000 and nowMs = 86,401,000, the gap is exactly 86,400,000, so a
        // heartbeat is sent; one millisecond earlier it is not.
        return (nowMs - lastSentMs) >= HEARTBEAT_INTERVAL_MS
    }
}

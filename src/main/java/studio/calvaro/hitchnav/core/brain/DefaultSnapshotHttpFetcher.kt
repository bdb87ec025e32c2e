/*
 * Fetches the brain snapshot manifest and archive over HTTPS with the app's shared client; any
 * non-success status is an IOException.
 */
package studio.calvaro.hitchnav.core.brain

import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

object DefaultSnapshotHttpFetcher : SnapshotHttpFetcher {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    override fun fetchText(url: String): String = String(fetchBytes(url), Charsets.UTF_8)

    override fun fetchBytes(url: String): ByteArray =
        client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            response.body?.bytes() ?: throw IOException("Empty body for $url")
        }
}

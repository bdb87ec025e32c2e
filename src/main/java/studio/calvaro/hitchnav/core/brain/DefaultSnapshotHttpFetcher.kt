/*
 * Fetches the brain snapshot manifest and archive over HTTPS with the app's shared client; any
 * non-success status is an IOException.
 */
package studio.calvaro.hitchnav.core.brain

import java.io.IOException
import okhttp3.Request
import studio.calvaro.hitchnav.core.data.HitchHttpClient

object DefaultSnapshotHttpFetcher : SnapshotHttpFetcher {
    // The snapshot archive is a few megabytes, so reads get a longer timeout than the shared one.
    private val client = HitchHttpClient.withTimeouts(connectMs = 15_000, readMs = 60_000)

    override fun fetchText(url: String): String = String(fetchBytes(url), Charsets.UTF_8)

    override fun fetchBytes(url: String): ByteArray =
        client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            response.body?.bytes() ?: throw IOException("Empty body for $url")
        }
}

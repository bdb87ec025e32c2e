/*
 * Loads a named text resource, plain or gzip-compressed, and returns it as UTF-8 text or as a
 * parsed JSON array. The first stream found is taken from Android assets, then classloader
 * resources, then fixed relative file paths. That stream is checked for the gzip header and read
 * whole.
 */
package studio.calvaro.hitchnav.core.data

import android.content.Context
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

object MasterAssetLoader {
    /**
     * Runs readJsonText on the IO dispatcher so callers need not block their own thread on asset
     * or file reads.
     */
    suspend fun readJsonTextIo(
        context: Context?,
        plainAssetName: String,
        gzAssetName: String = plainAssetName,
        tag: String = "MasterAssetLoader"
    ): String? = withContext(Dispatchers.IO) {
        readJsonText(context, plainAssetName, gzAssetName, tag)
    }

    fun readJsonText(
        context: Context?,
        plainAssetName: String,
        gzAssetName: String = plainAssetName,
        tag: String = "MasterAssetLoader"
    ): String? {
        // Equal names collapse to one candidate, so no name is probed twice, and the plain name is
        // always tried first.
        val assetNames = if (plainAssetName == gzAssetName) {
            listOf(plainAssetName)
        } else {
            listOf(plainAssetName, gzAssetName)
        }
        val rawIn = resolveAssetInputStream(context, assetNames)
        if (rawIn == null) {
            // Logging may be unavailable (e.g. plain JVM tests), so failures are ignored.
            runCatching { Log.w(tag, "Could not open $plainAssetName or $gzAssetName.") }
            return null
        }
        return rawIn.use { input ->
            openAutoDecompressedStream(input).use { decoded ->
                BufferedReader(InputStreamReader(decoded, Charsets.UTF_8)).use { it.readText() }
            }
        }
    }

    fun readJsonArray(
        context: Context?,
        plainAssetName: String,
        gzAssetName: String = plainAssetName,
        tag: String = "MasterAssetLoader"
    ): JSONArray? {
        // A missing resource gives null, but malformed text makes the JSONArray constructor throw
        // a JSONException.
        val raw = readJsonText(context, plainAssetName, gzAssetName, tag) ?: return null
        return JSONArray(raw)
    }

    private fun openAutoDecompressedStream(rawIn: InputStream): InputStream {
        val buffered = BufferedInputStream(rawIn, 65536)
        // Marking before peeking lets reset rewind, so the returned stream still starts at its
        // first byte in either format.
        buffered.mark(4)
        val b1 = buffered.read()
        val b2 = buffered.read()
        buffered.reset()
        // gzip magic bytes
        val isGzip = (b1 == 0x1f && b2 == 0x8b)
        return if (isGzip) GZIPInputStream(buffered, 65536) else buffered
    }

    private fun resolveAssetInputStream(context: Context?, assetNames: List<String>): InputStream? {
        if (context != null) {
            for (assetName in assetNames) {
                try {
                    return context.assets.open(assetName)
                } catch (_: Exception) {
                }
            }
        }
        // Each name is checked in all four resource locations before moving to the next name.
        val threadLoader = Thread.currentThread().contextClassLoader
        for (assetName in assetNames) {
            val rawIn = threadLoader?.getResourceAsStream(assetName)
                ?: threadLoader?.getResourceAsStream("assets/$assetName")
                ?: MasterAssetLoader::class.java.getResourceAsStream("/$assetName")
                ?: MasterAssetLoader::class.java.getResourceAsStream("/assets/$assetName")
            if (rawIn != null) return rawIn
        }
        for (assetName in assetNames) {
            // Paths resolve against the working directory and are tried only after every resource
            // lookup fails.
            val filePaths = listOf(
                "app/src/main/assets/$assetName",
                "src/main/assets/$assetName",
                "app/src/test/resources/$assetName",
                "src/test/resources/$assetName",
                "../app/src/main/assets/$assetName",
                assetName,
                "../$assetName"
            )
            for (p in filePaths) {
                val f = File(p)
                if (f.exists() && f.isFile) {
                    try {
                        return FileInputStream(f)
                    } catch (_: Exception) {
                    }
                }
            }
        }
        return null
    }
}

/*
 * Checks a remote JSON manifest and, when it names a newer revision, downloads a gzip snapshot and
 * installs it as the live database file. checkAndUpdateIfDue takes a fixed path: it applies the
 * Wi-Fi and interval gates, then fetches and parses the manifest, compares revisions, downloads
 * the snapshot and verifies its SHA-256. After that it decompresses into a temp sibling and moves
 * that onto the live file. Every exit is a BrainUpdateResult, so callers persist the check time
 * and installed revision themselves from the result. The companion's parseManifest and sha256Hex
 * are pure helpers that the update path reuses.
 */
package studio.calvaro.hitchnav.core.brain

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlin.io.copyTo
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Downloads `hitch_brain.db.gz` when a newer [BrainSnapshotManifest] is published.
 *
 * - The download is checked against the manifest's SHA-256, gzip-decompressed to a `.swap.tmp`
 *   sibling, verified non-empty and then renamed over [liveDbFile] (copied over if the rename fails).
 * - Daily gate: only performs network work if at least `dailyCheckIntervalMs` passed since
 *   `lastCheckedAtMs`, and only while on Wi-Fi.
 */
class BrainSnapshotUpdater(
    private val liveDbFile: File,
    private val fetcher: SnapshotHttpFetcher = DefaultSnapshotHttpFetcher,
    private val manifestUrl: String = DEFAULT_MANIFEST_URL,
    private val dailyCheckIntervalMs: Long = DAILY_INTERVAL_MS,
) {
    /**
     * Runs on Dispatchers.IO because the fetches and file writes below block.
     */
    suspend fun checkAndUpdateIfDue(
        currentInstalledRev: Int,
        lastCheckedAtMs: Long,
        isOnWifi: Boolean,
        nowMs: Long = System.currentTimeMillis(),
    ): BrainUpdateResult = withContext(Dispatchers.IO) {
        if (!isOnWifi) {
            return@withContext BrainUpdateResult.Skipped("Waiting for Wi-Fi")
        }
        // A lastCheckedAtMs of 0 or less is treated as never checked and skips the gate. Example:
        // a check 10 hours ago gives 36,000,000 ms, which is under 86,400,000, so the call returns
        // Skipped.
        if (lastCheckedAtMs > 0L && (nowMs - lastCheckedAtMs) < dailyCheckIntervalMs) {
            return@withContext BrainUpdateResult.Skipped("Already checked within 24 hours")
        }
        val manifestRaw = try {
            fetcher.fetchText(manifestUrl)
        } catch (e: Throwable) {
            // Any throwable from the fetcher becomes Failed, and a fixed text is used when the
            // throwable has no message.
            return@withContext BrainUpdateResult.Failed(e.message ?: "Manifest fetch failed")
        }
        val manifest = parseManifest(manifestRaw)
            ?: return@withContext BrainUpdateResult.Failed("Invalid brain manifest JSON")
        // An equal revision also counts as up to date, so the snapshot is only downloaded for a
        // strictly higher brainRev.
        if (manifest.brainRev <= currentInstalledRev) {
            return@withContext BrainUpdateResult.UpToDate
        }
        val gzBytes = try {
            fetcher.fetchBytes(manifest.gzUrl)
        } catch (e: Throwable) {
            return@withContext BrainUpdateResult.Failed(e.message ?: "Snapshot download failed")
        }
        val digest = sha256Hex(gzBytes)
        // parseManifest already lowercased the expected hash, and the case-insensitive compare
        // also tolerates manifests built by other means.
        if (!digest.equals(manifest.gzSha256, ignoreCase = true)) {
            return@withContext BrainUpdateResult.ChecksumMismatch(
                expectedSha256 = manifest.gzSha256,
                actualSha256 = digest,
            )
        }
        liveDbFile.parentFile?.mkdirs()
        val tmpFile = File(liveDbFile.parentFile, "${liveDbFile.name}.swap.tmp")
        if (tmpFile.exists()) tmpFile.delete()
        return@withContext try {
            GZIPInputStream(ByteArrayInputStream(gzBytes)).use { input ->
                FileOutputStream(tmpFile).use { output ->
                    input.copyTo(output, bufferSize = 64 * 1024)
                    // Syncing the descriptor pushes the decompressed bytes to storage before the
                    // length check and the swap read the temp file.
                    output.fd.sync()
                }
            }
            if (tmpFile.length() == 0L) {
                throw IllegalStateException("Decompressed snapshot was empty")
            }
            // Drop stale WAL/SHM siblings of the old database before swapping.
            File(liveDbFile.parentFile, "${liveDbFile.name}-wal").delete()
            File(liveDbFile.parentFile, "${liveDbFile.name}-shm").delete()
            // Rename over the live file; fall back to copying if the rename fails.
            if (liveDbFile.exists() && !tmpFile.renameTo(liveDbFile)) {
                tmpFile.copyTo(liveDbFile, overwrite = true)
                tmpFile.delete()
            } else if (!liveDbFile.exists() && !tmpFile.renameTo(liveDbFile)) {
                tmpFile.copyTo(liveDbFile, overwrite = true)
                tmpFile.delete()
            }
            BrainUpdateResult.Updated(installedRev = manifest.brainRev, bytesWritten = liveDbFile.length())
        } catch (e: Throwable) {
            // runCatching keeps a failing delete from replacing the original error.
            runCatching { tmpFile.delete() }
            BrainUpdateResult.Failed(e.message ?: "Atomic swap failed")
        }
    }

    companion object {
        const val DEFAULT_MANIFEST_URL: String =
            "https://downloads.cdn.example/brain/manifest.json"

        /**
         * This is 86,400,000 ms, and it is the default for dailyCheckIntervalMs.
         */
        const val DAILY_INTERVAL_MS: Long = 24L * 60L * 60L * 1000L

        /**
         * Returns null rather than throwing, both for malformed JSON and for a manifest without a
         * positive brain_rev or a 64-character gz_sha256.
         */
        fun parseManifest(rawJson: String): BrainSnapshotManifest? {
            val root = runCatching { JSONObject(rawJson) }.getOrNull() ?: return null
            val rev = root.optInt("brain_rev", -1)
            val sha = root.optString("gz_sha256", "").trim()
            val gzFile = root.optString("gz_file", "hitch_brain.db.gz").trim()
            // If gz_url is absent or blank, the URL is built from gz_file, which itself defaults
            // to hitch_brain.db.gz.
            val gzUrl = root.optString("gz_url", "")
                .trim()
                .ifEmpty { "https://downloads.cdn.example/brain/$gzFile" }
            // gz_bytes defaults to 0 and is carried along without being checked against the
            // download.
            val bytes = root.optLong("gz_bytes", 0L)
            if (rev <= 0 || sha.length != 64) return null
            return BrainSnapshotManifest(
                brainRev = rev,
                gzUrl = gzUrl,
                gzSha256 = sha.lowercase(Locale.ROOT),
                gzBytes = bytes,
            )
        }

        fun sha256Hex(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(bytes)
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving the
            // 64-character form that parseManifest requires.
            return hash.joinToString("") { b -> "%02x".format(Locale.US, b) }
        }
    }
}

/*
 * Decides which offline PMTiles package the map loads at startup and swaps in newly downloaded
 * packages. Both entry points resolve a file, read its build metadata through
 * TileMetadataReader.inspect, and write the same four keys to a TileMetadataStore. Each returns a
 * TileHandshakeResult whose fallbackUrl is either a file URI for the package or the online style
 * URL. The stored path written here decides which file later handshakes try first. Both functions
 * run their file and store work on Dispatchers.IO.
 */
package studio.calvaro.hitchnav.core.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Startup + install orchestration for the PMTiles package.
 *
 * [performHandshake] reads the build metadata stored in the tile package, compares its age
 * against `maxAgeDays`, records staleness, and returns the PMTiles file URI for the map to load.
 * When no usable package is present, the online style URL is returned instead.
 *
 * [installNewTilePackage] moves a newly downloaded package into the maps directory, removes the
 * previously active package and records the new package's metadata.
 *
 * File location:
 *   - Primary: <mapsDir>/australia_latest.pmtiles
 *   - Legacy:  <filesDir>/tiles/australia_latest.pmtiles
 */
object TilePackageHandshake {
    /**
     * All four values are saved as strings: a path, epoch milliseconds, epoch milliseconds, and
     * "true" or "false".
     */
    const val KEY_BASE_TILES_PATH = "base_tiles_path"
    const val KEY_BASE_TILES_BUILT_AT = "base_tiles_built_at"
    const val KEY_BASE_TILES_VERIFIED_AT = "base_tiles_verified_at"
    const val KEY_BASE_TILES_IS_STALE = "base_tiles_is_stale"

    /**
     * Only the startup probe looks for this name. Installs use versioned names, so after an
     * install the stored path is the only way the handshake finds the package.
     */
    const val PRIMARY_TILES_FILENAME = "australia_latest.pmtiles"
    const val DEFAULT_ONLINE_STYLE_URL = "https://tiles.openfreemap.org/styles/liberty"

    // -----------------------------------------------------------------------
    // Startup handshake
    // -----------------------------------------------------------------------

    /**
     * Convenience overload: builds an [AppDatabaseMetadataStore] from [appDatabase] and delegates
     * to the file-based overload.
     */
    suspend fun performHandshake(
        context: Context,
        appDatabase: AppDatabase,
        maxAgeDays: Double = 30.0,
        onlineFallbackUrl: String = DEFAULT_ONLINE_STYLE_URL,
        nowMs: Long = System.currentTimeMillis(),
    ): TileHandshakeResult = performHandshake(
        mapsDir = OfflineMapStorage.resolveMapsDir(context),
        legacyTilesDir = File(context.filesDir, "tiles"),
        metadataStore = AppDatabaseMetadataStore(appDatabase),
        maxAgeDays = maxAgeDays,
        onlineFallbackUrl = onlineFallbackUrl,
        nowMs = nowMs,
    )

    /**
     * Core handshake logic.
     *
     * Resolution priority:
     *   1. Stored path (set by a prior handshake or [installNewTilePackage] call) if it is not blank.
     *   2. Primary location: [mapsDir]/[PRIMARY_TILES_FILENAME].
     *   3. Legacy location: [legacyTilesDir]/[PRIMARY_TILES_FILENAME].
     *
     * A missing or too small file falls back to [onlineFallbackUrl].
     * A corrupt / unreadable file also falls back and surfaces the error in the status message.
     */
    suspend fun performHandshake(
        mapsDir: File,
        legacyTilesDir: File,
        metadataStore: TileMetadataStore,
        maxAgeDays: Double = 30.0,
        onlineFallbackUrl: String = DEFAULT_ONLINE_STYLE_URL,
        nowMs: Long = System.currentTimeMillis(),
    ): TileHandshakeResult = withContext(Dispatchers.IO) {
        // A failing store read counts as no stored path, so resolution falls back to probing the
        // primary and legacy directories.
        val storedPath = runCatching { metadataStore.getValue(KEY_BASE_TILES_PATH) }.getOrNull()
        val pmtilesFile: File = when {
            // A non-blank stored path wins even when its file is gone. In that case the check
            // below sends the caller online, and the primary and legacy locations are not probed.
            !storedPath.isNullOrBlank() -> File(storedPath)
            else -> {
                val primary = File(mapsDir, PRIMARY_TILES_FILENAME)
                val legacy = File(legacyTilesDir, PRIMARY_TILES_FILENAME)
                when {
                    primary.exists() -> primary
                    legacy.exists() -> legacy
                    else -> File(mapsDir, PRIMARY_TILES_FILENAME)  // default path for store
                }
            }
        }

        // Files shorter than 127 bytes are treated the same as missing ones. This branch updates
        // only the verified-at time, so any stored path stays in place.
        if (!pmtilesFile.exists() || pmtilesFile.length() < 127L) {
            // Failing to record the check does not change the outcome.
            runCatching { metadataStore.putValue(KEY_BASE_TILES_VERIFIED_AT, nowMs.toString()) }
            // With no package, isStale is true and the age fields are null, so callers see the
            // same stale flag as for an old pack.
            return@withContext TileHandshakeResult(
                activeTilePath = null,
                buildTimestampEpochMs = null,
                buildTimestampIso = null,
                tileAgeDays = null,
                isStale = true,
                sourceUrl = onlineFallbackUrl,
                message = "No offline map pack installed yet. Using online maps when you have signal.",
                fileSizeBytes = 0L,
            )
        }

        // The store writes happen only after inspect succeeds. Any exception from inspect or from
        // a write lands in the catch, and some keys may already be updated by then.
        return@withContext try {
            val metadata = TileMetadataReader.inspect(pmtilesFile, maxAgeDays, nowMs)

            metadataStore.putValue(KEY_BASE_TILES_PATH, pmtilesFile.absolutePath)
            metadataStore.putValue(KEY_BASE_TILES_BUILT_AT, metadata.buildTimestampEpochMs.toString())
            metadataStore.putValue(KEY_BASE_TILES_VERIFIED_AT, nowMs.toString())
            metadataStore.putValue(KEY_BASE_TILES_IS_STALE, metadata.isStale.toString())

            TileHandshakeResult(
                activeTilePath = pmtilesFile.absolutePath,
                buildTimestampEpochMs = metadata.buildTimestampEpochMs,
                buildTimestampIso = metadata.buildTimestampIso,
                tileAgeDays = metadata.tileAgeDays,
                isStale = metadata.isStale,
                sourceUrl = OfflineMapStorage.pmTilesFileUri(pmtilesFile),
                message = if (metadata.isStale) {
                    "Offline map pack is ${metadata.tileAgeDays.toInt()} days old. Connect to Wi-Fi to refresh it."
                } else {
                    "Offline map pack is up to date (${metadata.tileAgeDays.toInt()} days old)."
                },
                fileSizeBytes = pmtilesFile.length(),
            )
        } catch (error: Exception) {
            TileHandshakeResult(
                activeTilePath = null,
                buildTimestampEpochMs = null,
                buildTimestampIso = null,
                tileAgeDays = null,
                isStale = true,
                sourceUrl = onlineFallbackUrl,
                message = "Could not read offline map pack (${error.message}). Using online maps.",
                fileSizeBytes = 0L,
            )
        }
    }

    // -----------------------------------------------------------------------
    // Package install
    // -----------------------------------------------------------------------

    /**
     * Replaces the active PMTiles file with a newly downloaded package.
     *
     * The package is placed in [mapsDir] as australia_<buildEpochMs>.pmtiles, the previously
     * active file is deleted when it is a different file, and the new metadata is recorded.
     */
    suspend fun installNewTilePackage(
        mapsDir: File,
        newPackageFile: File,
        metadataStore: TileMetadataStore,
        maxAgeDays: Double = 30.0,
        nowMs: Long = System.currentTimeMillis(),
    ): TileHandshakeResult = withContext(Dispatchers.IO) {
        // require throws IllegalArgumentException before any directory or file is touched.
        require(newPackageFile.exists()) { "Incoming tile package does not exist: ${newPackageFile.absolutePath}" }
        if (!mapsDir.exists()) mapsDir.mkdirs()

        // Inspecting before the move means an unreadable package throws here, leaving the active
        // file and the store unchanged. Nothing in this function catches it, so the caller
        // receives the exception.
        val incomingMetadata = TileMetadataReader.inspect(newPackageFile, maxAgeDays, nowMs)
        // The old path is read before the new one is written, so the previous package can still be
        // found and deleted below.
        val currentPath = runCatching { metadataStore.getValue(KEY_BASE_TILES_PATH) }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.let(::File)

        // The name comes from the build time, so a package with buildTimestampEpochMs 1234 becomes
        // australia_1234.pmtiles. Reinstalling the same build maps to the same file.
        val versionedTarget = File(mapsDir, "australia_${incomingMetadata.buildTimestampEpochMs}.pmtiles")

        // Move into the versioned file (rename if possible; copy+delete otherwise).
        if (newPackageFile.absolutePath != versionedTarget.absolutePath) {
            // Clearing an existing target lets renameTo replace it, and it keeps the copy fallback
            // from mixing old and new data.
            if (versionedTarget.exists()) versionedTarget.delete()
            // renameTo returns false rather than throwing, for example when the source is on
            // another filesystem. The copy-then-delete path covers that case.
            if (!newPackageFile.renameTo(versionedTarget)) {
                newPackageFile.copyTo(versionedTarget, overwrite = true)
                newPackageFile.delete()
            }
        }

        // Remove the previously active file if it is not the new one.
        if (currentPath?.exists() == true && currentPath.absolutePath != versionedTarget.absolutePath) {
            currentPath.delete()
        }

        // The writes come after the move, so the stored path always names the file that now holds
        // the package.
        metadataStore.putValue(KEY_BASE_TILES_PATH, versionedTarget.absolutePath)
        metadataStore.putValue(KEY_BASE_TILES_BUILT_AT, incomingMetadata.buildTimestampEpochMs.toString())
        metadataStore.putValue(KEY_BASE_TILES_VERIFIED_AT, nowMs.toString())
        metadataStore.putValue(KEY_BASE_TILES_IS_STALE, incomingMetadata.isStale.toString())

        TileHandshakeResult(
            activeTilePath = versionedTarget.absolutePath,
            buildTimestampEpochMs = incomingMetadata.buildTimestampEpochMs,
            buildTimestampIso = incomingMetadata.buildTimestampIso,
            tileAgeDays = incomingMetadata.tileAgeDays,
            isStale = incomingMetadata.isStale,
            sourceUrl = OfflineMapStorage.pmTilesFileUri(versionedTarget),
            message = "Installed offline map pack (${incomingMetadata.fileSizeMb} MB, built ${incomingMetadata.buildTimestampIso}).",
            fileSizeBytes = versionedTarget.length(),
        )
    }
}

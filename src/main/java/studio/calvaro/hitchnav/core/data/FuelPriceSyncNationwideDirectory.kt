/*
 * Fetches the nationwide fuel station directory over HTTP on the IO dispatcher, merges it into the
 * fuel repository and returns whether the sync succeeded. A stored ETag makes the request
 * conditional. A not-modified reply or a successful merge both stamp FUEL_DIRECTORY freshness with
 * the caller's nowMs. An HTTP error, blank body, empty parse or any thrown exception yields false
 * without stamping freshness.
 */
package studio.calvaro.hitchnav.core.data

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * GET the whole-country station footprint. Conditional via an ETag kept in [TileMetadataStore].
 */
internal suspend fun syncNationwideDirectory(
    metadataStore: TileMetadataStore?,
    nowMs: Long,
    fuelRepository: FuelRepository,
): Boolean = withContext(Dispatchers.IO) {
    try {
        // A failing metadata read only drops the conditional header.
        val priorEtag = runCatching { metadataStore?.getValue("fuel_directory_etag") }.getOrNull().orEmpty()
        val request = Request.Builder()
            .url("https://api.fuel-sync.example/api/fuel/directory/nationwide")
            .header("User-Agent", "HitchNav-Android/2.0 (+https://app.example)")
            .header("Accept", "application/json")
            .get()
            .apply { if (priorEtag.isNotBlank()) header("If-None-Match", priorEtag) }
            .build()
        val response = HitchHttpClient.shared.newCall(request).execute()
        // use closes the response on every exit, including each early return@use.
        response.use { resp ->
            if (FuelPriceSyncClient.isNotModified(resp.code)) {
                FreshnessManager.recordDatasetUpdated(
                    metadata = metadataStore,
                    dataset = FreshnessDataset.FUEL_DIRECTORY,
                    nowEpochMillis = nowMs,
                )
                // A not-modified reply counts as success, because the stored directory is still
                // current and only its freshness is refreshed.
                return@use true
            }
            if (!resp.isSuccessful) {
                Log.w("FuelPriceSync", "Nationwide directory HTTP ${resp.code}")
                return@use false
            }
            val body = resp.body?.string().orEmpty()
            if (body.isBlank()) {
                Log.w("FuelPriceSync", "Nationwide directory empty body")
                return@use false
            }
            val parsed = FuelPriceSyncClient.parseNationwideDirectoryResponse(body)
            // Returning before the merge means an unusable payload never reaches the repository
            // and leaves the old ETag in place.
            if (parsed.isEmpty()) {
                Log.w("FuelPriceSync", "Nationwide directory parsed 0 stations")
                return@use false
            }
            fuelRepository.mergeNationwideDirectory(parsed)
            // Whitespace and surrounding quotes are stripped, so a header value of "v7" in quotes
            // is stored as v7 and sent back that way on the next call.
            val newEtag = resp.header("ETag")?.trim()?.trim('"')
            if (!newEtag.isNullOrBlank()) {
                // Failing to persist the ETag does not fail the sync.
                runCatching { metadataStore?.putValue("fuel_directory_etag", newEtag) }
            }
            // Freshness is stamped only after the merge, so a throwing merge skips both the ETag
            // write and this step and returns false through the catch.
            FreshnessManager.recordDatasetUpdated(
                metadata = metadataStore,
                dataset = FreshnessDataset.FUEL_DIRECTORY,
                nowEpochMillis = nowMs,
            )
            true
        }
    } catch (e: Exception) {
        Log.w("FuelPriceSync", "Nationwide directory sync failed: ${e.message}")
        false
    }
}

/*
 * Downloads nationwide fuel prices over HTTP and, when it gets a fresh payload, hands the parsed
 * stations to the repository and marks the dataset as updated at nowMs. A stored ETag makes the
 * request conditional, so a not-modified reply only refreshes the freshness timestamp. Every
 * failure path logs a warning and yields false instead of throwing.
 */
package studio.calvaro.hitchnav.core.data

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException
import okhttp3.Request
import okhttp3.Response

class SyncNationwidePricesBlock(
    private val metadataStore: TileMetadataStore?,
    private val nowMs: Long,
    private val fuelRepository: FuelRepository,
) {
    suspend operator fun invoke(): Boolean {
        return try {
            // A null store or a failed read gives an empty string, so the request goes out without
            // If-None-Match.
            val priorEtag = runCatching { metadataStore?.getValue(key = "fuel_prices_etag") }.getOrNull().orEmpty()
            val request = Request.Builder()
                .url("https://fuel-api.example/api/fuel/prices/nationwide")
                .header("User-Agent", "HitchNav-Android/2.0 (+https://navigator.example)")
                .header("Accept", "application/json")
                .get()
                .apply {
                    if (priorEtag.isNotBlank()) {
                        header("If-None-Match", priorEtag)
                    }
                }
                .build()

            // use closes the response on every path, including the early returns inside
            // handleResponse.
            HitchHttpClient.shared.newCall(request).execute().use { response ->
                response.handleResponse()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w("FuelPriceSync", "Nationwide prices sync failed: ${error.message}")
            false
        }
    }

    private suspend fun Response.handleResponse(): Boolean {
        // This check comes before isSuccessful because OkHttp counts only 2xx codes as successful,
        // so a 304 would otherwise be reported as a failure.
        if (FuelPriceSyncClient.isNotModified(code = code)) {
            FreshnessManager.recordDatasetUpdated(
                metadata = metadataStore,
                dataset = FreshnessDataset.FUEL_PRICES,
                nowEpochMillis = nowMs,
            )
            return true
        }

        if (!isSuccessful) {
            Log.w("FuelPriceSync", "Nationwide prices HTTP $code")
            return false
        }

        val json = body?.string()
        if (json.isNullOrBlank()) {
            Log.w("FuelPriceSync", "Nationwide prices empty body")
            return false
        }

        // A parse that yields no stations is treated as a failure, so an empty list never reaches
        // applyNationwidePrices.
        val mapped = FuelPriceSyncClient.parseNationwidePricesResponse(json)
        if (mapped.isEmpty()) {
            Log.w("FuelPriceSync", "Nationwide prices parsed 0 stations")
            return false
        }

        fuelRepository.applyNationwidePrices(entries = mapped, nowMs = nowMs)
        // The tag is saved only after the prices are applied, so a failed apply never leaves
        // behind a tag for data that was not stored.
        storeEtag(raw = header("ETag"))
        FreshnessManager.recordDatasetUpdated(
            metadata = metadataStore,
            dataset = FreshnessDataset.FUEL_PRICES,
            nowEpochMillis = nowMs,
        )
        return true
    }

    private suspend fun storeEtag(raw: String?) {
        // A header value of "v1", quotes included, becomes v1, while a missing or blank header
        // returns early and leaves the previously stored tag untouched.
        val value = raw
            ?.trim()
            ?.trim('"')
            ?.takeIf { it.isNotBlank() }
            ?: return

        // A failed etag write does not fail the sync.
        runCatching { metadataStore?.putValue(key = "fuel_prices_etag", value = value) }
    }
}

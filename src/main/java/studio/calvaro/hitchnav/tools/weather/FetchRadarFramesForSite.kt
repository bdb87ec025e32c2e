/*
 * Downloads and decodes each frame of one radar site, stores every bitmap, and flags the product
 * failed when none succeeds. Decoding runs on the IO dispatcher, and frames that are missing or
 * cannot be decoded are skipped.
 */
package studio.calvaro.hitchnav.tools.weather

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import studio.calvaro.hitchnav.core.data.RadarCoverageSite
import studio.calvaro.hitchnav.core.guardian.WeatherRiskCoordinator

internal suspend fun fetchRadarFramesForSite(
    site: RadarCoverageSite,
    coordinator: WeatherRiskCoordinator,
    decodedBitmaps: MutableMap<String, Bitmap>,
    failedProductIds: MutableMap<String, Boolean>
) {
    var stored = 0
    site.frames.forEach { frame ->
        val bytes = coordinator.fetchRadarFrameBytes(site.productId, frame.timestamp) ?: return@forEach
        val bmp = withContext(Dispatchers.IO) { decodeRadarBitmap(bytes) } ?: return@forEach
        // Map writes happen on Main, which serializes them across sites fetched in parallel.
        withContext(Dispatchers.Main) {
            storeDecodedBitmap(decodedBitmaps, site, frame, bmp)
        }
        stored++
    }
    // No frame of this product could be loaded and decoded.
    if (stored == 0) {
        withContext(Dispatchers.Main) {
            markProductFailed(failedProductIds, site)
        }
    }
}

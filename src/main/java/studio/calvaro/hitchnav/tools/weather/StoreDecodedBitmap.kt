/*
 * Caches a decoded radar frame bitmap in a map owned by the caller.
 */
package studio.calvaro.hitchnav.tools.weather

import android.graphics.Bitmap
import studio.calvaro.hitchnav.core.data.RadarCoverageSite
import studio.calvaro.hitchnav.core.data.RadarFrameMeta

internal fun storeDecodedBitmap(
    decodedBitmaps: MutableMap<String, Bitmap>,
    site: RadarCoverageSite,
    meta: RadarFrameMeta,
    bitmap: Bitmap
) {
    // The key is productId:timestamp, so storing the same frame again replaces the earlier bitmap.
    decodedBitmaps["${site.productId}:${meta.timestamp}"] = bitmap
}

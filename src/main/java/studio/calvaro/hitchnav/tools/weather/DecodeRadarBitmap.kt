/*
 * Turns raw frame bytes into a sanitized bitmap, or null when that is not possible.
 */
package studio.calvaro.hitchnav.tools.weather

import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal fun decodeRadarBitmap(bytes: ByteArray): Bitmap? {
    // Any exception thrown while decoding or sanitizing also yields null.
    return runCatching {
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@runCatching null
        RadarBitmapSanitizer.sanitize(bitmap)
    }.getOrNull()
}

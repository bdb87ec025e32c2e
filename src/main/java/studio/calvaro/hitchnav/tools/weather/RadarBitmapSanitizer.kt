/*
 * Strips the header and footer bands from radar bitmaps. computeBannerClearBounds turns a height
 * into top and bottom band sizes. sanitize obtains a writable ARGB_8888 bitmap and paints those
 * bands and the edge columns with a CLEAR transfer mode.
 */
package studio.calvaro.hitchnav.tools.weather

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import kotlin.math.roundToInt

/**
 * Clears the top and bottom banner bands of radar bitmaps.
 * Uses PorterDuff CLEAR so banner regions become fully transparent ARGB.
 */
object RadarBitmapSanitizer {
    /** Fractions of the bitmap height cleared at the top and at the bottom. */
    const val TOP_BANNER_FRACTION: Double = 0.043
    const val BOTTOM_BANNER_FRACTION: Double = 0.047

    /**
     * Example: height 1000 gives maxBand 250, top 43, bottom 47 and bottomStart 953. Height 10
     * gives maxBand 2 with both bands rounding to 0, so bottomStart is 10.
     */
    fun computeBannerClearBounds(heightPx: Int): RadarBannerClearBounds {
        if (heightPx <= 0) {
            return RadarBannerClearBounds(0, 0, 0, 0)
        }
        // Caps each band at a quarter of the height so that small bitmaps keep an interior.
        val maxBand = heightPx / 4
        val topClear = (heightPx * TOP_BANNER_FRACTION).roundToInt().coerceIn(0, maxBand)
        val bottomClear = (heightPx * BOTTOM_BANNER_FRACTION).roundToInt().coerceIn(0, maxBand)
        // Keeps the bottom band from starting above the end of the top band.
        val bottomStart = (heightPx - bottomClear).coerceAtLeast(topClear)
        return RadarBannerClearBounds(
            topClearPx = topClear,
            bottomClearPx = bottomClear,
            bottomStartY = bottomStart,
            heightPx = heightPx,
        )
    }

    /**
     * Clears the banner bands and the outermost pixel columns to transparent, in place when the
     * source is a mutable ARGB_8888 bitmap, otherwise on a mutable ARGB_8888 copy (the source is recycled).
     * Bitmaps of 2px or less in either dimension, or that can't be copied, are returned unchanged.
     */
    fun sanitize(source: Bitmap): Bitmap {
        val width = source.width
        val height = source.height
        if (width <= 2 || height <= 2) return source
        // Canvas needs a mutable bitmap, so immutable or other-config sources are copied first.
        val bitmap = if (source.isMutable && source.config == Bitmap.Config.ARGB_8888) {
            source
        } else {
            val copy = source.copy(Bitmap.Config.ARGB_8888, true) ?: return source
            // After a successful copy, callers must not touch the source again; only the returned
            // bitmap stays usable.
            if (copy !== source && !source.isRecycled) {
                runCatching { source.recycle() }
            }
            copy
        }
        val bounds = computeBannerClearBounds(height)
        val canvas = Canvas(bitmap)
        val clearPaint = Paint().apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
        if (bounds.topClearPx > 0) {
            canvas.drawRect(0f, 0f, width.toFloat(), bounds.topClearPx.toFloat(), clearPaint)
        }
        // Skipped when the bottom band is empty, as when bottomStartY equals the height.
        if (bounds.bottomStartY < height) {
            canvas.drawRect(
                0f,
                bounds.bottomStartY.toFloat(),
                width.toFloat(),
                height.toFloat(),
                clearPaint,
            )
        }
        // Clear the leftmost and rightmost pixel columns.
        canvas.drawRect(0f, 0f, 1f, height.toFloat(), clearPaint)
        canvas.drawRect((width - 1).toFloat(), 0f, width.toFloat(), height.toFloat(), clearPaint)
        return bitmap
    }
}

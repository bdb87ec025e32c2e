/*
 * Builds one MapLibre symbol image per fuel marker and registers it with the style under the
 * marker's image key, reusing an image already registered under that key. ensureFuelMarkerImage
 * fetches the brand logo and canopy bitmaps, then hands them to renderCompositeMarker. Both
 * bitmaps are sliced from bundled sprite sheets on first use and kept in the object's two cache
 * fields. renderCompositeMarker stacks a price pill over the canopy, puts the logo on a white disc
 * and pins a cluster badge to the top-right corner of a fresh ARGB bitmap.
 */
package studio.calvaro.hitchnav.tools.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import org.maplibre.android.maps.Style
import studio.calvaro.hitchnav.R

/**
 * Composites brand logos from [R.drawable.sprite_fuel_stations] on the canopy icon and adds a price pill
 * and cluster badge in one MapLibre symbol image.
 */
object FuelMarkerSpriteRenderer {
    /**
     * Grid indexed [row][col], matching FuelSpriteBrand.row and col. It is filled on the first
     * logo lookup and then reused. An individual cell is null where slicing failed, and every cell
     * is null if the sheet failed to decode; that empty grid is cached too, so decoding is not
     * retried.
     */
    private var cachedBrandCells: Array<Array<Bitmap?>>? = null
    /**
     * Unlike the brand grid, a null here is retried on every call, because the cache check treats
     * null as not yet sliced.
     */
    private var cachedCanopyIcon: Bitmap? = null

    fun ensureFuelMarkerImage(
        context: Context,
        style: Style,
        marker: ClusteredFuelMarker,
    ): String {
        val imageId = marker.imageKey
        // The image key is the only check, so any marker whose key is already in the style gets
        // the existing bitmap and nothing is redrawn.
        if (style.getImage(imageId) != null) return imageId
        // Converts dp-based sizes in the renderer to pixels; for example, density 2 turns 52dp
        // into 104 px.
        val density = context.resources.displayMetrics.density
        val logo = getBrandLogoBitmap(context, marker.brand)
        val canopy = getCanopyBitmap(context)
        val composite = renderCompositeMarker(canopy, logo, marker, density)
        style.addImage(imageId, composite)
        return imageId
    }

    fun getBrandLogoBitmap(context: Context, brand: FuelSpriteBrand): Bitmap? {
        // The null check is repeated inside synchronized(this), so a thread that waited on the
        // lock reuses the grid another thread has just sliced.
        val cells = cachedBrandCells ?: synchronized(this) {
            cachedBrandCells ?: sliceBrandSheet(context).also { cachedBrandCells = it }
        }
        // getOrNull returns null for a row or column outside 0..3. The marker is then drawn
        // without a logo.
        return cells.getOrNull(brand.row)?.getOrNull(brand.col)
    }

    private fun getCanopyBitmap(context: Context): Bitmap? {
        cachedCanopyIcon?.let { return it }
        return synchronized(this) {
            cachedCanopyIcon ?: sliceFuelCanopy(context).also { cachedCanopyIcon = it }
        }
    }

    private fun sliceBrandSheet(context: Context): Array<Array<Bitmap?>> {
        // inScaled = false keeps the sheet at its own pixel size, so the cell cuts follow the
        // sheet's layout rather than a density-scaled copy.
        val opts = BitmapFactory.Options().apply { inScaled = false }
        val sheet = BitmapFactory.decodeResource(
            context.resources,
            R.drawable.sprite_fuel_stations,
            opts,
        ) ?: return Array(4) { arrayOfNulls(4) }

        val cells = 4
        // Integer division, so a 514 px wide sheet gives 128 px cells and the 2 leftover pixels on
        // the right edge are never used.
        val cellW = sheet.width / cells
        val cellH = sheet.height / cells
        val grid = Array(4) { arrayOfNulls<Bitmap>(4) }

        for (row in 0 until cells) {
            for (col in 0 until cells) {
                // A failed cut becomes a null cell instead of aborting the whole grid.
                grid[row][col] = runCatching {
                    Bitmap.createBitmap(
                        sheet,
                        col * cellW,
                        row * cellH,
                        cellW,
                        cellH,
                    )
                }.getOrNull()
            }
        }
        // The sheet is released once every cell is cut; only the grid is kept.
        sheet.recycle()
        return grid
    }

    /** Canopy icon from the left cell of the middle row of [R.drawable.poi_sprite]. */
    private fun sliceFuelCanopy(context: Context): Bitmap? {
        val opts = BitmapFactory.Options().apply { inScaled = false }
        val sheet = BitmapFactory.decodeResource(context.resources, R.drawable.poi_sprite, opts)
            ?: return null
        // The sheet is split into 2 columns by 3 rows. For example, a 200 by 300 sheet gives a 100
        // by 100 crop starting at (0, 100).
        val spriteW = sheet.width / 2
        val spriteH = sheet.height / 3
        val smile = runCatching {
            Bitmap.createBitmap(sheet, 0, spriteH, spriteW, spriteH)
        }.getOrNull()
        sheet.recycle()
        return smile
    }

    private fun renderCompositeMarker(
        canopy: Bitmap?,
        logo: Bitmap?,
        marker: ClusteredFuelMarker,
        density: Float,
    ): Bitmap {
        // 52dp clamped to 84..132 px: density 1.5 gives 78, raised to 84; density 2 gives 104;
        // density 3 gives 156, capped at 132.
        val canopySize = (52f * density).toInt().coerceIn(84, 132)

        val priceText = marker.priceLabel
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 10.5f * density
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }

        // The pill is at least 24 px high. Its width is the text plus 6dp padding per side, at
        // least 36dp. At density 2, 50 px of text gives max(74, 72) = 74 px.
        val pill = if (priceText != null) {
            val pillH = (18f * density).toInt().coerceAtLeast(24)
            val textW = paint.measureText(priceText)
            val pillW = (textW + 12f * density).toInt().coerceAtLeast((36f * density).toInt())
            pillH to pillW
        } else {
            0 to 0
        }
        val pillH = pill.first
        val pillW = pill.second
        // The canopy overlaps the price pill slightly.
        val pillOverlap = if (priceText != null) (4f * density).toInt() else 0

        // The badge counts the other stations in the cluster, so a count of 3 shows "+2". A count
        // of 1 or less shows no badge.
        val clusterLabel = if (marker.clusterCount > 1) {
            val n = marker.clusterCount - 1
            "+$n"
        } else {
            null
        }
        // The badge is 16dp across, the diameter of the 8dp circle drawn below. Half of it is
        // reserved as extra width.
        val badgeSize = if (clusterLabel != null) (16f * density).toInt() else 0
        val badgeOverlap = badgeSize / 2

        // The wider of canopy or pill, plus half the badge, plus a 4dp margin. At density 2 with a
        // 74 px pill: max(104 + 16, 74 + 16) + 8 = 128.
        val bitmapW = maxOf(
            canopySize + badgeOverlap,
            pillW + badgeOverlap,
        ) + (4f * density).toInt()
        // Pill stacked above canopy, minus their overlap, plus a 4dp margin. At density 2: 104 +
        // 36 - 8 + 8 = 140.
        val bitmapH = canopySize + pillH - pillOverlap + (4f * density).toInt()

        val out = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // Centre leaves room on the right for the cluster badge.
        val cx = (bitmapW - badgeSize / 2f) / 2f

        // The same 1.5dp serves as the top margin and as the pill's stroke width, so the outer
        // half of the stroke stays inside the bitmap.
        val pillTop = 1.5f * density
        // With no price, pillH and pillOverlap are both 0, so the canopy starts at pillTop. At
        // density 2 with a price: 3 + 36 - 8 = 31.
        val canopyTop = (pillTop + pillH - pillOverlap).coerceAtLeast(pillTop)
        val canopyLeft = cx - canopySize / 2f
        val canopyRect = RectF(
            canopyLeft,
            canopyTop,
            cx + canopySize / 2f,
            canopyTop + canopySize,
        )

        // Draw order sets the layering: canopy, then logo, then pill, then badge. The pill
        // therefore covers the top of the canopy, and the badge covers its corner.
        if (canopy != null) {
            canvas.drawBitmap(canopy, null, canopyRect, Paint(Paint.FILTER_BITMAP_FLAG))
            if (logo != null) {
                // The logo is 36% of the canopy, centred 49% across and 30% down it. For a 104 px
                // canopy that is about 37.4 px, centred at (left + 51, top + 31.2).
                val logoSize = 0.36f * canopySize
                val logoCx = canopyRect.left + 0.49f * canopySize
                val logoCy = canopyRect.top + 0.30f * canopySize
                val logoRect = RectF(
                    logoCx - logoSize / 2f,
                    logoCy - logoSize / 2f,
                    logoCx + logoSize / 2f,
                    logoCy + logoSize / 2f,
                )
                val discPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.WHITE
                    style = Paint.Style.FILL
                }
                // The white backing disc is 1.5 px larger on each side in raw pixels, not scaled
                // by density.
                canvas.drawOval(
                    RectF(
                        logoRect.left - 1.5f,
                        logoRect.top - 1.5f,
                        logoRect.right + 1.5f,
                        logoRect.bottom + 1.5f,
                    ),
                    discPaint,
                )
                canvas.drawBitmap(logo, null, logoRect, Paint(Paint.FILTER_BITMAP_FLAG))
            }
        } else if (logo != null) {
            // With no canopy, the logo alone fills the canopy's box.
            canvas.drawBitmap(logo, null, canopyRect, Paint(Paint.FILTER_BITMAP_FLAG))
        }

        if (priceText != null) {
            val pillRect = RectF(
                cx - pillW / 2f,
                pillTop,
                cx + pillW / 2f,
                pillTop + pillH,
            )
            val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = marker.tier.bgArgb
                style = Paint.Style.FILL
            }
            val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                style = Paint.Style.STROKE
                strokeWidth = pillTop
            }
            // A corner radius of half the height gives fully rounded ends. The white stroke is
            // drawn after the fill so it outlines it.
            canvas.drawRoundRect(pillRect, pillH / 2f, pillH / 2f, bgPaint)
            canvas.drawRoundRect(pillRect, pillH / 2f, pillH / 2f, strokePaint)
            // ascent is negative and descent positive, so subtracting their mean from the centre
            // sets the baseline that vertically centres the glyphs.
            val textY = pillRect.centerY() - (paint.ascent() + paint.descent()) / 2f
            canvas.drawText(priceText, pillRect.centerX(), textY, paint)
        }

        if (clusterLabel != null) {
            val badgeR = 8f * density
            // The badge straddles the canopy's top-right corner. At density 2: cx = (128 - 16) / 2
            // = 56, canopy right = 108, badge centre x = 108 - 5.6 = 102.4. With a 16 px radius
            // its right edge is 118.4, inside the 128 px bitmap.
            val badgeCx = canopyRect.right - badgeR * 0.35f
            val badgeCy = (canopyRect.top + badgeR * 0.65f).coerceAtLeast(badgeR + 0.6f * density)
            val circleBg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFF1A201A.toInt()
                style = Paint.Style.FILL
            }
            val circleStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                style = Paint.Style.STROKE
                strokeWidth = 1.2f * density
            }
            val circleText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = 8.5f * density
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textAlign = Paint.Align.CENTER
            }
            canvas.drawCircle(badgeCx, badgeCy, badgeR, circleBg)
            canvas.drawCircle(badgeCx, badgeCy, badgeR, circleStroke)
            // Same baseline centring as the price text, applied to the badge's smaller font.
            val badgeTextY = badgeCy - (circleText.ascent() + circleText.descent()) / 2f
            canvas.drawText(clusterLabel, badgeCx, badgeTextY, circleText)
        }

        return out
    }
}

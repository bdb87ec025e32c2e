/*
 * Loads the pin, badge and vehicle-puck images into a MapLibre Style and draws the vehicle puck at
 * the latest GPS fix. It does this with a one-feature GeoJSON source and a symbol layer.
 * registerBaseImagesAndPuckLayer runs when a style loads: it adds every image, then recreates the
 * puck layer above all others. syncVehiclePuck then runs for each fix. It re-applies layer
 * properties only when the style, icon or driving mode has changed, and it replaces the source's
 * GeoJSON every time. The private vars on this singleton hold the cache that drives those
 * decisions and are shared by both entry points.
 */
package studio.calvaro.hitchnav.tools.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

import androidx.core.content.ContextCompat

import java.util.Locale

import kotlin.math.max

import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource

import studio.calvaro.hitchnav.R
import studio.calvaro.hitchnav.core.data.GarageCategory
import studio.calvaro.hitchnav.core.data.GarageVehicle
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.tools.garage.RigArtworkResolver
import studio.calvaro.hitchnav.tools.garage.RigPillLabelResolver

object MapStyleAndPuckBinder {

    /**
     * Ids for the source, layer and images in the Style; every register step checks getImage or
     * getSource first, so repeat calls on the same style add nothing twice.
     */
    const val SRC_VEHICLE_PUCK = "hitchnav-vehicle-puck-src"
    const val LYR_VEHICLE_PUCK = "hitchnav-vehicle-puck-lyr"
    const val IMG_ACTIVE_PUCK = "hitchnav-active-rig-puck"
    const val IMG_DRIVING_PUCK_DAY = "hitchnav-driving-puck-day"
    const val IMG_DRIVING_PUCK_NIGHT = "hitchnav-driving-puck-night"

    const val IMG_RV_CAMP = "pin_rv_camp"
    const val IMG_RV_DAY_REST = "pin_rv_day_rest"
    const val IMG_RV_PULL_THROUGH = "pin_rv_pull_through"
    const val IMG_WATER = "pin_water_point"
    const val IMG_DUMP = "pin_dump_point"
    const val IMG_FUEL = "pin_fuel"
    const val IMG_EV = "pin_ev"
    const val IMG_SUPPLIES_SUPER = "pin_supplies_super"
    const val IMG_SUPPLIES_HW = "pin_supplies_hw"
    const val IMG_DUMP_WATER_BOTH = "pin_dump_water_both"
    const val IMG_HIGHLIGHT_RING = "pin_highlight_ring"

    /** Fallback map centre in Australia when no live fix exists yet. */
    const val DEFAULT_AU_LAT = -26.65
    const val DEFAULT_AU_LON = 150.18
    /** Wide fallback zoom; LIVE_GPS_ZOOM is the closer view for a live fix. */
    const val DEFAULT_AU_ZOOM = 6.5
    const val LIVE_GPS_ZOOM = 13.5

    const val OFFLINE_DUSK_STYLE_ASSET = "asset://style/outback_dusk_offline.json"
    const val OFFLINE_LIBERTY_STYLE_ASSET = "asset://style/outback_liberty_offline.json"

    /**
     * Longest-edge pixel caps: rig pucks are fitted to 104, and driving pucks are clamped to at
     * most 164.
     */
    const val PUCK_MAX_DIM_PX = 104
    const val DRIVING_PUCK_MAX_DIM_PX = 164

    /**
     * Cache across calls: the Style that last got the rig image (compared by identity) and its
     * drawable id, plus the icon and driving flag last applied to the layer; a new Style instance
     * makes the checks below re-run.
     */
    private var lastRegisteredStyleRef: Style? = null
    private var lastRegisteredRigResId = 0
    private var lastAppliedIconId: String? = null
    private var lastAppliedDrivingMode = false

    /**
     * The source starts with no features, so the puck is not drawn until the first valid fix
     * replaces this.
     */
    private const val EMPTY_FC = """{"type":"FeatureCollection","features":[]}"""

    fun resolveStyleAsset(isDuskMode: Boolean): String =
        if (isDuskMode) OFFLINE_DUSK_STYLE_ASSET else OFFLINE_LIBERTY_STYLE_ASSET

    /**
     * Order matters: the images must exist before the layer names one of them, and the layer is
     * added last so it sits above everything already in the style.
     */
    fun registerBaseImagesAndPuckLayer(
        context: Context,
        style: Style,
        activeVehicle: GarageVehicle? = null,
        isDrivingMode: Boolean = false,
        isDuskMode: Boolean = false,
    ) {
        val density = context.resources.displayMetrics.density
        registerDrawablePins(context, style, density)
        registerCanvasBadges(style, density)
        registerDrivingPuckImages(context, style)
        // force = true re-adds the rig image even when the cache says the same drawable is already
        // on this style.
        registerRigPuckImage(context, style, activeVehicle, force = true)
        val iconId = resolvePuckIconId(isDrivingMode, isDuskMode)
        ensurePuckLayerOnTop(style, isDrivingMode, iconId)
        // Recording what was just applied lets syncVehiclePuck skip its setProperties call while
        // nothing changes.
        lastAppliedIconId = iconId
        lastAppliedDrivingMode = isDrivingMode
    }

    fun ensurePuckLayerOnTop(
        style: Style,
        isDrivingMode: Boolean = false,
        iconId: String = IMG_ACTIVE_PUCK,
    ) {
        // Ensure the puck source is registered once.
        if (style.getSource(SRC_VEHICLE_PUCK) == null) {
            style.addSource(GeoJsonSource(SRC_VEHICLE_PUCK, EMPTY_FC))
        }
        // Remove any previous puck layer to guarantee re-ordering on top.
        if (style.getLayer(LYR_VEHICLE_PUCK) != null) {
            style.removeLayer(LYR_VEHICLE_PUCK)
        }
        style.addLayer(
            SymbolLayer(LYR_VEHICLE_PUCK, SRC_VEHICLE_PUCK).withProperties(
                PropertyFactory.iconImage(iconId),
                if (isDrivingMode) {
                    PropertyFactory.iconRotate(0f)
                } else {
                    PropertyFactory.iconRotate(Expression.get("bearing"))
                },
                PropertyFactory.iconRotationAlignment(
                    if (isDrivingMode) "viewport" else "map",
                ),
                PropertyFactory.iconPitchAlignment(
                    if (isDrivingMode) "viewport" else "map",
                ),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
                PropertyFactory.iconAnchor("center"),
            ),
        )
    }

    fun syncVehiclePuck(
        context: Context,
        map: MapLibreMap?,
        fix: GpsFrame?,
        activeVehicle: GarageVehicle?,
        isDrivingMode: Boolean = false,
        isDuskMode: Boolean = false,
    ) {
        // Returns without moving the puck when there is no fix, a NaN or infinite coordinate, or
        // exactly 0,0, which is treated as an empty fix.
        if (fix == null || !fix.latitude.isFinite() || !fix.longitude.isFinite()) return
        if (fix.latitude == 0.0 && fix.longitude == 0.0) return
        val mapInstance = map ?: return
        val s = mapInstance.style ?: return
        // Waits for a later call until the style has fully loaded, so images and properties are
        // not changed on a style that is still loading.
        if (!s.isFullyLoaded) return

        // Does nothing if the puck source is missing, that is, if registerBaseImagesAndPuckLayer
        // has not run on this style.
        val source = s.getSourceAs<GeoJsonSource>(SRC_VEHICLE_PUCK) ?: return
        registerDrivingPuckImages(context, s)
        // In driving mode a day or night driving icon is shown, so the rig image is left as it is.
        if (!isDrivingMode) {
            registerRigPuckImage(context, s, activeVehicle, force = false)
        }

        val desiredIconId = resolvePuckIconId(isDrivingMode, isDuskMode)
        // Layer properties are re-set only when the style instance, icon id or driving flag
        // differs from the cache; the position update below runs on every call.
        if (lastRegisteredStyleRef !== s ||
            lastAppliedIconId != desiredIconId ||
            lastAppliedDrivingMode != isDrivingMode
        ) {
            val puckLayer = s.getLayer(LYR_VEHICLE_PUCK)
            // If the layer is missing, nothing is set, but the cache below is still updated.
            puckLayer?.setProperties(
                PropertyFactory.iconImage(desiredIconId),
                if (isDrivingMode) {
                    PropertyFactory.iconRotate(0f)
                } else {
                    PropertyFactory.iconRotate(Expression.get("bearing"))
                },
                PropertyFactory.iconRotationAlignment(
                    if (isDrivingMode) "viewport" else "map",
                ),
                PropertyFactory.iconPitchAlignment(
                    if (isDrivingMode) "viewport" else "map",
                ),
            )
            lastRegisteredStyleRef = s
            lastAppliedIconId = desiredIconId
            lastAppliedDrivingMode = isDrivingMode
        }

        // A NaN or infinite heading becomes 0.0, so the puck points north rather than writing a
        // non-number into the feature.
        val bearing = if (fix.heading.isFinite()) fix.heading else 0.0
        source.setGeoJson(
            buildVehiclePuckGeoJson(
                lon = fix.longitude,
                lat = fix.latitude,
                bearing = bearing,
                iconKey = desiredIconId,
            ),
        )
    }

    /**
     * Builds the single-point feature by hand with String.format; GeoJSON puts longitude first, so
     * coordinates are [lon, lat].
     */
    fun buildVehiclePuckGeoJson(
        lon: Double,
        lat: Double,
        bearing: Double,
        iconKey: String = IMG_ACTIVE_PUCK,
    ): String {
        // Guards again so direct callers with a NaN bearing still produce a number.
        val safeBearing = if (bearing.isFinite()) bearing else 0.0
        // Locale.US makes every decimal separator a dot, which JSON needs; for example, lon
        // 150.18, lat -26.65 and bearing 90 give [150.1800000,-26.6500000] and "bearing":90.00.
        return String.format(
            Locale.US,
            """{"type":"FeatureCollection","features":[{"type":"Feature","geometry":{"type":"Point","coordinates":[%.7f,%.7f]},"properties":{"puckIcon":"%s","bearing":%.2f}}]}""",
            lon,
            lat,
            iconKey,
            safeBearing,
        )
    }

    /**
     * Dusk only matters while driving: outside driving mode the rig puck is used whatever the dusk
     * flag is.
     */
    private fun resolvePuckIconId(isDrivingMode: Boolean, isDuskMode: Boolean): String =
        when {
            !isDrivingMode -> IMG_ACTIVE_PUCK
            isDuskMode -> IMG_DRIVING_PUCK_NIGHT
            else -> IMG_DRIVING_PUCK_DAY
        }

    private fun registerDrivingPuckImages(context: Context, style: Style) {
        val density = context.resources.displayMetrics.density
        // The size is 56 dp clamped to 136..164 px: density 2.0 gives 112, raised to 136, and
        // density 3.0 gives 168, cut to 164.
        val dim = (56f * density).toInt().coerceIn(136, DRIVING_PUCK_MAX_DIM_PX)
        if (style.getImage(IMG_DRIVING_PUCK_DAY) == null) {
            val bmp = decodeScaledBitmapPreserveAspect(context, R.drawable.puck_driving_day, dim)
            if (bmp != null) style.addImage(IMG_DRIVING_PUCK_DAY, bmp)
        }
        if (style.getImage(IMG_DRIVING_PUCK_NIGHT) == null) {
            val bmp = decodeScaledBitmapPreserveAspect(context, R.drawable.puck_driving_night, dim)
            if (bmp != null) style.addImage(IMG_DRIVING_PUCK_NIGHT, bmp)
        }
    }

    /**
     * Re-decodes only when forced, when the style instance changed, when the vehicle maps to
     * another drawable, or when the image has gone from the style.
     */
    private fun registerRigPuckImage(
        context: Context,
        style: Style,
        activeVehicle: GarageVehicle?,
        force: Boolean,
    ) {
        val puckRes = resolveActivePuckDrawable(activeVehicle)
        val needsRegister = force ||
            lastRegisteredStyleRef !== style ||
            lastRegisteredRigResId != puckRes ||
            style.getImage(IMG_ACTIVE_PUCK) == null
        if (!needsRegister) return

        // Native dimensions preserved — NEVER squash non-square artwork.
        val bmp = decodeScaledBitmapPreserveAspect(context, puckRes, PUCK_MAX_DIM_PX) ?: return
        // The old bitmap is removed first so the new one takes its place under the same id, which
        // the layer already refers to.
        if (style.getImage(IMG_ACTIVE_PUCK) != null) {
            style.removeImage(IMG_ACTIVE_PUCK)
        }
        style.addImage(IMG_ACTIVE_PUCK, bmp)
        // The cache is updated only after a successful add; a failed decode returns early and
        // leaves it as it was.
        lastRegisteredStyleRef = style
        lastRegisteredRigResId = puckRes
    }

    private fun resolveActivePuckDrawable(activeVehicle: GarageVehicle?): Int {
        // With no vehicle, no rig profile, or a vehicle in the DAILY_RUNABOUT category, the plain
        // car puck is used.
        val rig = activeVehicle?.rigProfile ?: return R.drawable.ic_puck_car
        if (activeVehicle.category == GarageCategory.DAILY_RUNABOUT) {
            return R.drawable.ic_puck_car
        }
        // Otherwise the artwork comes from the rig's preset combined with its resolved active
        // mode.
        val mode = RigPillLabelResolver.resolveActiveMode(rig)
        return RigArtworkResolver.resolve(rig.preset, mode).mapPuckDrawableRes
    }

    private fun registerDrawablePins(context: Context, style: Style, density: Float) {
        // Pins are 36 dp but at least 44 px: density 1.0 gives 36, raised to 44, and density 3.0
        // gives 108.
        val dp = (36f * density).toInt().coerceAtLeast(44)
        // Sprites are registered first, so any id they fill wins over the scaled drawable of the
        // same name below, because addScaledBitmap skips keys that already exist.
        registerIsometricPoiSprites(context, style, targetPx = (58f * density).toInt().coerceIn(96, 144))
        val drawables = mapOf(
            "pin_hazard_wind" to R.drawable.pin_hazard_wind,
            "pin_hazard_grade" to R.drawable.pin_hazard_grade,
            "pin_hazard_gravel" to R.drawable.pin_hazard_gravel,
            "pin_hazard_rough" to R.drawable.pin_hazard_rough,
            "pin_hazard_clearance" to R.drawable.pin_hazard_clearance,
            "pin_hazard_flood" to R.drawable.pin_hazard_flood,
            "pin_hazard_fire" to R.drawable.pin_hazard_fire,
            "pin_hazard_works" to R.drawable.pin_hazard_works,
            "pin_rv_camp" to R.drawable.pin_rv_camp,
            "pin_rv_day_rest" to R.drawable.pin_rv_day_rest,
            "pin_rv_pull_through" to R.drawable.pin_rv_pull_through,
            "pin_water_point" to R.drawable.pin_water_point,
            "pin_dump_point" to R.drawable.pin_dump_point,
        )
        drawables.forEach { (id, res) ->
            addScaledBitmap(context, style, id, res, dp)
        }
    }

    /**
     * Slices the POI sprite sheet (two columns, three rows) into square bitmaps
     * of [targetPx] for the map's symbol layers.
     */
    private fun registerIsometricPoiSprites(context: Context, style: Style, targetPx: Int) {
        // inScaled = false decodes at the file's own pixel size, so the cell maths below works on
        // the real sheet layout and not a density-scaled copy.
        val sheet = BitmapFactory.decodeResource(
            context.resources,
            R.drawable.poi_sprite,
            BitmapFactory.Options().apply { inScaled = false },
        ) ?: return
        // Integer division drops any leftover pixels on the right and bottom edges, so each cell
        // is a whole-pixel rectangle.
        val cellW = sheet.width / 2
        val cellH = sheet.height / 3

        fun register(id: String, row: Int, col: Int) {
            if (style.getImage(id) != null) return
            // createBitmap throws if the rectangle falls outside the sheet or has zero size, for
            // example on a sheet under 2 px wide; runCatching turns that into a skip.
            val slice = runCatching {
                Bitmap.createBitmap(sheet, col * cellW, row * cellH, cellW, cellH)
            }.getOrNull() ?: return
            // Each cell is stretched to a targetPx square, so cells that are not square lose their
            // aspect ratio.
            val scaled = Bitmap.createScaledBitmap(slice, targetPx, targetPx, true)
            // createScaledBitmap can return its input when the size already matches, so only a
            // distinct source is recycled.
            if (scaled !== slice) slice.recycle()
            style.addImage(id, scaled)
        }

        register("pin_rv_camp", row = 0, col = 0)
        register("pin_rv_pull_through", row = 1, col = 0)
        register("pin_rv_day_rest", row = 0, col = 1)
        register("pin_dump_point", row = 1, col = 1)
        register("pin_water_point", row = 2, col = 0)
        register("pin_ev", row = 2, col = 1)
        register("pin_dump_water_both", row = 1, col = 1)
        // The sheet is recycled only after all slices have been cut from it.
        sheet.recycle()
    }

    private fun registerCanvasBadges(style: Style, density: Float) {
        // Every badge is drawn only if its id is still free, so ids already filled by the sprite
        // sheet keep their sprite.
        if (style.getImage(IMG_FUEL) == null) {
            style.addImage(IMG_FUEL, createPinBadge("FUEL", 0xFFF59E0B.toInt(), 0xFF11161D.toInt(), density))
        }
        if (style.getImage(IMG_EV) == null) {
            style.addImage(IMG_EV, createPinBadge("EV", 0xFF38BDF8.toInt(), 0xFF11161D.toInt(), density))
        }
        if (style.getImage(IMG_SUPPLIES_SUPER) == null) {
            style.addImage(IMG_SUPPLIES_SUPER, createPinBadge("SHOP", 0xFF10B981.toInt(), 0xFF11161D.toInt(), density))
        }
        if (style.getImage(IMG_SUPPLIES_HW) == null) {
            style.addImage(IMG_SUPPLIES_HW, createPinBadge("HDW", 0xFFD97706.toInt(), 0xFFF8FAFC.toInt(), density))
        }
        if (style.getImage(IMG_DUMP_WATER_BOTH) == null) {
            style.addImage(IMG_DUMP_WATER_BOTH, createPinBadge("D+W", 0xFF0284C7.toInt(), 0xFFF8FAFC.toInt(), density))
        }
        if (style.getImage(IMG_HIGHLIGHT_RING) == null) {
            style.addImage(IMG_HIGHLIGHT_RING, createHighlightRingBitmap(density))
        }
    }

    /**
     * Decodes [resId] preserving native aspect ratio — fit within [maxDimPx]
     * on the longest edge. Square sources stay square; non-square sources
     * (e.g. landscape cars) keep their width:height ratio. Use this for any
     * non-square artwork (vehicle pucks, landscape icons).
     */
    private fun decodeScaledBitmapPreserveAspect(
        context: Context,
        resId: Int,
        maxDimPx: Int,
    ): Bitmap? {
        val decoded = BitmapFactory.decodeResource(context.resources, resId)
        if (decoded != null) {
            val w = decoded.width.coerceAtLeast(1)
            val h = decoded.height.coerceAtLeast(1)
            // Scales by the longest edge: a 200x100 decode with a max of 104 gives a scale of 0.52
            // and an output of 104x52.
            val scale = maxDimPx.toFloat() / max(w, h).toFloat()
            val outW = (w * scale).toInt().coerceAtLeast(1)
            val outH = (h * scale).toInt().coerceAtLeast(1)
            val scaled = Bitmap.createScaledBitmap(decoded, outW, outH, true)
            if (scaled !== decoded) decoded.recycle()
            return scaled
        }
        // decodeResource returns null for resources that are not bitmaps, such as vector
        // drawables; these are drawn onto a canvas instead.
        val drawable = ContextCompat.getDrawable(context, resId) ?: return null
        // Drawable path: prefer intrinsic dimensions to avoid forcing square.
        val intrinsicW = drawable.intrinsicWidth.takeIf { it > 0 } ?: maxDimPx
        val intrinsicH = drawable.intrinsicHeight.takeIf { it > 0 } ?: maxDimPx
        val scale = maxDimPx.toFloat() / max(intrinsicW, intrinsicH).toFloat()
        val outW = (intrinsicW * scale).toInt().coerceAtLeast(1)
        val outH = (intrinsicH * scale).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, outW, outH)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Decodes [resId] and scales it to a [targetPx] square. Falls back to drawing the Drawable if decode fails.
     */
    private fun addScaledBitmap(
        context: Context,
        style: Style,
        key: String,
        resId: Int,
        targetPx: Int,
    ) {
        // Unlike decodeScaledBitmapPreserveAspect, both paths force a targetPx square whatever the
        // source's ratio.
        if (style.getImage(key) != null) return
        val decoded = BitmapFactory.decodeResource(context.resources, resId)
        val bitmap = if (decoded != null) {
            val scaled = Bitmap.createScaledBitmap(decoded, targetPx, targetPx, true)
            if (scaled !== decoded) decoded.recycle()
            scaled
        } else {
            val drawable = ContextCompat.getDrawable(context, resId) ?: return
            val bmp = Bitmap.createBitmap(targetPx, targetPx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            drawable.setBounds(0, 0, targetPx, targetPx)
            drawable.draw(canvas)
            bmp
        }
        style.addImage(key, bitmap)
    }

    private fun createPinBadge(
        label: String,
        bgColor: Int,
        textColor: Int,
        density: Float,
    ): Bitmap {
        // At density 2.0 a badge is 80x52 px; at density 1.0 the floors raise 40x26 to 48x32.
        val w = (40f * density).toInt().coerceAtLeast(48)
        val h = (26f * density).toInt().coerceAtLeast(32)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The inset keeps the stroke, which is centred on the rect edge, from being clipped at the
        // bitmap border.
        val inset = 1.5f * density
        val rect = RectF(inset, inset, w - inset, h - inset)

        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = bgColor
            style = Paint.Style.FILL
        }
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF11161D.toInt()
            style = Paint.Style.STROKE
            strokeWidth = 1.6f * density
        }
        val corner = 4f * density
        canvas.drawRoundRect(rect, corner, corner, fill)
        canvas.drawRoundRect(rect, corner, corner, stroke)

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textColor
            textSize = 9.5f * density
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        // ascent is negative and descent positive, so subtracting their average from centerY
        // places the middle of the glyphs on the rect's centre.
        val baseline = rect.centerY() - (textPaint.ascent() + textPaint.descent()) / 2f
        canvas.drawText(label, rect.centerX(), baseline, textPaint)
        return bitmap
    }

    private fun createHighlightRingBitmap(density: Float): Bitmap {
        // The canvas is 54 dp with at least 64 px and the circle radius is 20 dp, so at density
        // 1.0 the 20 px ring sits in a 64 px square with room for its 3 px stroke.
        val size = (54f * density).toInt().coerceAtLeast(64)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val cx = size / 2f
        val radius = 20f * density
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0x44F59E0B
            style = Paint.Style.FILL
        }
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFF59E0B.toInt()
            style = Paint.Style.STROKE
            strokeWidth = 3f * density
        }
        // The translucent fill is drawn before the opaque stroke of the same radius, so the
        // outline stays crisp on top.
        canvas.drawCircle(cx, cx, radius, paint)
        canvas.drawCircle(cx, cx, radius, stroke)
        return bitmap
    }
}

/*
 * Chooses and draws the small vector icon for each cockpit destination, using the Compose
 * runtime's restartable-group protocol directly. CardIcon_RPmYEkk switches on the destination and
 * hands the tint to one per-destination icon function. The three private icons shown build a
 * DrawScope lambda, cache it in the composer's remembered slot keyed on the tint, and pass it to a
 * 24 dp Canvas. Every function follows the same order: open a restart group, work out which
 * arguments changed, either draw or skip, close the group, then register a restart lambda so the
 * runtime can recompose that function alone.
 */
package studio.calvaro.hitchnav.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ScopeUpdateScope
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

// Draws the icon that belongs to the given cockpit destination, tinted with the given color.
fun CardIcon_RPmYEkk(dest: CockpitDestination, tint: Long, composer: Composer, changed: Int) {
    // Opens the restart group that endRestartGroup closes further down; both the drawing branch
    // and the skipping branch must reach that call, or the composer's group stack is left
    // unbalanced.
    val restartComposer = composer.startRestartGroup(-1452906093)
    sourceInformation(restartComposer, "C(CardIcon)N(dest,tint:c#ui.graphics.Color):HomeCockpitScreen.kt#qo085c")
    // Bits 1–3 of the changed mask describe dest; when the caller left them blank, the enum
    // ordinal is compared with the stored one, giving 4 for changed and 2 for same.
    var dirty: Int = if ((changed and 6) == 0) {
        (if (restartComposer.changed(dest.ordinal)) 4 else 2) or changed
    } else {
        changed
    }
    // Bits 4–6 describe tint: 32 if the packed colour differs from the stored one, 16 if it
    // matches.
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (restartComposer.changed(tint)) 32 else 16)
    }
    // Runs the body unless both arguments are known unchanged and bit 0 (forced) is clear.
    // Example: both unchanged gives 2|16 = 18, and 18 and 0x13 = 18, so the call skips; a new tint
    // gives 2|32 = 34, and 34 and 0x13 = 2, which is not 18, so it redraws.
    if (restartComposer.shouldExecute((dirty and 0x13) != 18, 1 and dirty)) {
        if (isTraceInProgress()) {
            // Trace events are emitted only while a trace is recording, and traceEventEnd below
            // closes the event this opens.
            traceEventStart(-1452906093, dirty, -1, "studio.calvaro.hitchnav.ui.CardIcon (HomeCockpitScreen.kt:770)")
        }
        // Each branch has its own replace group with a distinct key, so switching to another
        // destination replaces the previous icon's slots instead of reusing them for a different
        // layout.
        when (dest) {
            CockpitDestination.NAVIGATOR -> {
                restartComposer.startReplaceGroup(-378380570)
                sourceInformation(restartComposer, "772@34418L19")
                // Moves tint's bits 4–6 down to bits 1–3, where the callee expects its first
                // argument. Example: 32 shr 3 = 4, so the icon sees its tint as changed; 16 shr 3
                // = 2 means unchanged.
                NavigatorIcon_DxzAY5Q(tint, null, 0f, restartComposer, (dirty shr 3) and 0xe, 6)
                restartComposer.endReplaceGroup()
            }
            CockpitDestination.TRACER -> {
                restartComposer.startReplaceGroup(-378370937)
                sourceInformation(restartComposer, "777@34719L20")
                studio.calvaro.hitchnav.ui.TracerPathIcon_DxzAY5Q(tint, null, 0f, restartComposer, (dirty shr 3) and 0xe, 6)
                restartComposer.endReplaceGroup()
            }
            CockpitDestination.SPIRIT_LEVEL -> {
                restartComposer.startReplaceGroup(-378360696)
                sourceInformation(restartComposer, "782@35039L21")
                SpiritLevelIcon_ek8zF_U(tint, restartComposer, (dirty shr 3) and 0xe)
                restartComposer.endReplaceGroup()
            }
            CockpitDestination.GARAGE -> {
                restartComposer.startReplaceGroup(-378367066)
                sourceInformation(restartComposer, "779@34840L19")
                studio.calvaro.hitchnav.ui.GarageRigIcon_DxzAY5Q(tint, null, 0f, restartComposer, (dirty shr 3) and 0xe, 6)
                restartComposer.endReplaceGroup()
            }
            CockpitDestination.CAMPS_STOPS -> {
                restartComposer.startReplaceGroup(-378372731)
                sourceInformation(restartComposer, "776@34663L18")
                studio.calvaro.hitchnav.ui.CampTentIcon_DxzAY5Q(tint, null, 0f, restartComposer, (dirty shr 3) and 0xe, 6)
                restartComposer.endReplaceGroup()
            }
            CockpitDestination.FUEL_LOGBOOK -> {
                restartComposer.startReplaceGroup(-378374683)
                sourceInformation(restartComposer, "775@34602L18")
                studio.calvaro.hitchnav.ui.FuelPumpIcon_DxzAY5Q(tint, null, 0f, restartComposer, (dirty shr 3) and 0xe, 6)
                restartComposer.endReplaceGroup()
            }
            CockpitDestination.TRIP_PLANNER -> {
                restartComposer.startReplaceGroup(-378376884)
                sourceInformation(restartComposer, "774@34533L25")
                studio.calvaro.hitchnav.ui.TripPlannerForkIcon_DxzAY5Q(tint, null, 0f, restartComposer, (dirty shr 3) and 0xe, 6)
                restartComposer.endReplaceGroup()
            }
            CockpitDestination.EMERGENCY_MEDICAL -> {
                restartComposer.startReplaceGroup(-378356055)
                sourceInformation(restartComposer, "784@35184L22")
                MedicalCrossIcon_3J_VO9M(tint, null, restartComposer, (dirty shr 3) and 0xe, 2)
                restartComposer.endReplaceGroup()
            }
            CockpitDestination.TRIP_GUARDIAN -> {
                restartComposer.startReplaceGroup(-378353909)
                sourceInformation(restartComposer, "785@35251L24")
                studio.calvaro.hitchnav.ui.GuardianShieldIcon_3J_VO9M(tint, null, restartComposer, (dirty shr 3) and 0xe, 2)
                restartComposer.endReplaceGroup()
            }
            CockpitDestination.CAMP_MATE -> {
                restartComposer.startReplaceGroup(-378351831)
                sourceInformation(restartComposer, "786@35316L22")
                CampMateHandIcon_3J_VO9M(tint, null, restartComposer, (dirty shr 3) and 0xe, 2)
                restartComposer.endReplaceGroup()
            }
            CockpitDestination.UHF_CAMP_YARN -> {
                restartComposer.startReplaceGroup(-378349691)
                sourceInformation(restartComposer, "787@35383L18")
                studio.calvaro.hitchnav.ui.UhfRadioIcon_3J_VO9M(tint, null, restartComposer, (dirty shr 3) and 0xe, 2)
                restartComposer.endReplaceGroup()
            }
            CockpitDestination.BUSH_TELEGRAPH -> {
                restartComposer.startReplaceGroup(-378347638)
                sourceInformation(restartComposer, "788@35447L23")
                BushTelegraphIcon_3J_VO9M(tint, null, restartComposer, (dirty shr 3) and 0xe, 2)
                restartComposer.endReplaceGroup()
            }
            CockpitDestination.ROADSIDE_ASSISTANCE -> {
                restartComposer.startReplaceGroup(-378358389)
                sourceInformation(restartComposer, "783@35111L24")
                RoadsideAssistIcon_ek8zF_U(tint, restartComposer, (dirty shr 3) and 0xe)
                restartComposer.endReplaceGroup()
            }
            CockpitDestination.MAP -> {
                restartComposer.startReplaceGroup(-378378844)
                sourceInformation(restartComposer, "773@34472L17")
                studio.calvaro.hitchnav.ui.MapFoldIcon_DxzAY5Q(tint, null, 0f, restartComposer, (dirty shr 3) and 0xe, 6)
                restartComposer.endReplaceGroup()
            }
            CockpitDestination.COVERAGE -> {
                restartComposer.startReplaceGroup(-378369014)
                sourceInformation(restartComposer, "778@34779L23")
                studio.calvaro.hitchnav.ui.CoverageTowerIcon_DxzAY5Q(tint, null, 0f, restartComposer, (dirty shr 3) and 0xe, 6)
                restartComposer.endReplaceGroup()
            }
            CockpitDestination.ANTENNA_DIRECTOR -> {
                restartComposer.startReplaceGroup(-378364920)
                sourceInformation(restartComposer, "780@34907L21")
                studio.calvaro.hitchnav.ui.AntennaDishIcon_DxzAY5Q(tint, null, 0f, restartComposer, (dirty shr 3) and 0xe, 6)
                restartComposer.endReplaceGroup()
            }
            CockpitDestination.STORM_TRACKER -> {
                restartComposer.startReplaceGroup(-378362807)
                sourceInformation(restartComposer, "781@34973L22")
                StormTrackerIcon_ek8zF_U(tint, restartComposer, (dirty shr 3) and 0xe)
                restartComposer.endReplaceGroup()
            }
            else -> {
                restartComposer.startReplaceGroup(-378346377)
                restartComposer.endReplaceGroup()
            }
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        // Skipping keeps the previously composed icon unchanged, with no new drawing work.
        restartComposer.skipToGroupEnd()
    }
    // A non-null scope means the runtime can restart this group by itself later.
    val scope: ScopeUpdateScope? = restartComposer.endRestartGroup()
    if (scope != null) {
        // The restart lambda replays the call with the same dest, tint and original changed mask,
        // plus the force flag from the runtime.
        scope.updateScope { composer2, force -> CardIcon_RPmYEkk_lambda0(dest, tint, changed, composer2, force) }
    }
}

// Two cloud circles with a zig-zag lightning bolt below them.
private fun StormTrackerIcon_ek8zF_U(tint: Long, composer: Composer, changed: Int) {
    // Follows the same restart, skip and remember sequence as CardIcon_RPmYEkk, but has only one
    // tracked argument.
    val restartComposer = composer.startRestartGroup(-45187375)
    sourceInformation(restartComposer, "C(StormTrackerIcon)N(tint:c#ui.graphics.Color)795@35601L824,795@35561L864:HomeCockpitScreen.kt#qo085c")
    val dirty: Int = if ((changed and 6) == 0) {
        (if (restartComposer.changed(tint)) 4 else 2) or changed
    } else {
        changed
    }
    // With a single argument, dirty and 3 equals 2 only when tint is unchanged and the call is not
    // forced; for example dirty = 2 skips, while 4 or 5 draws.
    if (restartComposer.shouldExecute((dirty and 3) != 2, dirty and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(-45187375, dirty, -1, "studio.calvaro.hitchnav.ui.StormTrackerIcon (HomeCockpitScreen.kt:794)")
        }
        // The canvas is fixed at 24 dp, and the lambda scales every coordinate from the smaller
        // canvas side.
        val modifier = Modifier.size(Dp(24f))
        sourceInformationMarkerStart(restartComposer, -475391031, "CC(remember):HomeCockpitScreen.kt#9igjgp")
        // True only when tint was found to be different, which is what forces a new draw lambda to
        // be built.
        val keyChanged = (dirty and 0xe) == 4
        var o = restartComposer.rememberedValue()
        // Composer.Empty marks the first composition, when nothing is cached yet; otherwise the
        // stored lambda is reused, so Canvas receives the same instance while the tint stays the
        // same.
        if (keyChanged || o == Composer.Empty) {
            // All geometry is a fraction of the smaller side. Example with a 48 px side: cloud
            // circles of radius 10.56 px centred at (18.24, 17.28) and radius 11.52 px at (29.76,
            // 16.32), outlined with a 4.32 px stroke. The bolt is three connected round-capped
            // segments, from (0.52, 0.56) to (0.40, 0.76) to (0.56, 0.76) to (0.46, 0.94), 4.8 px
            // wide, forming a zig-zag.
            val f: Function1<DrawScope, Unit> = { canvas: DrawScope ->
                val size = canvas.size.minDimension
                val stroke = Stroke(width = 0.09f * size, cap = StrokeCap.Round)
                canvas.drawCircle(color = Color(tint.toULong()), radius = size * 0.22f, center = Offset(size * 0.38f, size * 0.36f), style = stroke)
                canvas.drawCircle(color = Color(tint.toULong()), radius = size * 0.24f, center = Offset(size * 0.62f, size * 0.34f), style = stroke)
                canvas.drawLine(color = Color(tint.toULong()), start = Offset(size * 0.52f, size * 0.56f), end = Offset(size * 0.4f, size * 0.76f), strokeWidth = size * 0.1f, cap = StrokeCap.Round)
                canvas.drawLine(color = Color(tint.toULong()), start = Offset(size * 0.4f, size * 0.76f), end = Offset(size * 0.56f, size * 0.76f), strokeWidth = size * 0.1f, cap = StrokeCap.Round)
                canvas.drawLine(color = Color(tint.toULong()), start = Offset(size * 0.56f, size * 0.76f), end = Offset(size * 0.46f, size * 0.94f), strokeWidth = size * 0.1f, cap = StrokeCap.Round)
            }
            restartComposer.updateRememberedValue(f)
            o = f
        }
        // The cast holds because this remembered slot only ever receives the DrawScope lambda
        // built above.
        val function = o as Function1<DrawScope, Unit>
        sourceInformationMarkerEnd(restartComposer)
        // Canvas runs the cached lambda on each draw pass, so the tint captured when the lambda
        // was built is the colour used.
        Canvas(modifier, function, restartComposer, 6)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        restartComposer.skipToGroupEnd()
    }
    val scope: ScopeUpdateScope? = restartComposer.endRestartGroup()
    if (scope != null) {
        // Restarts replay only this icon, using its captured tint and changed mask.
        scope.updateScope { composer2, force -> StormTrackerIcon_ek8zF_U_lambda1(tint, changed, composer2, force) }
    }
}

// A ring with an exclamation mark inside.
private fun RoadsideAssistIcon_ek8zF_U(tint: Long, composer: Composer, changed: Int) {
    // Follows the same one-argument restart protocol as StormTrackerIcon_ek8zF_U, but keeps its
    // own group key and cache slot.
    val restartComposer = composer.startRestartGroup(-521873024)
    sourceInformation(restartComposer, "C(RoadsideAssistIcon)N(tint:c#ui.graphics.Color)809@36531L403,809@36491L443:HomeCockpitScreen.kt#qo085c")
    val dirty: Int = if ((changed and 6) == 0) {
        (if (restartComposer.changed(tint)) 4 else 2) or changed
    } else {
        changed
    }
    if (restartComposer.shouldExecute((dirty and 3) != 2, dirty and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(-521873024, dirty, -1, "studio.calvaro.hitchnav.ui.RoadsideAssistIcon (HomeCockpitScreen.kt:808)")
        }
        val modifier = Modifier.size(Dp(24f))
        sourceInformationMarkerStart(restartComposer, 991200595, "CC(remember):HomeCockpitScreen.kt#9igjgp")
        // The cached lambda holds the tint it was built with, so it is rebuilt only when tint's
        // bits report 4 (changed).
        val keyChanged = (dirty and 0xe) == 4
        var o = restartComposer.rememberedValue()
        if (keyChanged || o == Composer.Empty) {
            // The ring has no explicit centre, so it sits at the canvas centre with radius 0.36 of
            // the side. Example with a 48 px side: radius 17.28 px and stroke 4.32 px. The mark's
            // stem runs from y = 14.4 to 26.88 px at x = 24, and a filled dot of radius 2.64 px
            // sits at y = 32.64 px, leaving a gap below the stem.
            val f: Function1<DrawScope, Unit> = { canvas: DrawScope ->
                val size = canvas.size.minDimension
                canvas.drawCircle(color = Color(tint.toULong()), radius = size * 0.36f, style = Stroke(width = 0.09f * size, cap = StrokeCap.Round))
                canvas.drawLine(color = Color(tint.toULong()), start = Offset(size * 0.5f, size * 0.3f), end = Offset(size * 0.5f, size * 0.56f), strokeWidth = size * 0.1f)
                canvas.drawCircle(color = Color(tint.toULong()), radius = size * 0.055f, center = Offset(size * 0.5f, size * 0.68f))
            }
            restartComposer.updateRememberedValue(f)
            o = f
        }
        val function = o as Function1<DrawScope, Unit>
        sourceInformationMarkerEnd(restartComposer)
        Canvas(modifier, function, restartComposer, 6)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        restartComposer.skipToGroupEnd()
    }
    val scope: ScopeUpdateScope? = restartComposer.endRestartGroup()
    if (scope != null) {
        // Restarts replay this icon alone with its captured arguments.
        scope.updateScope { composer2, force -> RoadsideAssistIcon_ek8zF_U_lambda1(tint, changed, composer2, force) }
    }
}

// A rounded bar with two marker lines and a centred bubble.
private fun SpiritLevelIcon_ek8zF_U(tint: Long, composer: Composer, changed: Int) {
    // Uses the same caching and skipping as the other two icons, with a group key of its own.
    val restartComposer = composer.startRestartGroup(-1558734103)
    sourceInformation(restartComposer, "C(SpiritLevelIcon)N(tint:c#ui.graphics.Color)820@37037L863,820@36997L903:HomeCockpitScreen.kt#qo085c")
    val dirty: Int = if ((changed and 6) == 0) {
        (if (restartComposer.changed(tint)) 4 else 2) or changed
    } else {
        changed
    }
    if (restartComposer.shouldExecute((dirty and 3) != 2, dirty and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(-1558734103, dirty, -1, "studio.calvaro.hitchnav.ui.SpiritLevelIcon (HomeCockpitScreen.kt:819)")
        }
        val modifier = Modifier.size(Dp(24f))
        sourceInformationMarkerStart(restartComposer, 1000116712, "CC(remember):HomeCockpitScreen.kt#9igjgp")
        // A changed tint discards the cached lambda, because the old one still paints with the
        // previous colour.
        val keyChanged = (dirty and 0xe) == 4
        var o = restartComposer.rememberedValue()
        if (keyChanged || o == Composer.Empty) {
            // The bar is a stroked rounded rectangle spanning 0.1 to 0.9 across and 0.3 to 0.7
            // down, with corner radius 0.1 of the side. The two marker lines at x = 0.36 and 0.64
            // run its full height. Example with a 48 px side: bar at (4.8, 14.4) measuring 38.4 ×
            // 19.2 px, markers at x = 17.28 and 30.72 px, and a filled bubble of radius 3.84 px at
            // the centre (24, 24).
            val f: Function1<DrawScope, Unit> = { canvas: DrawScope ->
                val size = canvas.size.minDimension
                val stroke = Stroke(width = 0.085f * size, cap = StrokeCap.Round)
                canvas.drawRoundRect(color = Color(tint.toULong()), topLeft = Offset(size * 0.1f, size * 0.3f), size = Size(size * 0.8f, size * 0.4f), cornerRadius = CornerRadius(size * 0.1f, size * 0.1f), style = stroke)
                canvas.drawLine(color = Color(tint.toULong()), start = Offset(size * 0.36f, size * 0.3f), end = Offset(size * 0.36f, size * 0.7f), strokeWidth = size * 0.07f)
                canvas.drawLine(color = Color(tint.toULong()), start = Offset(size * 0.64f, size * 0.3f), end = Offset(size * 0.64f, size * 0.7f), strokeWidth = size * 0.07f)
                canvas.drawCircle(color = Color(tint.toULong()), radius = size * 0.08f, center = Offset(size * 0.5f, size * 0.5f))
            }
            restartComposer.updateRememberedValue(f)
            o = f
        }
        val function = o as Function1<DrawScope, Unit>
        sourceInformationMarkerEnd(restartComposer)
        Canvas(modifier, function, restartComposer, 6)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        restartComposer.skipToGroupEnd()
    }
    val scope: ScopeUpdateScope? = restartComposer.endRestartGroup()
    if (scope != null) {
        // Restarts redraw the level icon alone, using the tint and changed mask it was last called
        // with.
        scope.updateScope { composer2, force -> SpiritLevelIcon_ek8zF_U_lambda1(tint, changed, composer2, force) }
    }
}

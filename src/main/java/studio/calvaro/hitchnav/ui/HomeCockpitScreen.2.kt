/*
 * Builds the cockpit telemetry strip from a CockpitTelemetryState by turning online state, GPS
 * fix, satellite count and guardian status into colours and labels. It then hands those values and
 * the five tap callbacks to a row lambda. Per-parameter bits in changed are merged into dirty,
 * which decides whether the body runs at all. Theme values are read first, derived values feed the
 * layout call, and a restart callback that re-invokes with the same arguments is registered last.
 */
package studio.calvaro.hitchnav.ui

import androidx.compose.foundation.b_2
import androidx.compose.foundation.layout.i0_2
import androidx.compose.foundation.layout.q0_2
import androidx.compose.foundation.layout.z_2
import androidx.compose.runtime.c0_2
import androidx.compose.ui.g_2
import androidx.compose.ui.graphics.h_2
import androidx.compose.ui.unit.c_2

import kotlin.j_2
import studio.calvaro.hitchnav.core.guardian.GuardianStatus
import studio.calvaro.hitchnav.core.location.GpsFixStatus
import studio.calvaro.hitchnav.ui.theme.HitchLayoutMetrics
import studio.calvaro.hitchnav.ui.theme.HitchNavColorsKt
import studio.calvaro.hitchnav.ui.theme.HitchNavExtendedColors
import studio.calvaro.hitchnav.ui.theme.HitchNavShapeTokens
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.HitchNavTypographyKt

// Draws the telemetry strip of the cockpit: GPS, guardian, UHF, wake-word and
// recording pills, each with its colours and tap handler.
private fun TelemetryStrip(
    state: CockpitTelemetryState,
    onTapGps: () -> Unit,
    onTapGuardianPill: () -> Unit,
    onTapUhfPill: () -> Unit,
    onTapWakeWordPill: () -> Unit,
    onTapRecordingPill: () -> Unit,
    parentComposer: androidx.compose.runtime.g_2,
    changed: Int,
) {
    // dirty starts as the caller's bits and gains a two-bit slot for each parameter the caller
    // left at zero.
    var dirty = changed
    val composer: androidx.compose.runtime.g_2 = parentComposer.q(-475254430)
    androidx.compose.runtime.h_2.d(
        composer,
        "C(TelemetryStrip)N(t,onTapGps,onTapGuardianPill,onTapUhfPill,onTapWakeWordPill,onTapRecordingPill)463@21366L6,464@21404L6,465@21442L6,473@21865L10,493@22934L6688,486@22633L6989:HomeCockpitScreen.kt#qo085c",
    )
    // Mark each parameter as changed or unchanged for skipping.
    if ((changed and 6) == 0) {
        // Bit 8 of changed picks which of the two composer calls checks state, and the result sets
        // 4 or 2 in state's slot.
        val stateChanged = if ((changed and 8) == 0) composer.W(state) else composer.k(state)
        // Or-ing with changed is the same as or-ing with dirty here, because dirty still equals
        // changed.
        dirty = (if (stateChanged) 4 else 2) or changed
    }
    if ((changed and 0x30) == 0) {
        // Each callback slot sits three bits above the previous one: 32 or 16 for onTapGps, then
        // 256 or 128, up to 131072 or 65536 for onTapRecordingPill.
        dirty = dirty or (if (composer.k(onTapGps)) 32 else 16)
    }
    if ((changed and 0x180) == 0) {
        dirty = dirty or (if (composer.k(onTapGuardianPill)) 256 else 128)
    }
    if ((changed and 0xc00) == 0) {
        dirty = dirty or (if (composer.k(onTapUhfPill)) 2048 else 1024)
    }
    if ((changed and 0x6000) == 0) {
        dirty = dirty or (if (composer.k(onTapWakeWordPill)) 16384 else 8192)
    }
    if ((0x30000 and changed) == 0) {
        dirty = dirty or (if (composer.k(onTapRecordingPill)) 131072 else 65536)
    }
    // 0x12493 keeps bit 0 and the lower bit of every slot, and 74898 is 0x12492. So the first
    // argument is false only when all six lower bits are set and bit 0 is clear. For example,
    // dirty equal to 0x12492 gives false, while a state slot of 4 gives true.
    if (composer.F((0x12493 and dirty) != 74898, dirty and 1)) {
        if (androidx.compose.runtime.h_2.c()) {
            androidx.compose.runtime.h_2.h(
                -475254430,
                dirty,
                -1,
                "studio.calvaro.hitchnav.ui.TelemetryStrip (HomeCockpitScreen.kt:462)",
            )
        }
        // Colors, shapes and layout are read once, then captured by the row lambda below.
        val colors: HitchNavExtendedColors = HitchNavTheme.INSTANCE.getColors(composer, 6)
        val shapes: HitchNavShapeTokens = HitchNavTheme.INSTANCE.getShapes(composer, 6)
        val layout: HitchLayoutMetrics = HitchNavTheme.INSTANCE.getLayout(composer, 6)
        // Being offline uses the same ochre amber as a GPS that is still searching.
        val onlineDotColor: Long =
            if (state.isOnline()) colors.getChromeOnlineDot_0d7_KjU() else colors.getOchreAmber_0d7_KjU()
        // Any GpsFixStatus value outside these four branches throws j_2, so a new constant needs
        // its own branch here.
        val gpsDotColor: Long = when (state.getGpsStatus()) {
            GpsFixStatus.LOCKED -> colors.getChromeGpsDot_0d7_KjU()
            GpsFixStatus.SEARCHING -> colors.getOchreAmber_0d7_KjU()
            GpsFixStatus.DISABLED, GpsFixStatus.NO_PERMISSION -> colors.getNavInactive_0d7_KjU()
            else -> throw j_2()
        }
        // No satellites or a non-positive count shows as "--".
        val satelliteLabel: String = state.getGpsSatellites()?.takeIf { it > 0 }?.toString() ?: "--"
        // The base text style from material3 is copied with only the g_2.b(0.02) argument set, and
        // the copy is then passed through tabular.
        val tabularStyle: androidx.compose.ui.text.g_2 = HitchNavTypographyKt.tabular(
            androidx.compose.ui.text.g_2.a(
                androidx.compose.material3.q_2.a.d(composer, 6).l(),
                0L, 0L, null, null, null, null, null, androidx.compose.ui.unit.g_2.b(0.02), null, null,
                null, 0L, null, null, null, 0, 0, 0L, null, null, null, 0, 0, null, 16777087, null,
            ),
        )
        // Guardian pill: label, background, dot and text colour.
        val guardianPill: Quad<String, h_2, h_2, h_2> =
            if (state.getGuardianEnabled() && state.getGuardianStatus() != GuardianStatus.OFF) {
                // Order matters: SNOOZED_SAFE_ZONE is tested first, QUEUED_OFFLINE and
                // OVERDUE_GRACE fall to "QUEUED", and every other active status shows "GUARDIAN:
                // ON". For example, enabled with OVERDUE_GRACE gives "QUEUED" with a SunsetGold
                // dot.
                if (state.getGuardianStatus() == GuardianStatus.SNOOZED_SAFE_ZONE) {
                    Quad(
                        "SNOOZED", h_2.a(colors.getChromePillMutedBg_0d7_KjU()),
                        h_2.a(colors.getNavInactive_0d7_KjU()), h_2.a(colors.getOnChromeMuted_0d7_KjU()),
                    )
                } else if (state.getGuardianStatus() != GuardianStatus.QUEUED_OFFLINE &&
                    state.getGuardianStatus() != GuardianStatus.OVERDUE_GRACE
                ) {
                    Quad(
                        "GUARDIAN: ON", h_2.a(colors.getChromeSafeBg_0d7_KjU()),
                        h_2.a(colors.getChromeOnlineDot_0d7_KjU()), h_2.a(colors.getOnChrome_0d7_KjU()),
                    )
                } else {
                    Quad(
                        "QUEUED", h_2.a(colors.getChromeQueuedBg_0d7_KjU()),
                        h_2.a(HitchNavColorsKt.getSunsetGold()), h_2.a(colors.getChromeQueuedText_0d7_KjU()),
                    )
                }
            } else {
                // A disabled guardian, or the status OFF, falls back to "SOS / MED" with the alert
                // dot colour.
                Quad(
                    "SOS / MED", h_2.a(colors.getChromePillMutedBg_0d7_KjU()),
                    h_2.a(colors.getChromeAlertDot_0d7_KjU()), h_2.a(colors.getOnChrome_0d7_KjU()),
                )
            }
        // The four parts are read back out, the colours as Long values, so the row lambda receives
        // plain values.
        val guardianLabel: String = guardianPill.component1()
        val guardianBg: Long = guardianPill.component2().l()
        val guardianDot: Long = guardianPill.component3().l()
        val guardianText: Long = guardianPill.component4().l()
        // The strip uses the theme's DarkMoss colour, the layout's outer gutter and 6 dp.
        val stripModifier: g_2 = i0_2.i(
            b_2.c(q0_2.f(g_2.a, 0.0f, 1, null), colors.getDarkMoss_0d7_KjU(), null, 2, null),
            layout.getOuterGutter_D9Ej5fM(),
            c_2.c(6.0f),
        )
        // The spacing values 8 and 6 come from the same n call and are typed by the two
        // arrangement kinds.
        val horizontalSpacing: androidx.compose.foundation.layout.g_2.a_2 =
            androidx.compose.foundation.layout.g_2.a.n(c_2.c(8.0f))
        val verticalSpacing: androidx.compose.foundation.layout.g_2.c_2 =
            androidx.compose.foundation.layout.g_2.a.n(c_2.c(6.0f))
        // Every derived value is captured in the content lambda, so TelemetryStrip$lambda$1 gets
        // them together with the row scope and its own composer and change bits.
        z_2.a(
            stripModifier,
            horizontalSpacing,
            verticalSpacing,
            null,
            0,
            0,
            androidx.compose.runtime.internal.b_2.c(
                1522073735,
                true,
                { rowScope: androidx.compose.foundation.layout.c0_2, rowComposer: androidx.compose.runtime.g_2, rowChanged: Int ->
                    `TelemetryStrip$lambda$1`(
                        onTapGps, shapes, guardianBg, guardianDot, onTapGuardianPill, state, colors,
                        onTapWakeWordPill, onTapRecordingPill, onTapUhfPill, gpsDotColor, satelliteLabel,
                        tabularStyle, guardianLabel, guardianText, onlineDotColor, rowScope, rowComposer, rowChanged,
                    )
                },
                composer,
                54,
            ),
            composer,
            1573296,
            56,
        )
        if (androidx.compose.runtime.h_2.c()) {
            androidx.compose.runtime.h_2.g()
        }
    } else {
        // Reached when F returns false, in which case none of the derived values above are
        // computed.
        composer.C()
    }
    // When w returns a scope, the stored callback rebuilds the strip later from the same inputs.
    val restartScope: c0_2? = composer.w()
    if (restartScope != null) {
        // The original changed is passed on rather than dirty, so the per-parameter checks run
        // again on restart.
        restartScope.a { restartComposer, force ->
            `TelemetryStrip$lambda$2`(
                state, onTapGps, onTapGuardianPill, onTapUhfPill, onTapWakeWordPill, onTapRecordingPill,
                changed, restartComposer, force,
            )
        }
    }
}

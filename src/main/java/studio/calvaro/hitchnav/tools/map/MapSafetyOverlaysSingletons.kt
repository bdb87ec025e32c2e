/*
 * Holds five fixed text-button label bodies for the safety overlays, each built once through b_2.b
 * with its own number and kept in an internal field, so the same lambda object is reused. All take
 * an n0_2 scope, the composer and changed, and run in the same order: h_2.d, the composer.F gate,
 * an h_2.h/h_2.g pair only under h_2.c(), then one k0_2.b call, or composer.C when the gate fails.
 * "Cheapest Fuel" and "Open BOM" pass k_2.h.a() as the seventh argument; the other three pass only
 * the string.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.foundation.layout.n0_2
import androidx.compose.material3.k0_2
import androidx.compose.runtime.g_2
import androidx.compose.runtime.h_2
import androidx.compose.runtime.internal.b_2
import androidx.compose.ui.text.font.k_2

// Text-button labels of the safety overlays; each body is skipped when the composer reports no change.
internal object `ComposableSingletons$MapSafetyOverlaysKt` {
    /**
     * The number matches the field name and the first argument of h_2.h below; "Close" appears in
     * two separate fields, 649337877 and 1895925129, which share no object.
     */
    internal val `lambda$-25243725`: Function3<n0_2, g_2, Int, Unit> = b_2.b(
        -25243725,
        false
    ) { scope: n0_2, composer: g_2, changed: Int ->
        h_2.d(composer, "C281@11145L51:MapSafetyOverlays.kt#iu7cil")
        // The gate passes changed and 0x11 != 0x10 with bit 0: changed = 0x10 gives false, 0x11
        // gives true because bit 0 is set, and 0 gives true because bit 4 is clear.
        if (composer.F(changed and 0x11 != 0x10, changed and 0x1)) {
            if (h_2.c()) {
                h_2.h(
                    -25243725, changed,
                    -1,
                    "studio.calvaro.hitchnav.tools.map.ComposableSingletons${'$'}MapSafetyOverlaysKt.lambda${'$'}-25243725.<anonymous> (MapSafetyOverlays.kt:281)"
                )
            }
            // The seventh argument k_2.h.a() goes with flags 0x180006 and the mask 0x3ffbe, which
            // is the plain 0x3fffe with bit 6 (0x40) cleared; bit 6 matches that argument's
            // zero-based position.
            k0_2.b(
                "Cheapest Fuel",
                null,
                0L,
                null,
                0L,
                null,
                k_2.h.a(),
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0x180006,
                0,
                0x3ffbe
            )
            if (h_2.c()) {
                h_2.g()
            }
        } else {
            composer.C()
        }
    } as Function3<n0_2, g_2, Int, Unit>

    internal val `lambda$649337877`: Function3<n0_2, g_2, Int, Unit> = b_2.b(
        649337877,
        false
    ) { scope: n0_2, composer: g_2, changed: Int ->
        h_2.d(composer, "C289@11480L13:MapSafetyOverlays.kt#iu7cil")
        if (composer.F(changed and 0x11 != 0x10, changed and 0x1)) {
            if (h_2.c()) {
                h_2.h(
                    649337877, changed,
                    -1,
                    "studio.calvaro.hitchnav.tools.map.ComposableSingletons${'$'}MapSafetyOverlaysKt.lambda${'$'}649337877.<anonymous> (MapSafetyOverlays.kt:289)"
                )
            }
            // A plain label: only the string at position 0 is set, with flags 0x6 and mask
            // 0x3fffe, whose bit 0 is the only low bit cleared.
            k0_2.b(
                "Close",
                null,
                0L,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0x6,
                0,
                0x3fffe
            )
            if (h_2.c()) {
                h_2.g()
            }
        } else {
            // Runs in place of the h_2.h, k0_2.b and h_2.g sequence whenever composer.F returns
            // false.
            composer.C()
        }
    } as Function3<n0_2, g_2, Int, Unit>

    internal val `lambda$-206904788`: Function3<n0_2, g_2, Int, Unit> = b_2.b(
        -206904788,
        false
    ) { scope: n0_2, composer: g_2, changed: Int ->
        h_2.d(composer, "C641@24250L46:MapSafetyOverlays.kt#iu7cil")
        if (composer.F(changed and 0x11 != 0x10, changed and 0x1)) {
            if (h_2.c()) {
                h_2.h(
                    -206904788, changed,
                    -1,
                    "studio.calvaro.hitchnav.tools.map.ComposableSingletons${'$'}MapSafetyOverlaysKt.lambda${'$'}-206904788.<anonymous> (MapSafetyOverlays.kt:641)"
                )
            }
            // Same arguments, flags and mask as "Cheapest Fuel"; only the string, the number and
            // the h_2 strings differ.
            k0_2.b(
                "Open BOM",
                null,
                0L,
                null,
                0L,
                null,
                k_2.h.a(),
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0x180006,
                0,
                0x3ffbe
            )
            if (h_2.c()) {
                h_2.g()
            }
        } else {
            composer.C()
        }
    } as Function3<n0_2, g_2, Int, Unit>

    internal val `lambda$-1231372206`: Function3<n0_2, g_2, Int, Unit> = b_2.b(
        -1231372206,
        false
    ) { scope: n0_2, composer: g_2, changed: Int ->
        h_2.d(composer, "C652@24677L15:MapSafetyOverlays.kt#iu7cil")
        if (composer.F(changed and 0x11 != 0x10, changed and 0x1)) {
            if (h_2.c()) {
                h_2.h(
                    -1231372206, changed,
                    -1,
                    "studio.calvaro.hitchnav.tools.map.ComposableSingletons${'$'}MapSafetyOverlaysKt.lambda${'$'}-1231372206.<anonymous> (MapSafetyOverlays.kt:652)"
                )
            }
            k0_2.b(
                "Dismiss",
                null,
                0L,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0x6,
                0,
                0x3fffe
            )
            if (h_2.c()) {
                h_2.g()
            }
        } else {
            composer.C()
        }
    } as Function3<n0_2, g_2, Int, Unit>

    internal val `lambda$1895925129`: Function3<n0_2, g_2, Int, Unit> = b_2.b(
        1895925129,
        false
    ) { scope: n0_2, composer: g_2, changed: Int ->
        h_2.d(composer, "C655@24815L13:MapSafetyOverlays.kt#iu7cil")
        if (composer.F(changed and 0x11 != 0x10, changed and 0x1)) {
            if (h_2.c()) {
                h_2.h(
                    1895925129, changed,
                    -1,
                    "studio.calvaro.hitchnav.tools.map.ComposableSingletons${'$'}MapSafetyOverlaysKt.lambda${'$'}1895925129.<anonymous> (MapSafetyOverlays.kt:655)"
                )
            }
            // Second "Close" body with its own number; editing one leaves the other as it is,
            // since each field holds its own lambda.
            k0_2.b(
                "Close",
                null,
                0L,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                0x6,
                0,
                0x3fffe
            )
            if (h_2.c()) {
                h_2.g()
            }
        } else {
            composer.C()
        }
    } as Function3<n0_2, g_2, Int, Unit>
}

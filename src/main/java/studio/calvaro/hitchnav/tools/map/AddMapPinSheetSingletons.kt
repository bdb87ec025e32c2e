/*
 * Holds five fixed text bodies, each built once through b_2.b with its own number and a false flag
 * and kept in an internal field, so callers reuse one lambda object. Four take the composer and
 * changed and render a field label or example text; the fifth also takes an n0_2 scope and renders
 * a styled "PLACE ON MAP" label. Every body runs in the same order: h_2.d with its string, the
 * composer.F gate on the changed bits, an h_2.h/h_2.g pair only under h_2.c(), the k0_2.b call, or
 * else composer.C.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.foundation.layout.n0_2
import androidx.compose.material3.k0_2
import androidx.compose.material3.q_2
import androidx.compose.runtime.g_2
import androidx.compose.runtime.h_2
import androidx.compose.runtime.internal.b_2
import androidx.compose.ui.text.font.k_2

// Text labels of the add-pin sheet; each body is skipped when the composer reports no change.
internal object `ComposableSingletons$AddMapPinSheetKt` {
    /**
     * The number given to b_2.b also appears in the field name and as the first argument of h_2.h
     * below; each of the five fields uses a different number.
     */
    internal val `lambda$-214498659`: Function2<g_2, Int, Unit> = b_2.b(
        -214498659,
        false
    ) { composer: g_2, changed: Int ->
        h_2.d(composer, "C192@8712L40:AddMapPinSheet.kt#iu7cil")
        // composer.F gets true as its first argument unless the two low bits of changed are
        // exactly 0b10: changed = 2 gives 2 and 3 = 2, so false, while 0, 1 or 3 give true; bit 0
        // is passed on separately.
        if (composer.F(changed and 0x3 != 0x2, changed and 0x1)) {
            // h_2.h and the closing h_2.g are reached only when h_2.c() returns true, so with it
            // false the body does no more than the k0_2.b call.
            if (h_2.c()) {
                h_2.h(
                    -214498659, changed,
                    -1,
                    "studio.calvaro.hitchnav.tools.map.ComposableSingletons${'$'}AddMapPinSheetKt.lambda${'$'}-214498659.<anonymous> (AddMapPinSheet.kt:192)"
                )
            }
            // Only the first argument carries a value here; the flags 0x6 and the mask 0x3fffe are
            // the same in all four plain labels of this object.
            k0_2.b(
                "Measured clearance (m, optional)",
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
            // Reached when composer.F returns false, so neither h_2.h nor k0_2.b runs in this
            // pass.
            composer.C()
        }
    } as Function2<g_2, Int, Unit>

    internal val `lambda$-128888537`: Function2<g_2, Int, Unit> = b_2.b(
        -128888537,
        false
    ) { composer: g_2, changed: Int ->
        h_2.d(composer, "C244@11512L28:AddMapPinSheet.kt#iu7cil")
        if (composer.F(changed and 0x3 != 0x2, changed and 0x1)) {
            if (h_2.c()) {
                h_2.h(
                    -128888537, changed,
                    -1,
                    "studio.calvaro.hitchnav.tools.map.ComposableSingletons${'$'}AddMapPinSheetKt.lambda${'$'}-128888537.<anonymous> (AddMapPinSheet.kt:244)"
                )
            }
            k0_2.b(
                "Pin title (optional)",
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
    } as Function2<g_2, Int, Unit>

    internal val `lambda$631245702`: Function2<g_2, Int, Unit> = b_2.b(
        631245702,
        false
    ) { composer: g_2, changed: Int ->
        h_2.d(composer, "C245@11580L49:AddMapPinSheet.kt#iu7cil")
        if (composer.F(changed and 0x3 != 0x2, changed and 0x1)) {
            if (h_2.c()) {
                h_2.h(
                    631245702, changed,
                    -1,
                    "studio.calvaro.hitchnav.tools.map.ComposableSingletons${'$'}AddMapPinSheetKt.lambda${'$'}631245702.<anonymous> (AddMapPinSheet.kt:245)"
                )
            }
            k0_2.b(
                "e.g. Corrugated stretch, Quiet river camp",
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
    } as Function2<g_2, Int, Unit>

    internal val `lambda$2107533726`: Function2<g_2, Int, Unit> = b_2.b(
        2107533726,
        false
    ) { composer: g_2, changed: Int ->
        h_2.d(composer, "C254@11983L24:AddMapPinSheet.kt#iu7cil")
        if (composer.F(changed and 0x3 != 0x2, changed and 0x1)) {
            if (h_2.c()) {
                h_2.h(
                    2107533726, changed,
                    -1,
                    "studio.calvaro.hitchnav.tools.map.ComposableSingletons${'$'}AddMapPinSheetKt.lambda${'$'}2107533726.<anonymous> (AddMapPinSheet.kt:254)"
                )
            }
            k0_2.b(
                "Notes (optional)",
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
    } as Function2<g_2, Int, Unit>

    /**
     * This body takes an n0_2 scope first, and its gate compares changed and 0x11 with 0x10:
     * changed = 0x10 gives false, while 0x11 or 0 give true.
     */
    internal val `lambda$-688595241`: Function3<n0_2, g_2, Int, Unit> = b_2.b(
        -688595241,
        false
    ) { scope: n0_2, composer: g_2, changed: Int ->
        h_2.d(composer, "C295@14214L10,295@14171L95:AddMapPinSheet.kt#iu7cil")
        if (composer.F(changed and 0x11 != 0x10, changed and 0x1)) {
            if (h_2.c()) {
                h_2.h(
                    -688595241, changed,
                    -1,
                    "studio.calvaro.hitchnav.tools.map.ComposableSingletons${'$'}AddMapPinSheetKt.lambda${'$'}-688595241.<anonymous> (AddMapPinSheet.kt:295)"
                )
            }
            // The style is read from q_2.a.d(composer, 0x6).j() on every run that passes the gate,
            // so it follows whatever that call returns at the time.
            val placeOnMapTextStyle: androidx.compose.ui.text.g_2 = q_2.a.d(composer, 0x6).j()
            // Compared with the plain labels, this call also sets the seventh argument to
            // k_2.h.a() and the eighteenth to the style; the mask drops from 0x3fffe to 0x1ffbe,
            // clearing bit 6 (0x40) and bit 17 (0x20000), the zero-based positions newly given a
            // value, and the flags grow from 0x6 to 0x180006.
            k0_2.b(
                "PLACE ON MAP",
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
                placeOnMapTextStyle,
                composer,
                0x180006,
                0,
                0x1ffbe
            )
            if (h_2.c()) {
                h_2.g()
            }
        } else {
            composer.C()
        }
    } as Function3<n0_2, g_2, Int, Unit>
}

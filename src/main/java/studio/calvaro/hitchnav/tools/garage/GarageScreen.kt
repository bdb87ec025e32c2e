/*
 * Supplies two styled button texts, ADD VEHICLE and ADD YOUR FIRST VEHICLE. Each is a
 * three-argument method taking an n0_2 row scope, composer and changed, wrapped once by b_2.b and
 * returned by a getter. Both read their style from q_2.a.d(composer, 6).j() only inside the branch
 * that emits text.
 */
package studio.calvaro.hitchnav.tools.garage

import androidx.compose.foundation.layout.n0_2
import androidx.compose.material3.k0_2
import androidx.compose.material3.q_2
import androidx.compose.runtime.g_2
import androidx.compose.runtime.h_2
import androidx.compose.runtime.internal.b_2
import androidx.compose.ui.text.font.k_2

import kotlin.jvm.functions.Function3
import kotlin.w_2

/** Texts of the add-vehicle buttons on the garage screen. */
object `ComposableSingletons$GarageScreenKt` {
    private var `_lambda$_1591747452`: Function3<n0_2, g_2, Int, w_2> = b_2.b(-1591747452, false,
        this::`lambda__1591747452$lambda$0` as Function3<n0_2, g_2, Int, w_2>) as Function3<n0_2, g_2, Int, w_2>
    private var `_lambda$_2128908053`: Function3<n0_2, g_2, Int, w_2> = b_2.b(-2128908053, false,
        this::`lambda__2128908053$lambda$0` as Function3<n0_2, g_2, Int, w_2>) as Function3<n0_2, g_2, Int, w_2>

    /**
     * Passes the style inline and leaves the font-package argument null, unlike the second method.
     */
    @JvmStatic
    private fun `lambda__1591747452$lambda$0`(rowScope: n0_2, composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C114@4910L10,114@4868L64:GarageScreen.kt#epaldy")
        // changed = 16 makes the first argument false, since 16 and 0x11 is 16. Any value whose
        // masked bits differ, such as 0 or 1, makes it true.
        if (composer.F((changed and 0x11) != 16, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(-1591747452, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$GarageScreenKt.lambda$-1591747452.<anonymous> (GarageScreen.kt:114)")
            }
            k0_2.b("ADD VEHICLE", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                q_2.a.d(composer, 6).j(), composer, 6, 0, 131070)
            if (h_2.c()) {
                h_2.g()
            }
        } else {
            composer.C()
        }
        return w_2.a
    }

    /**
     * Adds k_2.h.a() alongside the style, so this text differs from ADD VEHICLE in that argument
     * as well as in its wording and trailing integers.
     */
    @JvmStatic
    private fun `lambda__2128908053$lambda$0`(rowScope: n0_2, composer: g_2, changed: Int): w_2 {
        h_2.d(composer, "C201@8819L10,201@8766L105:GarageScreen.kt#epaldy")
        if (composer.F((changed and 0x11) != 16, 1 and changed)) {
            if (h_2.c()) {
                h_2.h(-2128908053, changed, -1,
                    "studio.calvaro.hitchnav.tools.garage.ComposableSingletons\$GarageScreenKt.lambda$-2128908053.<anonymous> (GarageScreen.kt:201)")
            }
            val textStyle: androidx.compose.ui.text.g_2 = q_2.a.d(composer, 6).j()
            k0_2.b("ADD YOUR FIRST VEHICLE", null, 0L, null, 0L, null, k_2.h.a(), null, 0L, null, null, 0L, 0, false, 0,
                0, null, textStyle, composer, 1572870, 0, 131006)
            if (h_2.c()) {
                h_2.g()
            }
        } else {
            composer.C()
        }
        return w_2.a
    }

    /**
     * Both getters return Function3 values that need a row scope when invoked.
     */
    fun `getLambda$_1591747452$app`(): Function3<n0_2, g_2, Int, w_2> {
        return `_lambda$_1591747452`
    }

    fun `getLambda$_2128908053$app`(): Function3<n0_2, g_2, Int, w_2> {
        return `_lambda$_2128908053`
    }
}

/*
 * Draws a "+" through k0_2.b, with its color taken from the received tint, k_2.h.b() as the
 * seventh argument and a style from q_2.a.d(composer, 0x6).m(). Before the gate, a changed value
 * with bits 1–2 clear gets 0x4 or 0x2 from composer.i(tint). composer.F is then given changed and
 * 0x13 != 0x12, so for changed = 0x10 an unchanged tint yields 0x12 and takes the composer.C
 * branch.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.material3.k0_2
import androidx.compose.material3.q_2
import androidx.compose.runtime.g_2
import androidx.compose.ui.graphics.h_2
import androidx.compose.ui.text.font.k_2

// Draws a bold "+" label in the given tint; records whether the tint changed before skipping.
internal val `lambda$-1222005160`: Function3<h_2, g_2, Int, Unit> = { tint: h_2, composer, changed ->
    androidx.compose.runtime.h_2.d(
        composer,
        "CN(tint:c#ui.graphics.Color)2784@142060L10,2782@141932L328:MapScreen.kt#iu7cil"
    )
    @Suppress("NAME_SHADOWING")
    var changed = changed
    if (changed and 0x6 == 0) changed = changed or if (composer.i(tint)) 0x4 else 0x2
    if (composer.F(changed and 0x13 != 0x12, changed and 0x1)) {
        if (androidx.compose.runtime.h_2.c()) {
            androidx.compose.runtime.h_2.h(
                -1222005160, changed,
                -1,
                "studio.calvaro.hitchnav.tools.map.ComposableSingletons${'$'}MapScreenKt.lambda${'$'}-1222005160.<anonymous> (MapScreen.kt:2782)"
            )
        }
        val plusLabelTextStyle: androidx.compose.ui.text.g_2 = q_2.a.d(composer, 0x6).m()
        // The tint's change bits move up six places: changed = 0x14 gives 0x500, which is masked
        // to 0x100 and becomes 0x180106 with the fixed flags. The mask 0x1ffba is 0x3fffe with
        // bits 2, 6 and 17 cleared, the three set positions besides the string.
        k0_2.b(
            "+",
            null,
            tint,
            null,
            0L,
            null,
            k_2.h.b(),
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
            plusLabelTextStyle,
            composer,
            changed shl 6 and 0x380 or 0x180006,
            0,
            0x1ffba
        )
        if (androidx.compose.runtime.h_2.c()) {
            androidx.compose.runtime.h_2.g()
        }
    } else {
        composer.C()
    }
}

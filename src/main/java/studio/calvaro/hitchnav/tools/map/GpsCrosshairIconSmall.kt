/*
 * Draws GpsCrosshairIcon at c_2.c(20f) in the received tint, matching `lambda$-1466329998` except
 * for the size, the number and the h_2 strings. changed gains 0x4 or 0x2 from composer.i(tint)
 * only when its bits 1–2 are clear, so a caller-supplied 0x4 is kept as it is. composer.F then
 * gets changed and 0x13 != 0x12.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.runtime.g_2
import androidx.compose.ui.graphics.h_2
import androidx.compose.ui.unit.c_2
import studio.calvaro.hitchnav.ui.GpsCrosshairIcon

// Draws the 20dp GPS crosshair icon in the given tint; records whether the tint changed before skipping.
internal val `lambda$-2007216201`: Function3<h_2, g_2, Int, Unit> = { tint: h_2, composer, changed ->
    androidx.compose.runtime.h_2.d(composer, "CN(tint:c#ui.graphics.Color)2860@147148L43:MapScreen.kt#iu7cil")
    @Suppress("NAME_SHADOWING")
    var changed = changed
    if (changed and 0x6 == 0) changed = changed or if (composer.i(tint)) 0x4 else 0x2
    if (composer.F(changed and 0x13 != 0x12, changed and 0x1)) {
        if (androidx.compose.runtime.h_2.c()) {
            androidx.compose.runtime.h_2.h(
                -2007216201, changed,
                -1,
                "studio.calvaro.hitchnav.tools.map.ComposableSingletons${'$'}MapScreenKt.lambda${'$'}-2007216201.<anonymous> (MapScreen.kt:2860)"
            )
        }
        // For changed = 0 and an unchanged tint, the flags become 0x2 and are forwarded as 0x182;
        // a changed tint is forwarded as 0x184.
        GpsCrosshairIcon(
            tint,
            null,
            c_2.c(20f),
            composer,
            changed and 0xe or 0x180,
            2
        )
        if (androidx.compose.runtime.h_2.c()) {
            androidx.compose.runtime.h_2.g()
        }
    } else {
        composer.C()
    }
}

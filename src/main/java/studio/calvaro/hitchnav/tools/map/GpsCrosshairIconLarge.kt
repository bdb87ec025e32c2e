/*
 * Draws GpsCrosshairIcon at c_2.c(22f) in the received tint, the same icon that
 * `lambda$-2007216201` draws at 20f. When changed and 0x6 is 0, composer.i(tint) adds 0x4 if it
 * returns true or 0x2 otherwise. composer.F then receives changed and 0x13 != 0x12, so only values
 * that reduce to 0x12 fail and run composer.C.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.runtime.g_2
import androidx.compose.ui.graphics.h_2
import androidx.compose.ui.unit.c_2
import studio.calvaro.hitchnav.ui.GpsCrosshairIcon

// Draws the 22dp GPS crosshair icon in the given tint; records whether the tint changed before skipping.
internal val `lambda$-1466329998`: Function3<h_2, g_2, Int, Unit> = { tint: h_2, composer, changed ->
    androidx.compose.runtime.h_2.d(composer, "CN(tint:c#ui.graphics.Color)2982@154620L43:MapScreen.kt#iu7cil")
    @Suppress("NAME_SHADOWING")
    var changed = changed
    if (changed and 0x6 == 0) changed = changed or if (composer.i(tint)) 0x4 else 0x2
    if (composer.F(changed and 0x13 != 0x12, changed and 0x1)) {
        if (androidx.compose.runtime.h_2.c()) {
            androidx.compose.runtime.h_2.h(
                -1466329998, changed,
                -1,
                "studio.calvaro.hitchnav.tools.map.ComposableSingletons${'$'}MapScreenKt.lambda${'$'}-1466329998.<anonymous> (MapScreen.kt:2982)"
            )
        }
        // Only bits 1–3 of changed reach the icon, with 0x180 added: 0x14 becomes 0x184, and a
        // forced run with 0x15 also becomes 0x184 because bit 0 is dropped.
        GpsCrosshairIcon(
            tint,
            null,
            c_2.c(22f),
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

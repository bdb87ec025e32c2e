/*
 * Draws CoverageTowerIcon at c_2.c(20f) in the tint it receives. When changed and 0x6 is 0, the
 * tint is checked with composer.i and 0x4 or 0x2 is merged in. composer.F then gets changed and
 * 0x13 != 0x12, so changed = 0x10 with an unchanged tint becomes 0x12 and fails the gate, while
 * 0x14 passes.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.runtime.g_2
import androidx.compose.ui.graphics.h_2
import androidx.compose.ui.unit.c_2
import studio.calvaro.hitchnav.ui.CoverageTowerIcon

// Draws the coverage tower icon in the given tint; records whether the tint changed before skipping.
internal val `lambda$-1068601059`: Function3<h_2, g_2, Int, Unit> = { tint: h_2, composer, changed ->
    androidx.compose.runtime.h_2.d(composer, "CN(tint:c#ui.graphics.Color)2797@142994L44:MapScreen.kt#iu7cil")
    @Suppress("NAME_SHADOWING")
    var changed = changed
    if (changed and 0x6 == 0) changed = changed or if (composer.i(tint)) 0x4 else 0x2
    if (composer.F(changed and 0x13 != 0x12, changed and 0x1)) {
        if (androidx.compose.runtime.h_2.c()) {
            androidx.compose.runtime.h_2.h(
                -1068601059, changed,
                -1,
                "studio.calvaro.hitchnav.tools.map.ComposableSingletons${'$'}MapScreenKt.lambda${'$'}-1068601059.<anonymous> (MapScreen.kt:2797)"
            )
        }
        // Forwards changed and 0xe with 0x180 added: for changed = 0x14 that is 0x184.
        CoverageTowerIcon(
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

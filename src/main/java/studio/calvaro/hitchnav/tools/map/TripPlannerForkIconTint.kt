/*
 * Draws TripPlannerForkIcon in the received tint at c_2.c(21f). If bits 1–2 of changed are both
 * clear, composer.i(tint) decides whether 0x4 or 0x2 is added. composer.F then receives changed
 * and 0x13 != 0x12, so bit 4 set together with 0x2 is the one case that fails and sends control to
 * composer.C.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.runtime.g_2
import androidx.compose.ui.graphics.h_2
import androidx.compose.ui.unit.c_2
import studio.calvaro.hitchnav.ui.TripPlannerForkIcon

// Draws the trip planner fork icon in the given tint; records whether the tint changed before skipping.
internal val `lambda$-1077361151`: Function3<h_2, g_2, Int, Unit> = { tint: h_2, composer, changed ->
    androidx.compose.runtime.h_2.d(composer, "CN(tint:c#ui.graphics.Color)2910@150193L46:MapScreen.kt#iu7cil")
    @Suppress("NAME_SHADOWING")
    var changed = changed
    if (changed and 0x6 == 0) changed = changed or if (composer.i(tint)) 0x4 else 0x2
    if (composer.F(changed and 0x13 != 0x12, changed and 0x1)) {
        if (androidx.compose.runtime.h_2.c()) {
            androidx.compose.runtime.h_2.h(
                -1077361151, changed,
                -1,
                "studio.calvaro.hitchnav.tools.map.ComposableSingletons${'$'}MapScreenKt.lambda${'$'}-1077361151.<anonymous> (MapScreen.kt:2910)"
            )
        }
        // Keeps bits 1–3 of changed and adds 0x180: changed = 0 with an unchanged tint becomes 0x2
        // and forwards 0x182, while 0x14 forwards 0x184.
        TripPlannerForkIcon(
            tint,
            null,
            c_2.c(21f),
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

/*
 * Each function runs one composable again with the arguments it was given, ignores its final Int
 * parameter and returns w_2.a.
 */
package studio.calvaro.hitchnav.ui

import androidx.compose.runtime.b0_2
import androidx.compose.ui.g_2
import androidx.compose.ui.graphics.h_2
import kotlin.jvm.functions.a_2
import kotlin.w_2

// Wrapper functions that call the icon, strip and card composables again with the same
// arguments, passing the changed flags through b0_2.a with the lowest bit set.

internal fun `RoadsideAssistIcon_ek8zF_U$lambda$1`(tint: Long, changed: Int, composer: androidx.compose.runtime.g_2, unused: Int): w_2 {
    // The or 1 sets bit zero whatever changed held, so 6 becomes 7 and 7 stays 7.
    RoadsideAssistIcon_ek8zF_U(tint, composer, b0_2.a(changed or 1))
    return w_2.a
}

internal fun `SpiritLevelIcon_ek8zF_U$lambda$1`(tint: Long, changed: Int, composer: androidx.compose.runtime.g_2, unused: Int): w_2 {
    SpiritLevelIcon_ek8zF_U(tint, composer, b0_2.a(changed or 1))
    return w_2.a
}

internal fun `StormTrackerIcon_ek8zF_U$lambda$1`(tint: Long, changed: Int, composer: androidx.compose.runtime.g_2, unused: Int): w_2 {
    StormTrackerIcon_ek8zF_U(tint, composer, b0_2.a(changed or 1))
    return w_2.a
}

internal fun `TelemetryStrip$lambda$2`(state: CockpitTelemetryState, action1: a_2<w_2>, action2: a_2<w_2>, action3: a_2<w_2>, action4: a_2<w_2>, action5: a_2<w_2>,
        changed: Int, composer: androidx.compose.runtime.g_2, unused: Int): w_2 {
    // The five actions go through in the order received, so swapping two would hand TelemetryStrip
    // the wrong callback for that slot.
    TelemetryStrip(state, action1, action2, action3, action4, action5, composer, b0_2.a(changed or 1))
    return w_2.a
}

internal fun `ToolCard_rglY58k$lambda$1`(destination: CockpitDestination, label: String, enabled: Boolean, selected: Boolean, tint: h_2,
        iconRes: Int, onClick: a_2<w_2>, modifier: g_2, changed: Int, defaults: Int, composer: androidx.compose.runtime.g_2, unused: Int): w_2 {
    // Only changed goes through b0_2.a. Defaults is passed as received, and composer comes before
    // both Ints here, unlike in this function's own parameter list.
    ToolCard_rglY58k(destination, label, enabled, selected, tint, iconRes, onClick, modifier, composer, b0_2.a(changed or 1), defaults)
    return w_2.a
}

/*
 * Draws one destination card for one index of a lazy list, given the list scope, the index, a
 * composer and a change bitmask. It first widens the bitmask with bits derived from the scope and
 * the index. It then either renders the card or takes the composer's C() path. Rendering casts the
 * item to CockpitDestination, picks a subtitle, marks the NAVIGATOR entry as featured and passes a
 * cached click callback to ToolCard. That callback is rebuilt whenever onOpen or the destination's
 * ordinal changes.
 */
package studio.calvaro.hitchnav.ui

import androidx.compose.foundation.lazy.b_2
import androidx.compose.runtime.g_2
import androidx.compose.runtime.h_2
import kotlin.jvm.functions.a_2
import kotlin.jvm.functions.c_2
import studio.calvaro.hitchnav.core.location.GpsFixStatus

/** Renders one cockpit destination row of the HomeCockpitScreen lazy list. */
internal class HomeCockpitScreenKtHomeCockpitScreenLambda12_2_0InlinedItemsDefault8(
    private val items: List<*>,
    private val telemetry: CockpitTelemetryState,
    private val onOpen: (Any?) -> Any?,
) : c_2<b_2, Int, g_2, Int, Unit> {
    override fun invoke(
        scope: b_2,
        index: Int,
        composer: g_2,
        changed: Int,
    ) {
        h_2.d(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        val currentComposer = composer
        // W(scope) picks a bit only when both 0b0110 bits of changed are clear: 0b0100 if it
        // returns true, else 0b0010, so changed 0b0001 becomes 0b0101 or 0b0011.
        val effectiveChanged = if ((changed and 0b0110) == 0) {
            changed or if (currentComposer.W(scope)) 0b0100 else 0b0010
        } else {
            changed
        }
        // The index is handled the same way in bits 0b00110000: h(index) true adds 0b00100000,
        // false adds 0b00010000, and nothing is added when changed already has either bit.
        val paramChanged = effectiveChanged or if ((changed and 0b00110000) == 0) {
            if (currentComposer.h(index)) 0b00100000 else 0b00010000
        } else {
            0
        }
        // The first argument is false only when the masked bits are exactly 0b10010010, as with
        // paramChanged 0b10010010. Any other pattern, such as 0b10100010, leads into the rendering
        // branch.
        if (currentComposer.F((paramChanged and 0b10010011) != 0b10010010, paramChanged and 0b0001)) {
            if (h_2.c()) {
                h_2.h(
                    802480018,
                    paramChanged,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Every element of items must be a CockpitDestination, or this cast throws
            // ClassCastException.
            val dest = items[index] as CockpitDestination
            currentComposer.X(-1600904600)
            h_2.d(currentComposer, "CN(dest)*209@9753L16,205@9543L248:HomeCockpitScreen.kt#qo085c")
            // The when covers all four GpsFixStatus values, so the NAVIGATOR subtitle always
            // follows the current telemetry. Other destinations keep their own subtitle.
            val subtitle = if (dest == CockpitDestination.NAVIGATOR) {
                when (telemetry.gpsStatus) {
                    GpsFixStatus.LOCKED -> "Offline Route Guidance Ready • GPS Locked"
                    GpsFixStatus.SEARCHING -> "Offline Route Guidance Ready • Searching GPS"
                    GpsFixStatus.DISABLED -> "Offline Route Guidance Ready • GPS Off"
                    GpsFixStatus.NO_PERMISSION -> "Offline Route Guidance Ready • Tap GPS to Allow"
                }
            } else {
                dest.subtitle
            }
            val featured = dest == CockpitDestination.NAVIGATOR
            h_2.f(currentComposer, -1159994010, "CC(remember):HomeCockpitScreen.kt#9igjgp")
            val invalid = currentComposer.W(onOpen) or currentComposer.h(dest.ordinal)
            val value = currentComposer.f()
            // A new callback is built and passed to N when invalid is true or the stored value
            // equals g_2.a_4.a(). Otherwise the earlier callback is reused.
            val rememberedValue = if (invalid || value === g_2.a_4.a()) {
                object : a_2<Unit> {
                    override fun invoke() {
                        onOpen(dest)
                    }
                }.also(currentComposer::N)
            } else {
                value
            }
            h_2.e(currentComposer)
            @Suppress("UNCHECKED_CAST")
            ToolCard(
                dest,
                subtitle,
                featured,
                false,
                null,
                0,
                rememberedValue as a_2<Unit>,
                null,
                currentComposer,
                0,
                184,
            )
            currentComposer.M()
            if (h_2.c()) {
                h_2.g()
            }
        } else {
            currentComposer.C()
        }
    }
}

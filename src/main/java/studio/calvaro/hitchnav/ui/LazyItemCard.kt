/*
 * Renders one lazy list entry as a single ToolCard for the destination at the given index. Change
 * bits for scope and index are merged into dirty before the composer decides whether to rebuild
 * the item or skip it. On a rebuild, the card's click action is cached in a composer slot and is
 * only replaced when its keys change.
 */
package studio.calvaro.hitchnav.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** Lazy list item that shows one destination as a tool card. */
class LazyItemCard(
    private val items: List<CockpitDestination>,
    private val onOpen: (CockpitDestination) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller passed no change info for scope, it is compared here: 0b0100 is set if
        // it changed and 0b0010 if it is equal.
        if (changed and 0b0110 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        if (changed and 0b110000 == 0) {
            dirty = dirty or if (composer.changed(index)) 0b100000 else 0b010000
        }
        // The mask test works as in row items: shouldExecute receives whether the masked dirty
        // bits differ from 0b10010010, together with bit 0.
        if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val dest = items[index]
            composer.startReplaceGroup(-1949553514)
            sourceInformation(composer, "CN(dest)*245@11369L16,241@11193L214:HomeCockpitScreen.kt#qo085c")
            val subtitle = dest.subtitle
            sourceInformationMarkerStart(composer, 75663943, "CC(remember):HomeCockpitScreen.kt#9igjgp")
            // The click action is rebuilt only when the callback or the destination changes
            val invalid = composer.changed(onOpen) or composer.changed(dest.ordinal)
            // Using or rather than || above means both changed calls run every time.
            // Composer.Empty means nothing has been stored yet, so the first composition always
            // builds the action.
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                onClick = OpenDestinationAction12(onOpen, dest)
                composer.updateRememberedValue(onClick)
            }
            sourceInformationMarkerEnd(composer)
            // The cast holds because this slot is only ever written here, with an
            // OpenDestinationAction12.
            @Suppress("UNCHECKED_CAST")
            ToolCard(destination = dest, subtitle = subtitle, false, onClick = onClick as () -> Unit)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // The inputs are unchanged, so the card composed earlier is kept.
            composer.skipToGroupEnd()
        }
    }
}

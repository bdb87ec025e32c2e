/*
 * Renders one lazy list entry as a horizontal row of destination cards, taking the row at the
 * given index from a list of rows. Change bits for scope and index are merged into dirty, and the
 * composer then decides whether to rebuild the row or keep it. When the row is rebuilt, every
 * destination becomes a weighted ToolCard whose click action opens it through the shared callback.
 */
package studio.calvaro.hitchnav.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Lazy list item that lays out one row of destinations as tool cards. */
class LazyItemRow(
    private val items: List<List<CockpitDestination>>,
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
        // When the caller passed no change info for scope, it is compared here: a changed scope
        // sets 0b0100 and an equal one sets 0b0010.
        if (changed and 0b0110 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        // Index is handled the same way in the next bit pair, with 0b100000 for a new index and
        // 0b010000 for an unchanged one.
        if (changed and 0b110000 == 0) {
            dirty = dirty or if (composer.changed(index)) 0b100000 else 0b010000
        }
        // composer.shouldExecute gets two inputs: whether dirty masked by 0b10010011 differs from
        // 0b10010010, and bit 0 of dirty.
        if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val row = items[index]
            composer.startReplaceGroup(-1153470598)
            sourceInformation(composer, "CN(pair)*223@10360L676:HomeCockpitScreen.kt#qo085c")
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Every card has weight 1, so n cards split the width evenly after the 12dp gaps.
                // Each click action is remembered per callback and destination pair.
                row.forEach { dest ->
                    ToolCard(
                        destination = dest,
                        subtitle = dest.subtitle,
                        false,
                        onClick = remember(onOpen, dest) { OpenDestinationAction10(onOpen, dest) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // A lone card keeps half the width
                if (row.size == 1) {
                    Spacer(Modifier.weight(1f))
                }
            }
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // The inputs are unchanged, so the row composed earlier for this item is kept.
            composer.skipToGroupEnd()
        }
    }
}

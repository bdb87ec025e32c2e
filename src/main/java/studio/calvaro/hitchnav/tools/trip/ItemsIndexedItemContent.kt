/*
 * Renders one list position by taking the stop at index from items and passing the index, the stop
 * and the composer to stopCard, after folding the item and index checks into dirty.
 */
package studio.calvaro.hitchnav.tools.trip

import androidx.compose.foundation.lazy.b_2
import androidx.compose.runtime.g_2
import androidx.compose.runtime.h_2

class ItemsIndexedItemContent(
    private val items: List<PlannedTripStop>,
    private val stopCard:
        (Int, PlannedTripStop, g_2, Int) -> Unit,
) : Function4<b_2, Int, g_2, Int, Unit> {
    override fun invoke(
        p1: b_2,
        p2: Int,
        p3: g_2,
        p4: Int,
    ) {
        val `$this$item` = p1
        val index = p2
        val `$composer` = p3
        val `$changed` = p4
        h_2.d(`$composer`, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty: Int
        // When `$changed` has none of the bits in 6, either 4 or 2 is added from W(`$this$item`).
        // When it has none of the bits in 0x30, either 32 or 16 is added from h(index).
        if ((`$changed` and 6) == 0) {
            dirty =
                `$changed` or if (`$composer`.W(`$this$item`)) 4 else 2
        } else {
            dirty = `$changed`
        }
        if ((`$changed` and 0x30) == 0) {
            dirty = dirty or if (`$composer`.h(index)) 32 else 16
        }
        // For example, `$changed` 0 with both checks false gives dirty 18. Then 18 and 0x93 is 18,
        // which is not 146, so the first argument is true.
        if (`$composer`.F((dirty and 0x93) != 146, dirty and 1)) {
            if (h_2.c()) {
                h_2.h(
                    2039820996,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            }
            val stop = items[index]
            `$composer`.X(692756394)
            h_2.d(`$composer`, "CN(idx,stop)*635@34570L19:TripPlannerScreen.kt#frk5ms")
            // With dirty 18, ((18 and 126) shr 3) and 14 is 2, or 0x180 gives 386, and then
            // PlannedTripStop.`$stable` shl 3 is or-ed in. The index bits 16 and 32 end up on 2
            // and 4.
            stopCard(
                index,
                stop,
                `$composer`,
                (((dirty and 126) shr 3 and 14) or 0x180) or (PlannedTripStop.`$stable` shl 3)
                )
            `$composer`.M()
            if (h_2.c()) {
                h_2.g()
                return
            }
            return
        }
        `$composer`.C()
    }
}

/*
 * Renders one saved-trip row of a lazy list as a composable lambda that receives the item scope,
 * the index, the composer and change flags. It casts the indexed item to a SavedTripRecord, parses
 * its stops, and builds remembered start and sync callbacks before drawing a SavedTripCard.
 * Composition may skip the whole body when neither the scope nor the index has changed.
 */
package studio.calvaro.hitchnav.tools.trip

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import studio.calvaro.hitchnav.core.data.SavedTripRecord
import studio.calvaro.hitchnav.core.sync.RigPairSyncClient

class SavedTripItem(
    val items: List<Any?>,
    val onStartTripNavigation: Function2<List<TripStopRef>, String, Unit>,
    val scope: CoroutineScope,
    val rigPairSyncClient: RigPairSyncClient,
    val bannerText: MutableState<String?>,
    val refreshNonce: MutableIntState
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
      var p4 = p4
      sourceInformation(p3, "CN(it)178@8834L22:LazyDsl.kt#428nma")
      // Mark which parameters changed so the item can be skipped when nothing did.
      if (p4 and 0x6 == 0) {
        p4 = p4 or if (p3.changed(p1)) 0x4 else 0x2
      }
      if (p4 and 0x30 == 0) {
        p4 = p4 or if (p3.changed(p2)) 0x20 else 0x10
      }
      // Skipping is allowed only when the flags show both arguments unchanged; otherwise the row
      // is recomposed.
      if (p3.shouldExecute(p4 and 0x93 != 0x92, p4 and 0x1)) {
        if (isTraceInProgress()) {
          traceEventStart(
              802480018, p4, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
          )
        }
        // The entry at this index must be a SavedTripRecord, or the cast throws.
        val trip = items[p2] as SavedTripRecord
        p3.startReplaceableGroup(394941862)
        sourceInformation(
            p3,
            "CN(trip)*190@8304L69,194@8531L316,201@8884L224,191@8394L736:SavedTripsScreen.kt#frk5ms"
        )
        // Keyed on id and stops JSON, so parsing reruns only when either changes.
        val stops = remember(trip.id, trip.stopsJson) {
                parseSavedStops(trip.stopsJson)
        }
        // Remembering the callbacks gives the card the same instances across recompositions until
        // their inputs change.
        val onStart = remember(stops, onStartTripNavigation, trip) {
                startTripAction(stops, onStartTripNavigation, trip, bannerText)
        }
        val onSync = remember(scope, rigPairSyncClient, trip) {
                syncAction(scope, rigPairSyncClient, trip, refreshNonce)
        }
        SavedTripCard(
            trip = trip, stops = stops, onStart = onStart, onSync = onSync
        )
        p3.endReplaceableGroup()
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else {
        // Nothing changed, so the previously composed content is kept as is.
        p3.skipToGroupEnd()
      }
    }
}

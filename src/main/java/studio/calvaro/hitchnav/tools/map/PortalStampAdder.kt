/*
 * Saves a traveller stamp with a note on a portal POI, then puts the summary the store returns
 * into the caller's Compose state.
 */
package studio.calvaro.hitchnav.tools.map

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun addPortalStamp(
    context: Context,
    poi: PortalExplorePoi,
    def: TravellerStampDef,
    noteToSend: String,
    stamps: MutableState<PortalStampSummary>,
) {
    val summary = PortalCommunityStore.addStamp(
        context = context,
        poiId = poi.id,
        stampCode = def.code,
        tipText = noteToSend,
    )
    // Set only after addStamp returns, so if it throws, the old summary stays.
    stamps.value = summary
}

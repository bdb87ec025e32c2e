/*
 * Saves edited portal POI details through PortalCommunityStore, then updates the selection, closes
 * the editor, sets a status note and reloads the visible POIs.
 */
package studio.calvaro.hitchnav.tools.map

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun savePortalPoiInfo(
    context: Context,
    poi: PortalExplorePoi,
    address: String?,
    town: String?,
    phone: String?,
    hours: String?,
    notes: String?,
    isFreePub: Boolean?,
    reloadPoisForVisibleRegion: () -> Unit,
    selectedPortalPoi: MutableState<PortalExplorePoi?>,
    editingPortalPoi: MutableState<PortalExplorePoi?>,
    freshnessStatusNote: MutableState<String?>
) {
    // Returns the merged POI plus whether the save reached the cloud; nullable fields are passed
    // through unchanged.
    val (merged, syncedToCloud) = PortalCommunityStore.savePoiInfo(
        context, poi, address.orEmpty(), town.orEmpty(), phone.orEmpty(), hours.orEmpty(), notes.orEmpty(), isFreePub
    )
    // The merged result replaces the selection, so the detail view shows the stored values rather
    // than the raw inputs.
    selectedPortalPoi.value = merged
    editingPortalPoi.value = null
    // The note is worded from syncedToCloud and uses the merged name.
    freshnessStatusNote.value = if (syncedToCloud) {
        "Saved & synced ${merged.name} info to cloud."
    } else {
        "Saved ${merged.name} offline — will sync when online."
    }
    reloadPoisForVisibleRegion()
}

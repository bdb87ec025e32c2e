/*
 * Saves edits to a camp spot through the repository, then bumps a refresh counter and shows a
 * confirmation banner only when the update succeeds.
 */
package studio.calvaro.hitchnav.tools.camps

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun saveCampSpotEdits(
    repository: CampsStopsRepository,
    place: CampStopPlace,
    newName: String,
    newAmenities: Set<RvAmenity>,
    newNotes: String,
    refreshNonce: MutableIntState,
    actionBanner: MutableState<String?>,
    editingPlace: MutableState<CampStopPlace?>,
) {
    val updated = repository.updateCampSpotDetails(
        place = place,
        newName = newName,
        newAmenities = newAmenities,
        newNotes = newNotes,
    )
    if (updated) {
        // Changing this observed counter signals readers to reload the spot data.
        refreshNonce.intValue += 1
        actionBanner.value =
            "Updated \"$newName\" locally and sent update to HitchNav community DB."
    }
    // Runs whether or not the save succeeded, so a failed save still closes the editor, without a
    // banner.
    editingPlace.value = null
}

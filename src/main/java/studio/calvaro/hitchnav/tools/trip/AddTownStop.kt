/*
 * Resolves a typed town name to a coordinate and adds it as a trip stop, or sets lookupError when
 * no match is found.
 */
package studio.calvaro.hitchnav.tools.trip

import android.content.Context
import androidx.compose.runtime.MutableState
import studio.calvaro.hitchnav.core.voice.AuTownResolver

internal suspend fun addTownStop(
    context: Context,
    clean: String,
    gpsLat: Double?,
    gpsLon: Double?,
    repository: TripPlannerRepository,
    townInput: MutableState<String>,
    lookupError: MutableState<String?>,
) {
    // A resolver is loaded from context on every call; result.first becomes the stop name and
    // result.second supplies lat and lon.
    val result =
        AuTownResolver.loadDefault(context).lookupBestCoord(clean, gpsLat, gpsLon)
    if (result != null) {
        val coord = result.second
        repository.addStop(result.first, "Town Stop", coord.lat, coord.lon, "Town")
        // The input and the error are cleared only on success, so a failed lookup keeps the typed
        // text.
        townInput.value = ""
        lookupError.value = null
    } else {
        lookupError.value = "Town \"$clean\" not found in offline gazetteer."
    }
}

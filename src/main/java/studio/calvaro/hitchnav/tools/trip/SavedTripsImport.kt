/*
 * Reads a user-picked JSON file and hands its text to the sync client for import, reporting the
 * outcome through the shared banner state. The file is read on the IO dispatcher; on success the
 * refresh counter is incremented so whatever observes it reloads the saved trip list.
 */
package studio.calvaro.hitchnav.tools.trip

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import studio.calvaro.hitchnav.core.sync.RigPairSyncClient

suspend fun importSavedTrips(
    rigPairSyncClient: RigPairSyncClient,
    context: Context,
    uri: Uri,
    bannerText: MutableState<String?>,
    refreshNonce: MutableIntState,
) {
    val json =
        withContext(Dispatchers.IO) {
            // Any read exception, a null stream or blank content all end in the same
            // unreadable-file banner.
            runCatching {
                context.contentResolver.openInputStream(uri)?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            }.getOrNull()
        }
    if (json.isNullOrBlank()) {
        bannerText.value = "Could not read that file."
        return
    }
    rigPairSyncClient.importEnvelopeJson(json)
        .onSuccess { n ->
            refreshNonce.intValue++
            bannerText.value = "Imported cleanly ($n saved trips)."
        }
        .onFailure { e ->
            bannerText.value = e.message ?: "Could not import .hitchnav.json file."
        }
}

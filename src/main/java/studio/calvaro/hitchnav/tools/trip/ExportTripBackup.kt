/*
 * Writes the sync client's exported local envelope as UTF-8 JSON to the given URI on the IO
 * dispatcher, then reports success or failure through the banner text.
 */
package studio.calvaro.hitchnav.tools.trip

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import studio.calvaro.hitchnav.core.sync.RigPairSyncClient

class ExportTripBackup(
    private val rigPairSyncClient: RigPairSyncClient,
    private val context: Context,
    private val uri: Uri,
    private val bannerText: MutableState<String?>,
) {
    suspend operator fun invoke() {
        val ok = withContext(Dispatchers.IO) {
            // Any exception from export, serialization or the stream turns into false through
            // getOrDefault, so the caller never sees it thrown.
            runCatching {
                val json: String = rigPairSyncClient.exportLocalEnvelope().toJsonString()
                // A null stream counts as failure.
                context.contentResolver.openOutputStream(uri)?.bufferedWriter(Charsets.UTF_8)?.use { w ->
                    w.write(json)
                    true
                } ?: false
            }.getOrDefault(false)
        }
        // Set after withContext returns, so the banner is updated back on the caller's context
        // rather than on the IO dispatcher.
        bannerText.value =
            if (ok) {
                "Exported .hitchnav.json backup."
            } else {
                "Could not save file."
            }
    }
}

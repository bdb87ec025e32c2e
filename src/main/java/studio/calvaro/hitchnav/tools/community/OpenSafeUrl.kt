/*
 * Packages a link-opening action as a String callback, so a list item can hand it a URL to view.
 */
package studio.calvaro.hitchnav.tools.community

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.lazy.LazyItemScope

internal class OpenSafeUrl(
    val itemScope: LazyItemScope,

    val context: Context
) : (String) -> Unit {

    // Opens the link in an external viewer; a failure to launch is swallowed.
    override fun invoke(safeUrl: String) {
        runCatching {
            // ACTION_VIEW lets the system choose whichever app handles the parsed URI.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(safeUrl)))
        }
    }
}

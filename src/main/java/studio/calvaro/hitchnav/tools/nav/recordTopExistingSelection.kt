/*
 * Saves the top existing match to the recent-search store as a selection.
 */
package studio.calvaro.hitchnav.tools.nav

import android.content.Context

suspend fun recordTopExistingSelection(context: Context, topExisting: PlaceSuggestion) {
    RecentSearchStore.recordSelection(context, topExisting)
}

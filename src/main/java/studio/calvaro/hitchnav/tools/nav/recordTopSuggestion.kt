/*
 * Saves the top suggestion to the recent-search store as a selection.
 */
package studio.calvaro.hitchnav.tools.nav

import android.content.Context

suspend fun recordTopSuggestion(context: Context, top: PlaceSuggestion) {
    RecentSearchStore.recordSelection(context, top)
}

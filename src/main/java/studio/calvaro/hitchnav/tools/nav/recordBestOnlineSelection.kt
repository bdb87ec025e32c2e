/*
 * Saves the best online result to the recent-search store as a selection.
 */
package studio.calvaro.hitchnav.tools.nav

import android.content.Context

suspend fun recordBestOnlineSelection(context: Context, bestOnline: PlaceSuggestion) {
    RecentSearchStore.recordSelection(context, bestOnline)
}

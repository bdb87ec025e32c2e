/*
 * Saves a selected town to the recent-search store for later matching.
 */
package studio.calvaro.hitchnav.tools.nav

import android.content.Context

suspend fun recordTownSelection(context: Context, townPlace: PlaceSuggestion) {
    RecentSearchStore.recordSelection(context, townPlace)
}

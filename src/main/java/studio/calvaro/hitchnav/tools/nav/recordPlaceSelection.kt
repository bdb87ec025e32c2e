/*
 * Saves a selected place to the recent-search store for later matching.
 */
package studio.calvaro.hitchnav.tools.nav

import android.content.Context

suspend fun recordPlaceSelection(context: Context, place: PlaceSuggestion) {
    RecentSearchStore.recordSelection(context, place)
}

/*
 * Looks up at most four recent searches matching the cleaned query.
 */
package studio.calvaro.hitchnav.tools.nav

import android.content.Context

suspend fun queryRecentMatches(
    context: Context,
    cleanQuery: String,
): List<PlaceSuggestion> = RecentSearchStore.queryMatching(context, cleanQuery, 4)

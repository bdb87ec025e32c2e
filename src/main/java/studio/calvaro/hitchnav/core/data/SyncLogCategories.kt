/*
 * Log categories (Android log tags) for the background sync lines that HitchNavLogger writes.
 */
package studio.calvaro.hitchnav.core.data

object SyncLogCategories {
    const val FRESHNESS = "HitchNavFreshness"
}

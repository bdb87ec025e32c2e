/*
 * Builds the freshness status of every dataset shown to the user by loading each dataset's stored
 * timestamp and evaluating it, keeping the order of the display list.
 */
package studio.calvaro.hitchnav.tools.map

import studio.calvaro.hitchnav.core.data.AppDatabaseMetadataStore
import studio.calvaro.hitchnav.core.data.DatasetFreshness
import studio.calvaro.hitchnav.core.data.FreshnessDataset
import studio.calvaro.hitchnav.core.data.FreshnessManager

internal suspend fun loadDisplayDatasetFreshness(store: AppDatabaseMetadataStore): List<DatasetFreshness> {
    val cached = FreshnessDataset.displayDatasets
    return cached.map { ds ->
        val ts = FreshnessManager.loadDatasetTimestamp(store, ds)
        FreshnessManager.evaluateFreshness(ds, ts)
    }
}

/*
 * Records what one sync run refreshed and how many patches and error reports it handled.
 */
package studio.calvaro.hitchnav.core.data

/** Summary of what a sync run updated. */
data class AutoSyncSummary(
    val fuelUpdated: Boolean = false,
    val hazardsUpdated: Boolean = false,
    val weatherUpdated: Boolean = false,
    val masterPatchesApplied: Int = 0,
    val errorReportsFlushed: Int = 0
) {
    /**
     * True if any flag is set or either count is above zero; a summary built with all defaults
     * returns false.
     */
    val anyUpdated: Boolean
        get() = fuelUpdated || hazardsUpdated || weatherUpdated ||
            masterPatchesApplied > 0 || errorReportsFlushed > 0
}

/*
 * Outcome of submitOrQueue: the report was uploaded, or it was stored for a later flush.
 */
package studio.calvaro.hitchnav.core.data

sealed class BetaReportSubmitResult {
    data object Sent : BetaReportSubmitResult()
    data object QueuedOffline : BetaReportSubmitResult()
}

/*
 * Forwards one queued report to the controller's hook and returns nothing, so callers never learn
 * whether it succeeded.
 */
package studio.calvaro.hitchnav.core.voice

internal suspend fun HitchVoiceConsoleController.submitErrorReport(report: QueuedPoiErrorReport) {
    // Hand the report to the host submit hook; failures are swallowed.
    runCatching { onErrorReportSubmitted(report) }
}

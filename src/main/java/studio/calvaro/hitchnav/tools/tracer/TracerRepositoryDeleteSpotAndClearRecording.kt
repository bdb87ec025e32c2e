/*
 * Deletes a marked spot and, only when clearedActive is set, overwrites the recording-spot
 * setting; runCatching swallows either failure.
 */
package studio.calvaro.hitchnav.tools.tracer

internal suspend fun TracerRepository.deleteSpotAndClearRecording(id: String, clearedActive: Boolean) {
    runCatching { userDatabase.deleteMarkedSpot(id) }
    if (!clearedActive) return
    runCatching { userDatabase.upsertSetting("hitchnav_tracer_prefs", "recording_spot_id", "") }
}

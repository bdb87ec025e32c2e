/*
 * Takes the provider's current context snapshot and copies it, setting activeTurnToken to lastTurn
 * and keeping every other field.
 */
package studio.calvaro.hitchnav.core.voice

import studio.calvaro.hitchnav.core.voice.reasoning.HitchContextSnapshot

private suspend fun HitchVoiceConsoleController.submitUtteranceBaseSnapshotB(): HitchContextSnapshot = contextSnapshotProvider().copy(
    activeTurnToken = lastTurn,
    )

/*
 * Returns a copy of the provider's current context snapshot with activeTurnToken replaced by the
 * controller's lastTurn.
 */
package studio.calvaro.hitchnav.core.voice

import studio.calvaro.hitchnav.core.voice.reasoning.HitchContextSnapshot

internal suspend fun HitchVoiceConsoleController.submitUtteranceBaseSnapshotA(): HitchContextSnapshot = contextSnapshotProvider().copy(
    lastTurn = lastTurn,
)

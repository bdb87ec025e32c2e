/*
 * Returns a copy of the provider's current context snapshot with lastTurn replaced by the
 * controller's lastTurn.
 */
package studio.calvaro.hitchnav.core.voice

import studio.calvaro.hitchnav.core.voice.reasoning.HitchContextSnapshot

internal suspend fun HitchVoiceConsoleController.submitUtteranceBaseSnapshot(): HitchContextSnapshot = contextSnapshotProvider().copy(
    lastTurn = lastTurn,
)

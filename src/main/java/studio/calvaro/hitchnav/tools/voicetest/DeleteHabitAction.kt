/*
 * As a () -> Unit callback, removes one voice habit prior and then increments reloadKey so
 * observers reload.
 */
package studio.calvaro.hitchnav.tools.voicetest

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import studio.calvaro.hitchnav.core.voice.memory.HitchVoiceMemoryDb
import studio.calvaro.hitchnav.core.voice.memory.VoiceHabitPrior

private class DeleteHabitAction(
    private val scope: CoroutineScope,
    private val memory: HitchVoiceMemoryDb,
    private val habit: VoiceHabitPrior,
    private val reloadKey: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // A habit prior is addressed by its contextKey and preferenceKey pair, so both are
            // passed together.
            memory.deleteHabit(habit.contextKey, habit.preferenceKey)
            reloadKey.value++
        }
    }
}

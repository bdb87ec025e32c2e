/*
 * As a () -> Unit callback, removes one personal slang phrase by id and then bumps reloadKey to
 * trigger a reload.
 */
package studio.calvaro.hitchnav.tools.voicetest

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import studio.calvaro.hitchnav.core.voice.memory.HitchVoiceMemoryDb
import studio.calvaro.hitchnav.core.voice.memory.PersonalSlang

private class DeleteSlangAction(
    private val scope: CoroutineScope,
    private val memory: HitchVoiceMemoryDb,
    private val phrase: PersonalSlang,
    private val reloadKey: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once, and the delete and the bump run later on scope, so a cancelled
        // scope skips both.
        scope.launch {
            memory.deleteSlang(phrase.id)
            reloadKey.value++
        }
    }
}

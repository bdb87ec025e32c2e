/*
 * As a plain () -> Unit callback, deletes one personal ASR fix by id and then bumps reloadKey to
 * trigger a reload.
 */
package studio.calvaro.hitchnav.tools.voicetest

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import studio.calvaro.hitchnav.core.voice.memory.HitchVoiceMemoryDb
import studio.calvaro.hitchnav.core.voice.memory.PersonalAsrFix

private class DeletePersonalAsrFixAction(
    private val scope: CoroutineScope,
    private val memory: HitchVoiceMemoryDb,
    private val fix: PersonalAsrFix,
    private val reloadKey: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            memory.deleteAsrFix(fix.id)
            // Bumped only after deleteAsrFix returns, so anything keyed on reloadKey reads memory
            // after the delete.
            reloadKey.value++
        }
    }
}

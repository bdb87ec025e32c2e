/*
 * As a () -> Unit callback, removes one personal place and then bumps reloadKey so readers reload.
 */
package studio.calvaro.hitchnav.tools.voicetest

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import studio.calvaro.hitchnav.core.voice.memory.HitchVoiceMemoryDb
import studio.calvaro.hitchnav.core.voice.memory.PersonalPlace

private class DeletePersonalPlaceAction(
    private val scope: CoroutineScope,
    private val memory: HitchVoiceMemoryDb,
    private val place: PersonalPlace,
    private val reloadKey: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The place is passed to deletePersonalPlace by its alias rather than by an id.
            memory.deletePersonalPlace(place.alias)
            reloadKey.value++
        }
    }
}

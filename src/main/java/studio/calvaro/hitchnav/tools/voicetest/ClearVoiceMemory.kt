/*
 * Clears all voice memory and voice-brain adaptations, then bumps reloadKey so dependent UI
 * reloads.
 */
package studio.calvaro.hitchnav.tools.voicetest

import android.content.Context
import androidx.compose.runtime.MutableState
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.core.voice.memory.HitchVoiceMemoryDb

suspend fun clearVoiceMemory(
    memory: HitchVoiceMemoryDb,
    context: Context,
    reloadKey: MutableState<Int>,
) {
    memory.clearAll()
    (context.applicationContext as? HitchNavApp)?.userDatabase?.clearVoiceBrainAdaptations()
    reloadKey.value++
}

/*
 * Declares focus requests for prompts and recognition, focus release and mode reads.
 */
package studio.calvaro.hitchnav.core.audio

interface CabAudioFocusBackend {
    fun requestTtsDuckFocus(onFocusChange: (Int) -> Unit): Boolean
    fun requestExclusiveAsrFocus(onFocusChange: (Int) -> Unit): Boolean
    fun abandonFocus()
    fun currentAudioMode(): Int
}

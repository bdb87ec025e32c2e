/*
 * Asks the voice console controller to prepare its brain, without suspending.
 */
package studio.calvaro.hitchnav.ui

import studio.calvaro.hitchnav.core.voice.HitchVoiceConsoleController

internal fun prepareVoiceBrain(controller: HitchVoiceConsoleController) {
    controller.prepareBrain()
}

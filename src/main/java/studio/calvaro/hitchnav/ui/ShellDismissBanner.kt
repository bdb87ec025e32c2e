/*
 * Delegates invoke to the controller's dismissBanner, bound once at construction.
 */
package studio.calvaro.hitchnav.ui

import studio.calvaro.hitchnav.core.voice.HitchVoiceConsoleController

internal class ShellDismissBanner(
    private val controller: HitchVoiceConsoleController,
) : () -> Unit by controller::dismissBanner

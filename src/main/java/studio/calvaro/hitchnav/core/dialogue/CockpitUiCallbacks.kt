package studio.calvaro.hitchnav.core.dialogue

import studio.calvaro.hitchnav.tools.antenna.AntennaTab

/** Envelope van UI-callbacks voor tool-openingen vanuit de cockpit. */
data class CockpitUiCallbacks(
    val onOpenNavigator: () -> Unit = {},
    val onOpenMap: () -> Unit = {},
    val onOpenFuel: () -> Unit = {},
    val onOpenTracer: () -> Unit = {},
    val onOpenCoverage: () -> Unit = {},
    val onOpenAntenna: (AntennaTab) -> Unit = {},
    val onOpenGuardianSheet: () -> Unit = {},
    val onOpenMedicalScreen: () -> Unit = {},
    val onOpenGarage: () -> Unit = {},
    val onOpenRoadside: () -> Unit = {},
    val onOpenUhfSheet: () -> Unit = {},
    val onSetThemeDusk: ((Boolean) -> Unit)? = null,
)

package studio.calvaro.hitchnav.core.voice.reasoning

import studio.calvaro.hitchnav.tools.nav.CalculatedRoute

/** Road name of the route's last step, or "destination" when it is missing or blank. */
internal val CalculatedRoute.destinationName: String
    get() = (steps.lastOrNull()?.roadName ?: "").ifBlank { "destination" }

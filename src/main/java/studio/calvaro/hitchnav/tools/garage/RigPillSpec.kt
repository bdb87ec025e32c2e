package studio.calvaro.hitchnav.tools.garage

/** One pill: its label, accent and tap action. */
data class RigPillSpec(
    val label: String,
    val accent: RigPillAccent,
    /** What tapping the pill does (see [RigPillAction]). */
    val action: RigPillAction,
)

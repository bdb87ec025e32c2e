package studio.calvaro.hitchnav.tools.tracer

import androidx.compose.ui.geometry.Offset

/** A point projected to screen space, with its perspective factor. */
private data class Projected3DPoint(
    val offset: Offset,
    val perspective: Float
)

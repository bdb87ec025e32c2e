package studio.calvaro.hitchnav.tools.tracer

/** A trail point expressed as x/y offsets in metres. */
internal data class LocalTrailPoint(val dxM: Float, val dyM: Float)

package studio.calvaro.hitchnav.tools.tracer

/**
 * A sub-trail converted into local planar coordinates, together with the
 * scale and centre used to draw it and the walker's spot relative to it.
 */
internal data class TrailProjection(
    val effectiveSpan: Float,
    val pixelScale: Float,
    val horizonScale: Float,
    val centerX: Float,
    val centerY: Float,
    val trailLocal: List<LocalTrailPoint>,
    val spotDxM: Float,
    val spotDyM: Float,
    /** Index in [trailLocal] where the walker branched off. */
    val splitIndex: Int,
    /** Planar offset of the point where the walker would rejoin the
     *  trail; null when there is none. */
    val rejoinDxM: Float?,
    val rejoinDyM: Float?,
    val offTrailDistMeters: Double,
)

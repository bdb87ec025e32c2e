package studio.calvaro.hitchnav.core.data

/** Geographic bounding box for a rendered radar frame. */
data class RadarFrameBounds(
    val nw: GeoPoint,
    val ne: GeoPoint,
    val se: GeoPoint,
    val sw: GeoPoint
)

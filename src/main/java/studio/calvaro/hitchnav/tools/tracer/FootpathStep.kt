/*
 * An instruction tied to a coordinate, with its distance in metres.
 */
package studio.calvaro.hitchnav.tools.tracer

data class FootpathStep(
    val instruction: String,
    val lat: Double,
    val lon: Double,
    val distanceMeters: Double
)

/*
 * Bundles the vehicle's size, towing state, fuel details and route-avoidance preferences into one
 * immutable value.
 */
package studio.calvaro.hitchnav.core.voice.reasoning

data class RigContext(
    val heightMeters: Double,
    val lengthMeters: Double,
    val widthMeters: Double,
    val isTowing: Boolean,
    val fuelGrade: String,
    val fuelTankLitres: Double,
    val avoidUnsealed: Boolean,
    val avoidTolls: Boolean,
    val avoidFerries: Boolean,
)

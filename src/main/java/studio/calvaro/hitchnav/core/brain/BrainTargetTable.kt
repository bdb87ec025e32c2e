/*
 * Fixed integer codes that tell the terms target from the places target.
 */
package studio.calvaro.hitchnav.core.brain

object BrainTargetTable {
    const val TERMS = 1
    const val PLACES = 2
}

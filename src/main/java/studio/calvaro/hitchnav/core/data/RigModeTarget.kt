/*
 * Enumerates rig driving modes: hitched, or one unit driven solo.
 */
package studio.calvaro.hitchnav.core.data

enum class RigModeTarget {
    HITCHED_TOWING,
    UNHITCHED_SOLO,
    TOAD_SOLO,
    MOTORHOME_SOLO,
}

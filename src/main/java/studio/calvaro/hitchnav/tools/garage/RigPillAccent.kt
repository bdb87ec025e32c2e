/*
 * Lists the accent styles a rig pill takes, as chosen by RigPillLabelResolver.
 */
package studio.calvaro.hitchnav.tools.garage

enum class RigPillAccent {
    ADD_RIG,
    HITCHED_EMERALD,
    UNHITCHED_SAGE,
    SELF_CONTAINED,
}

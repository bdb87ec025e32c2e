/*
 * Lists the three kinds of rig the code distinguishes.
 */
package studio.calvaro.hitchnav.core.data

enum class RigType {
    POPTOP,
    FULL_CARAVAN,
    CAMPER
}

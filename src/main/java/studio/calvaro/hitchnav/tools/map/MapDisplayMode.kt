/*
 * Names the three map modes; the enum carries no data.
 */
package studio.calvaro.hitchnav.tools.map

/** Map display modes: explore, navigate and free drive. */
enum class MapDisplayMode {
    EXPLORE_MAP,
    NAVIGATE,
    FREE_DRIVE,
}

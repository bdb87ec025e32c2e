/*
 * Defines the four verdict values a coverage truth grid cell can take.
 */
package studio.calvaro.hitchnav.tools.coverage

/**
 * Zusammengefasstes Urteil für eine Rasterzelle.
 */
enum class TruthCellVerdict {
    CONFIRMED_DEAD,
    CONFIRMED_OK,
    NAMC_NON_ALIGNED,
    UNKNOWN,
}

/*
 * Lists five discount chip selections, visible only within this file.
 */
package studio.calvaro.hitchnav.tools.fuel

private enum class DiscountChipChoice { SAVED, ZERO, FOUR, SIX, CUSTOM }

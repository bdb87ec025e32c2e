/*
 * Lists the five discount chips of the smart bowser prompt.
 */
package studio.calvaro.hitchnav.tools.fuel

internal enum class DiscountChipChoice { SAVED, ZERO, FOUR, SIX, CUSTOM }

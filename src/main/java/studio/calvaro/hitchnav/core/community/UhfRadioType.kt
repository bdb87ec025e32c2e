/*
 * Two UHF radio kinds, each with a display label; is40Ch is true only for CH_40.
 */
package studio.calvaro.hitchnav.core.community

enum class UhfRadioType(val label: String, val is40Ch: Boolean) {
    CH_80("80-Ch", false),
    CH_40("40-Ch", true)
}

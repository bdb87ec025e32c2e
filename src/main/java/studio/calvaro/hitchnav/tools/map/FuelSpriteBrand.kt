/*
 * Maps a brand name or station title to a logo cell in the fuel sprite grid by row and column.
 */
package studio.calvaro.hitchnav.tools.map

import java.util.Locale

/** Four-by-four logo grid in [R.drawable.sprite_fuel_stations]. */
enum class FuelSpriteBrand(val row: Int, val col: Int) {
    AMPOL(0, 0),
    BP(0, 1),
    SHELL(0, 2),
    CALTEX(0, 3),
    SEVEN_ELEVEN(1, 0),
    EG_AMPOL(1, 1),
    UNITED(1, 2),
    MOBIL(1, 3),
    OTR(2, 0),
    METRO(2, 1),
    LIBERTY(2, 2),
    COSTCO(2, 3),
    IOR(3, 0),
    PUMA(3, 1),
    LOWES(3, 2),
    /**
     * Fallback cell, used for blank or unrecognised names.
     */
    GENERIC(3, 3),
    ;

    companion object {
        /**
         * Input is trimmed and lowercased with Locale.US, so matching does not depend on device
         * locale. Checks are substring tests run top to bottom, so order decides ties: "Caltex
         * Woolworths" yields EG_AMPOL, not CALTEX, and "EG Ampol" is caught before plain AMPOL.
         * Short keys such as "bp" match anywhere in the text.
         */
        fun resolve(brandOrTitle: String): FuelSpriteBrand {
            val key = brandOrTitle.trim().lowercase(Locale.US)
            if (key.isEmpty()) return GENERIC
            return when {
                "eg ampol" in key || "woolworths ampol" in key || "caltex woolworths" in key -> EG_AMPOL
                "7-eleven" in key || "7 eleven" in key || "7-11" in key || "seven eleven" in key -> SEVEN_ELEVEN
                "otr" in key || "on the run" in key -> OTR
                "ior" in key -> IOR
                "lowes" in key -> LOWES
                "metro" in key -> METRO
                "liberty" in key -> LIBERTY
                "united" in key -> UNITED
                "mobil" in key -> MOBIL
                "costco" in key -> COSTCO
                "puma" in key -> PUMA
                "caltex" in key -> CALTEX
                "bp" in key -> BP
                "shell" in key || "reddy express" in key || "coles express" in key -> SHELL
                "ampol" in key || "foodary" in key -> AMPOL
                else -> GENERIC
            }
        }
    }
}

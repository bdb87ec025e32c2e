/*
 * Lists the preset roadside clubs with their state and default phone, plus a CUSTOM entry for any
 * other provider.
 */
package studio.calvaro.hitchnav.tools.roadside

enum class RoadsideClubPreset(
    val key: String,
    val displayName: String,
    val stateLabel: String,
    val defaultPhone: String
) {
    RACQ("RACQ", "RACQ", "QLD", "13 11 11"),
    NRMA("NRMA", "NRMA", "NSW / ACT", "13 11 11"),
    RACV("RACV", "RACV", "VIC", "13 11 11"),
    RAA("RAA", "RAA", "SA", "13 11 11"),
    RAC_WA("RAC_WA", "RAC WA", "WA", "13 11 11"),
    RACT("RACT", "RACT", "TAS", "13 11 11"),
    AANT("AANT", "AANT", "NT", "13 11 11"),
    CUSTOM("CUSTOM", "Custom / Insurer / Caravan Club", "Custom", "");

    companion object {
        /**
         * Matching trims the key and ignores case, so " racq " gives RACQ; null, blank or unknown
         * keys give CUSTOM.
         */
        fun fromKey(key: String?): RoadsideClubPreset =
            entries.firstOrNull { it.key.equals(key?.trim(), ignoreCase = true) } ?: CUSTOM
    }
}

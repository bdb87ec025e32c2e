/*
 * Fixed set of CampMate alert types, each with a stored code and a display label.
 */
package studio.calvaro.hitchnav.core.community

enum class CampMateAlertType(val code: String, val label: String) {
    BATTERY("BATTERY", "Flat Battery / Jump Start"),
    MECHANICAL("MECHANICAL", "Tyre / Mechanical"),
    BOGGED("BOGGED", "Bogged / Recovery"),
    WELFARE_FAMILY("WELFARE_FAMILY", "Need a Local Yarn / Welfare Check"),
    MEDICAL_BACKUP("MEDICAL_BACKUP", "Medical Backup (Call 000 First)"),
    ;

    companion object {
        /**
         * Matches the code without regard to case, so "bogged" gives BOGGED. A null or unknown
         * code falls back to BATTERY.
         */
        fun fromCode(code: String?): CampMateAlertType =
            entries.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: BATTERY
    }
}

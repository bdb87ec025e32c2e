/*
 * Links each notice severity to the string it is carried as and the badge text shown for it.
 */
package studio.calvaro.hitchnav.tools.community

import java.util.Locale

enum class SystemMessageSeverity(val wireValue: String, val badgeLabel: String) {
    INFO("info", "OFFICIAL NOTICE"),
    UPDATE("update", "APP UPDATE"),
    ALERT("alert", "IMPORTANT ALERT");

    companion object {
        // Missing or unrecognised values fall back to INFO.
        fun fromWire(raw: String?): SystemMessageSeverity =
            when (raw?.trim()?.lowercase(Locale.ROOT)) {
                "update" -> UPDATE
                "alert" -> ALERT
                else -> INFO
            }
    }
}

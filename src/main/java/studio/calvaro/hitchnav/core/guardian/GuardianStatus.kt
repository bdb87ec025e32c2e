/*
 * Lists the guardian's lifecycle states.
 */
package studio.calvaro.hitchnav.core.guardian

enum class GuardianStatus { OFF, ACTIVE, SNOOZED_SAFE_ZONE, QUEUED_OFFLINE, OVERDUE_GRACE;
    companion object {
        /**
         * An unknown or null name falls back to OFF.
         */
        fun fromNameOrDefault(name: String?): GuardianStatus =
            entries.firstOrNull { it.name == name } ?: OFF
    }
}

/*
 * How long the Trip Guardian waits before a missed check-in raises the alarm: daily at the evening
 * anchor time, or two or three days out for a bush camp. Hitch signs off with the mode's window.
 */
package studio.calvaro.hitchnav.core.guardian

enum class GuardianMode(val hours: Int, val shortLabel: String) {
    DAILY_ANCHORED(24, "Daily 8pm"),
    BUSH_CAMP_48H(48, "Bush camp 48h"),
    BUSH_CAMP_72H(72, "Bush camp 72h");

    fun isAnchoredDaily(): Boolean = this == DAILY_ANCHORED

    fun hitchSignOff(): String = when (this) {
        DAILY_ANCHORED -> "Trip Guardian is on. Check in with me by 8 tonight and I'll keep your contact posted."
        else -> "Trip Guardian is on for your bush camp. Check in within $hours hours or I'll alert your contact."
    }

    companion object {
        fun fromNameOrDefault(name: String?): GuardianMode =
            entries.firstOrNull { it.name == name } ?: DAILY_ANCHORED
    }
}

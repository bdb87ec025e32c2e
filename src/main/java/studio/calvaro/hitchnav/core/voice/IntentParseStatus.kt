/*
 * Outcomes an intent parse can report, from matched through not-ready and error.
 */
package studio.calvaro.hitchnav.core.voice

enum class IntentParseStatus {
    MATCHED,
    CONVERSATIONAL,
    UNKNOWN,
    NOT_READY,
    ERROR,
}

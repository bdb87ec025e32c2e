/*
 * Kinds of conversational feedback; NONE is FeedbackResult's default.
 */
package studio.calvaro.hitchnav.core.voice

enum class FeedbackType {
    NONE,
    HITCH_MISTAKE,
    USER_FRUSTRATED,
    USER_APOLOGY,
}

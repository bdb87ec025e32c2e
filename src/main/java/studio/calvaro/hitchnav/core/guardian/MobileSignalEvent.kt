/*
 * Debounced signal changes, each carrying the phrase to speak when it happens.
 */
package studio.calvaro.hitchnav.core.guardian

enum class MobileSignalEvent(val spokenMessage: String) {
    LOST("Mobile signal lost"),
    RESTORED("Mobile signal restored")
}

/*
 * Ranks coverage grades best to worst; OKAY and PATCHY share one label and spoken word.
 */
package studio.calvaro.hitchnav.tools.trip

/** Route coverage grade. */
enum class RouteCoverageGrade(
    val label: String,
    /** Short lowercase token for speech. */
    val spokenWord: String,
) {
    GOOD("Good", "good"),
    OKAY("Uncertain", "uncertain"),
    PATCHY("Uncertain", "uncertain"),
    BAD("Dead / No Coverage", "dead"),
}

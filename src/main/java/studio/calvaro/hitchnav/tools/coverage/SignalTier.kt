/*
 * Model-derived signal level for one carrier at a point, each with a display label; tierForCarrier
 * assigns it, checking outdoor coverage first.
 */
package studio.calvaro.hitchnav.tools.coverage

/**
 * Plain-language naming:
 *  – OUTDOOR_4G: handset coverage.
 *  – EXTERNAL_ANTENNA_ONLY: counts as mobile signal only with the external antenna toggle.
 *  – NO_SIGNAL: neither.
 */
enum class SignalTier(
    val plainLabel: String,
) {
    NO_SIGNAL("No signal"),
    EXTERNAL_ANTENNA_ONLY("External antenna only"),
    OUTDOOR_4G("4G outdoor signal"),
}

/*
 * Holds one diagnostic log entry: epoch-millisecond time, tag and message.
 */
package studio.calvaro.hitchnav.core.data

data class BetaDiagnosticEvent(
    val timestampMs: Long,
    val tag: String,
    val message: String,
)

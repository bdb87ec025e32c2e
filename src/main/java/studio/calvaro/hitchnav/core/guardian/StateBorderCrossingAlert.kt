package studio.calvaro.hitchnav.core.guardian

/**
 * An alert when the guardian detects the vehicle has crossed a border
 * between two adjacent Australian states (e.g. NSW → Victoria).
 */
data class StateBorderCrossingAlert(
    val fromState: AuStateCode,
    val toState: AuStateCode,
    /** e.g. "Welcome to Victoria" */
    val headline: String,
    /** Banner copy about quarantine / biosecurity. */
    val quarantineTip: String,
    /** Banner copy about towing speed limits in the new state. */
    val towingTip: String,
    /** Full TTS string. */
    val spokenMessage: String
)

/*
 * Three-way safety outcome: allow, block with a spoken reason, or confirm via a prompt.
 */
package studio.calvaro.hitchnav.core.dialogue

sealed interface SafetyGateVerdict {
    data object Allow : SafetyGateVerdict
    data class Block(val spokenReason: String, val parkedOnly: Boolean = false) : SafetyGateVerdict
    data class RequireConfirmation(val prompt: String) : SafetyGateVerdict
}

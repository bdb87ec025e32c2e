/*
 * A queued action: a type string plus its payload held as JSON text.
 */
package studio.calvaro.hitchnav.core.guardian

data class QueuedGuardianAction(
    val actionType: String,
    val payloadJson: String,
)

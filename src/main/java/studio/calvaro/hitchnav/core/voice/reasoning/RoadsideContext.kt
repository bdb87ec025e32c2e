/*
 * Holds a roadside-assistance provider's phone number, membership label and value, and fleet-lock
 * flag.
 */
package studio.calvaro.hitchnav.core.voice.reasoning

data class RoadsideContext(
    val providerName: String,
    val phoneNumber: String,
    val membershipLabel: String,
    val membershipValue: String,
    val isFleetLocked: Boolean,
)

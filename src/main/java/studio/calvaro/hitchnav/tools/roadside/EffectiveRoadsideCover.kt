/*
 * Immutable set of roadside cover details to display: fleet-lock flag, provider contact, ID label
 * and value, registrations, notes, and a RoadsideCoverProfile.
 */
package studio.calvaro.hitchnav.tools.roadside

data class EffectiveRoadsideCover(
    val isFleetLocked: Boolean,
    val providerTitle: String,
    val phoneNumber: String,
    val membershipOrFleetIdLabel: String,
    val membershipOrFleetIdValue: String,
    val towVehicleRego: String,
    val vanRego: String,
    val notesOrInstructions: String,
    val consumerProfile: RoadsideCoverProfile
)

/*
 * Holds the user's own roadside cover details; the defaults take the RACQ preset's key, name and
 * phone.
 */
package studio.calvaro.hitchnav.tools.roadside

/**
 * An updatedAt of 0 marks a profile that has never been saved.
 */
data class RoadsideCoverProfile(
    val providerKey: String = RoadsideClubPreset.RACQ.key,
    val providerName: String = RoadsideClubPreset.RACQ.displayName,
    val phoneNumber: String = RoadsideClubPreset.RACQ.defaultPhone,
    val membershipNumber: String = "",
    val towVehicleRego: String = "",   // Rego of car that pulls the van / caravan
    val vanRego: String = "",          // Rego of the van / caravan / RV itself
    val notes: String = "",
    val updatedAt: Long = 0L
)

/*
 * Holds verified place facts whose defaults mean unknown or unverified, so a default instance
 * asserts nothing.
 */
package studio.calvaro.hitchnav.core.data

data class VerifiedPlaceAttributes(
    val feeStatus: FeeStatus = FeeStatus.UNKNOWN,
    val petPolicy: TriStatePolicy = TriStatePolicy.UNKNOWN,
    val maxLengthMeters: Double? = null,
    val rigLengthVerified: Boolean = false,
    val caravanAccessVerified: Boolean = false,
    val clearanceVerified: Boolean = false,
)

/*
 * Holds the camp fee filter: matches maps each FeeStatus to exactly one flag. withToggled builds
 * the next state from UI toggles and refuses to switch off every known fee type.
 * activeSummaryLabel renders the enabled flags as a single label.
 */
package studio.calvaro.hitchnav.core.data

data class CampFeePreferences(
    val allowFree: Boolean = true,
    val allowDonation: Boolean = true,
    val allowPaid: Boolean = false,
    val includeUnverifiedFee: Boolean = false,
) {
    fun matches(feeStatus: FeeStatus): Boolean {
        return when (feeStatus) {
            FeeStatus.FREE -> allowFree
            FeeStatus.DONATION -> allowDonation
            FeeStatus.PAID -> allowPaid
            FeeStatus.UNKNOWN -> includeUnverifiedFee
        }
    }

    fun withToggled(
        free: Boolean,
        donation: Boolean,
        paid: Boolean,
        includeUnverified: Boolean,
    ): CampFeePreferences {
        val hasAnyKnownFeeType = free || donation || paid
        // Only the unverified flag changes here; e.g. free, donation and paid all false keeps the
        // current allowFree, allowDonation and allowPaid.
        return if (!hasAnyKnownFeeType) {
            // Never allow an empty filter state; keep the current fee types.
            copy(includeUnverifiedFee = includeUnverified)
        } else {
            CampFeePreferences(
                allowFree = free,
                allowDonation = donation,
                allowPaid = paid,
                includeUnverifiedFee = includeUnverified,
            )
        }
    }

    fun activeSummaryLabel(): String {
        val parts = buildList {
            if (allowFree) add("Free")
            if (allowDonation) add("Donation")
            if (allowPaid) add("Paid")
            if (includeUnverifiedFee) add("Unverified")
        }
        // Parts is empty only when all four flags are false, and the label then reads Free.
        return if (parts.isEmpty()) "Free" else parts.joinToString(" · ")
    }
}

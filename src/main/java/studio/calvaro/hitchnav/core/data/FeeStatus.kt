/*
 * Reduces a fee status, or a legacy fee type when that status is blank, to one of four categories.
 */
package studio.calvaro.hitchnav.core.data

enum class FeeStatus {
    FREE,
    PAID,
    DONATION,
    UNKNOWN;

    companion object {
        /**
         * Example: a blank status with legacy "gold_coin" gives DONATION, while status "paid"
         * ignores the legacy value.
         */
        fun fromRaw(rawFeeStatus: String?, legacyFeeType: String? = null): FeeStatus {
            // Null becomes empty here, so a missing status behaves like a blank one.
            val normalized = (rawFeeStatus ?: "").trim().uppercase()
            val fallback = legacyFeeType?.trim()?.uppercase()
            // The legacy fee type is only consulted when the current status is blank.
            return when (if (normalized.isBlank()) fallback.orEmpty() else normalized) {
                "FREE", "NO_FEE" -> FREE
                "PAID", "COMMERCIAL", "FEES_APPLY" -> PAID
                "DONATION", "LOW_COST", "GOLD_COIN" -> DONATION
                else -> UNKNOWN
            }
        }
    }
}

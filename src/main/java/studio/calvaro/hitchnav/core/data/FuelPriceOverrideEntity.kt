/*
 * Holds one user-reported price, or out-of-stock marker, for a single station and fuel grade, and
 * it expires after a fixed lifetime. The expiry defaults to the report time plus TTL_MS, and
 * isActive checks it against the clock passed in. overrideId gives the same id for the same
 * station and fuel, so a new report for that pair reuses the earlier one's id.
 */
package studio.calvaro.hitchnav.core.data

/**
 * A user-submitted real-time price observation, or an out-of-stock marker.
 *
 * Composite ID = "fpo_{stationId}_{fuelTypeName}" gives at most one override per
 * (station, fuel) pair.
 *
 * TTL = 24 hours, see [expiresAt].
 *
 * fuelType is stored as a [FuelType] enum name String.
 */
data class FuelPriceOverrideEntity(
    val id: String,

    val stationId: String,

    /** [FuelType.name] — use [FuelType.valueOf] to hydrate. */
    val fuelType: String,

    /** Reported price in cents. */
    val priceCents: Double,

    /** Millis wall-clock when reported. */
    val reportedAt: Long = System.currentTimeMillis(),

    /** Expiry time (millis). 24 hours from [reportedAt] by default. */
    val expiresAt: Long = reportedAt + TTL_MS,

    /** Sync state; "pending" by default on insert. */
    val syncStatus: String = "pending",
) {
    /**
     * The comparison is strict, so an override is already inactive at exactly expiresAt.
     */
    fun isActive(nowMs: Long = System.currentTimeMillis()): Boolean = expiresAt > nowMs

    companion object {
        const val TTL_MS = 86_400_000L  // 24 hours in milliseconds

        /** Deterministic composite ID — one override per (station, fuel) pair. */
        fun overrideId(stationId: String, fuelType: FuelType) =
            "fpo_${stationId}_${fuelType.name}"
    }
}

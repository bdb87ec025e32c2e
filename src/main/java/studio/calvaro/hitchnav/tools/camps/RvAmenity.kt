/*
 * Maps each RV amenity to three strings: the key it is stored under, the label shown to users and
 * the key sent in override requests. fromKey goes the other way, turning a stored key, constant
 * name, display label or known alias back into a constant, and returns null when nothing matches.
 * EDITABLE_CAMP_AMENITIES is a hand-ordered subset that is not derived from the enum, so a new
 * constant only appears there if it is added to that list.
 */
package studio.calvaro.hitchnav.tools.camps

/**
 * Normalized RV amenity enum.
 *
 * Each amenity carries its stored key, a display label and the key used in override requests.
 */
enum class RvAmenity(
    val rawKey: String,
    val displayLabel: String,
    /**
     * Key used for this amenity in override requests.
     */
    val overrideWireKey: String
) {
    FREE(
        rawKey = "free",
        displayLabel = "Free Stay",
        overrideWireKey = "freeCamp"
    ),
    DONATION(
        rawKey = "donation",
        displayLabel = "Donation Stay",
        overrideWireKey = "donationStay"
    ),
    PAID(
        rawKey = "paid",
        displayLabel = "Paid Stay",
        overrideWireKey = "paidStay"
    ),
    TOILETS(
        rawKey = "toilets",
        displayLabel = "Toilets",
        overrideWireKey = "hasToilets"
    ),
    SHOWER(
        rawKey = "shower",
        displayLabel = "Showers",
        overrideWireKey = "hasShowers"
    ),
    WATER(
        rawKey = "water",
        displayLabel = "Drinking Water",
        overrideWireKey = "hasWater"
    ),
    WASTE_DUMP(
        rawKey = "waste_dump",
        displayLabel = "Dump Point",
        overrideWireKey = "hasDumpPoint"
    ),
    PET_FRIENDLY(
        rawKey = "pet_friendly",
        displayLabel = "Pet Friendly",
        overrideWireKey = "petFriendly"
    ),
    POWER(
        rawKey = "power",
        displayLabel = "240V Power",
        overrideWireKey = "hasPower"
    ),
    SHADE(
        rawKey = "shade",
        displayLabel = "Shaded Bays",
        overrideWireKey = "hasShade"
    ),
    BINS(
        rawKey = "bins",
        displayLabel = "Rubbish Bins",
        overrideWireKey = "hasBins"
    ),
    BBQ(
        rawKey = "bbq",
        displayLabel = "BBQ",
        overrideWireKey = "hasBbq"
    ),
    PICNIC_TABLES(
        rawKey = "picnic_tables",
        displayLabel = "Picnic Tables",
        overrideWireKey = "hasPicnicTables"
    ),
    PLAYGROUND(
        rawKey = "playground",
        displayLabel = "Playground",
        overrideWireKey = "hasPlayground"
    ),
    CAMPFIRES(
        rawKey = "campfires",
        displayLabel = "Campfires Allowed",
        overrideWireKey = "hasCampfires"
    ),
    GENERATOR_OK(
        rawKey = "generator_ok",
        displayLabel = "Generators OK",
        overrideWireKey = "generatorOk"
    ),
    LAUNDRY(
        rawKey = "laundry",
        displayLabel = "Laundry",
        overrideWireKey = "hasLaundry"
    ),
    BOAT_RAMP(
        rawKey = "boat_ramp",
        displayLabel = "Boat Ramp",
        overrideWireKey = "hasBoatRamp"
    ),
    SEALED(
        rawKey = "sealed",
        displayLabel = "Sealed Access",
        overrideWireKey = "isSealed"
    ),
    UNSEALED(
        rawKey = "unsealed",
        displayLabel = "Unsealed / Gravel",
        overrideWireKey = "isUnsealed"
    ),
    /**
     * Here the override key is the same snake_case string as rawKey, and SIGNAL and TV_RECEPTION
     * below use has_-prefixed snake_case keys; fromKey resolves all three because it strips has_
     * before comparing with rawKey.
     */
    FOUR_WD_ONLY(
        rawKey = "4wd_only",
        displayLabel = "4WD Only",
        overrideWireKey = "4wd_only"
    ),
    SIGNAL(
        rawKey = "signal",
        displayLabel = "Mobile Signal",
        overrideWireKey = "has_signal"
    ),
    TV_RECEPTION(
        rawKey = "tv_reception",
        displayLabel = "TV Reception",
        overrideWireKey = "has_tv_reception"
    ),
    HEIGHT_LIMIT(
        rawKey = "height_limit",
        displayLabel = "Height Limit",
        overrideWireKey = "hasHeightLimit"
    ),
    /**
     * fromKey also resolves aliases such as "day_rest_area" and "day use only" to this constant.
     */
    NO_OVERNIGHT(
        rawKey = "no_overnight",
        displayLabel = "Day-Use Only (No Overnight)",
        overrideWireKey = "noOvernight"
    );

    companion object {
        /**
         * Converts a raw string key into a RvAmenity enum constant.
         * It supports keys prefixed with "has_", standard identifiers, display labels,
         * and alternate aliases/spellings.
         */
        fun fromKey(raw: String?): RvAmenity? {
            // A null input gives null rather than throwing, so an optional field can be passed
            // straight through.
            if (raw == null) return null
            // Example: "  Has_Shower " trims and lowercases to "has_shower", then loses the prefix
            // to become "shower", which matches SHOWER's rawKey.
            var normalized = raw.trim().lowercase()

            // Strip "has_" prefix if present
            if (normalized.startsWith("has_")) {
                // removePrefix strips a single occurrence, so "has_has_bbq" becomes "has_bbq" and
                // matches nothing.
                normalized = normalized.removePrefix("has_")
            }

            // This check runs after stripping, so a blank string and a bare "has_" both return
            // null. A non-empty key is then compared with each constant's rawKey, name and
            // displayLabel in declaration order, and the first match wins. So "waste_dump",
            // "WASTE_DUMP" and "Dump Point" all give WASTE_DUMP. Only if that fails is the alias
            // table consulted; for example, "gold_coin" gives DONATION.
            if (normalized.isEmpty()) return null

            // 1. Match directly against rawKey, name, or displayLabel
            entries.find { it.rawKey.equals(normalized, ignoreCase = true) ||
                    it.name.equals(normalized, ignoreCase = true) ||
                    it.displayLabel.equals(normalized, ignoreCase = true) }
                ?.let { return it }

            // 2. Match through common alternate keys/aliases
            return when (normalized) {
                "free camp", "free_camp", "free_stay" -> FREE
                "donation_stay", "low_cost", "gold_coin" -> DONATION
                "paid_stay", "commercial" -> PAID

                "showers" -> SHOWER
                "drinking water", "potable_water", "drinking_water" -> WATER
                "dump point", "dump_point", "dump" -> WASTE_DUMP
                "powered", "240v power", "240v_power" -> POWER
                "shaded", "shaded_bays" -> SHADE
                "rubbish bins", "rubbish_bins" -> BINS

                "pets", "pet friendly", "dogs_ok", "pets allowed" -> PET_FRIENDLY

                "picnic", "tables", "picnic tables" -> PICNIC_TABLES
                "fires", "fire", "campfires allowed" -> CAMPFIRES
                "generators_ok", "generators", "generator" -> GENERATOR_OK
                "boat ramp" -> BOAT_RAMP

                "sealed access" -> SEALED
                "gravel", "unsealed / gravel" -> UNSEALED
                "4wd", "4wd only" -> FOUR_WD_ONLY
                "day_rest_area", "no_overnight", "no overnight", "day use only", "day_use_only" -> NO_OVERNIGHT
                "mobile_signal", "mobile signal", "coverage" -> SIGNAL
                "tv reception", "tv" -> TV_RECEPTION
                else -> null
            }
        }

        /**
         * Amenities offered for editing, in this fixed order rather than declaration order.
         * DONATION, PAID and HEIGHT_LIMIT are left out, so code iterating this list never sees
         * them.
         */
        val EDITABLE_CAMP_AMENITIES: List<RvAmenity> = listOf(
            FREE,
            NO_OVERNIGHT,
            TOILETS,
            SHOWER,
            WATER,
            WASTE_DUMP,
            PET_FRIENDLY,
            POWER,
            SHADE,
            BINS,
            BBQ,
            PICNIC_TABLES,
            CAMPFIRES,
            GENERATOR_OK,
            PLAYGROUND,
            BOAT_RAMP,
            LAUNDRY,
            SIGNAL,
            TV_RECEPTION,
            SEALED,
            UNSEALED,
            FOUR_WD_ONLY
        )
    }
}

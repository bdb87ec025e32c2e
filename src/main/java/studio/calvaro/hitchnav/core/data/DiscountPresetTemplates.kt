/*
 * Defines a fixed catalogue of discount presets and maps free-text provider names to one of them.
 * Each preset sets a mechanism string, eligible brands, whether it stacks with Fuel Lock and a
 * default validity. findByProviderQuery lowercases and trims the query, then tests substrings in a
 * fixed order where the first match wins, so branch order decides overlaps. Any non-blank text
 * that matches nothing yields CUSTOM_RULE.
 */
package studio.calvaro.hitchnav.core.data

object DiscountPresetTemplates {

    val EVERYDAY_REWARDS = DiscountPresetTemplate(
        templateId = "preset_everyday_rewards",
        name = "Everyday Rewards (Woolworths)",
        description = "Supermarket fuel docket or Rewards barcode usable at EG Ampol and Ampol.",
        defaultDiscountMechanism = "CENTS_PER_LITRE",
        defaultBrands = setOf(FuelBrand.EG_AMPOL, FuelBrand.AMPOL),
        defaultCanStack = true,
        defaultValidityDays = 28,
        promptHint = "Enter your current voucher/docket rate (e.g. 4c/L)"
    )

    val COLES_FLYBUYS = DiscountPresetTemplate(
        templateId = "preset_coles_flybuys",
        name = "Flybuys / Coles Express",
        description = "Supermarket docket or Flybuys barcode usable at Shell / Reddy Express / OTR.",
        defaultDiscountMechanism = "CENTS_PER_LITRE",
        defaultBrands = setOf(FuelBrand.SHELL),
        defaultCanStack = true,
        defaultValidityDays = 28,
        promptHint = "Enter your current supermarket docket rate (e.g. 4c/L)"
    )

    val AUTO_CLUB = DiscountPresetTemplate(
        templateId = "preset_auto_club",
        name = "Auto Club (NRMA / RACV / RACQ / RAA / RAC)",
        description = "State automobile club member benefit across participating networks.",
        defaultDiscountMechanism = "CENTS_PER_LITRE",
        defaultBrands = setOf(FuelBrand.EG_AMPOL, FuelBrand.AMPOL, FuelBrand.PUMA),
        defaultCanStack = false,
        defaultValidityDays = null,
        promptHint = "Enter your club member discount (e.g. 4c or 5c/L)"
    )

    /**
     * Partner cents-off and the Fuel Lock preset below both set defaultCanStack to false, matching
     * the prompt hint that they never combine.
     */
    val SEVEN_ELEVEN_PARTNER_CENTS = DiscountPresetTemplate(
        templateId = "preset_7eleven_partner_cents",
        name = "7-Eleven Partner c/L Off",
        description = "Bank, telco or toll partner cents-off at 7-Eleven (NAB Goodies, Telstra Plus, Linkt and similar).",
        defaultDiscountMechanism = "CENTS_PER_LITRE",
        defaultBrands = setOf(FuelBrand.SEVEN_ELEVEN),
        defaultCanStack = false,
        defaultValidityDays = 28,
        promptHint = "Enter your partner rate (e.g. 6c/L). This never stacks with Fuel Lock."
    )

    /**
     * This preset alone uses PRICE_CAP, so its configured value is read as a ceiling rather than
     * cents off.
     */
    val SEVEN_ELEVEN_FUEL_LOCK = DiscountPresetTemplate(
        templateId = "preset_7eleven_fuel_lock",
        name = "7-Eleven Fuel Lock",
        description = "Locked fuel price ceiling reserved via the 7-Eleven app (valid up to 7 days).",
        defaultDiscountMechanism = "PRICE_CAP",
        defaultBrands = setOf(FuelBrand.SEVEN_ELEVEN),
        defaultCanStack = false,
        defaultValidityDays = 7,
        promptHint = "Enter your locked fuel cap (e.g. 175.9c/L)"
    )

    val FREEDOM_FUELS = DiscountPresetTemplate(
        templateId = "preset_freedom_fuels",
        name = "Freedom Fuels Account / Card",
        description = "Freedom Fuels community / corporate account discount.",
        defaultDiscountMechanism = "CENTS_PER_LITRE",
        defaultBrands = setOf(FuelBrand.FREEDOM_FUELS),
        defaultCanStack = false,
        defaultValidityDays = null,
        promptHint = "Enter your Freedom Fuels card rate (e.g. 4c/L)"
    )

    val COSTCO_MEMBERSHIP = DiscountPresetTemplate(
        templateId = "preset_costco_membership",
        name = "Costco Wholesale Member",
        description = "Member price cap or cents-off available at Costco Fuel stations.",
        defaultDiscountMechanism = "CENTS_PER_LITRE",
        defaultBrands = setOf(FuelBrand.COSTCO),
        defaultCanStack = false,
        defaultValidityDays = null,
        promptHint = "Enter your member discount rate (e.g. 10c/L)"
    )

    /**
     * An empty brand set and a CUSTOM_RULE fallback make this the catch-all preset for
     * unrecognised providers.
     */
    val CUSTOM_RULE = DiscountPresetTemplate(
        templateId = "preset_custom",
        name = "Custom Roadhouse / Account",
        description = "Create a custom rule for regional roadhouses, fleet accounts, or percentage deals.",
        defaultDiscountMechanism = "CENTS_PER_LITRE",
        defaultBrands = emptySet(),
        defaultCanStack = false,
        defaultValidityDays = null,
        promptHint = "Enter discount amount, ceiling, or percentage"
    )

    /**
     * This gives a fixed display order for the presets; lookup does not use this list.
     */
    val ALL_PRESETS: List<DiscountPresetTemplate> = listOf(
        EVERYDAY_REWARDS,
        COLES_FLYBUYS,
        AUTO_CLUB,
        SEVEN_ELEVEN_PARTNER_CENTS,
        SEVEN_ELEVEN_FUEL_LOCK,
        FREEDOM_FUELS,
        COSTCO_MEMBERSHIP,
        CUSTOM_RULE
    )

    fun findByProviderQuery(provider: String?): DiscountPresetTemplate? {
        // A null, empty or whitespace-only provider returns null instead of a preset.
        val query = provider?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        return when {
            // This branch is checked before the 7-Eleven branch, so "7-eleven fuel lock" resolves
            // here directly.
            query.contains("fuel lock") || query.contains("price lock") -> SEVEN_ELEVEN_FUEL_LOCK
            // Suppose the query is "7-Eleven NAB". It contains "7-eleven" and then "nab", so it
            // gives the partner preset. "7-Eleven" alone gives Fuel Lock.
            query.contains("7-eleven") || query.contains("7 eleven") || query.contains("7eleven") || query.contains("7-11") -> {
                // A 7-Eleven query mentioning a partner program means cents-off, otherwise Fuel Lock
                if (listOf("goodies", "telstra", "linkt", "nab", "cents").any { query.contains(it) }) {
                    SEVEN_ELEVEN_PARTNER_CENTS
                } else {
                    SEVEN_ELEVEN_FUEL_LOCK
                }
            }
            // Partner programs named without 7-Eleven still map to the partner preset. However,
            // "nab" is not tested here, so "nab" alone falls through to CUSTOM_RULE.
            query.contains("goodies") || query.contains("telstra plus") || query.contains("linkt") -> {
                SEVEN_ELEVEN_PARTNER_CENTS
            }
            // "eg" must stand as a whole word, so a query such as "EG Ampol" lands here before the
            // Coles and Shell checks; the other tests are plain substrings.
            query.contains("woolworths") || query.contains("everyday") || query.contains(Regex("\\beg\\b")) -> EVERYDAY_REWARDS
            query.contains("coles") || query.contains("flybuys") || query.contains("shell") -> COLES_FLYBUYS
            // "rac" must stand as a whole word, so queries like "RACV member" match on the "racv"
            // test only.
            query.contains("racq") || query.contains("racv") || query.contains("nrma") ||
                    query.contains("raa") || query.contains(Regex("\\brac\\b")) || query.contains("auto club") -> AUTO_CLUB
            query.contains("freedom") -> FREEDOM_FUELS
            // A non-blank query that reaches this point without matching any brand returns
            // CUSTOM_RULE, never null.
            query.contains("costco") -> COSTCO_MEMBERSHIP
            else -> CUSTOM_RULE
        }
    }
}

/*
 * Turns raw category strings and place listings into category decisions for a touring map of
 * supply stops. Free-form category ids first collapse to canonical ids through normalizeCategory,
 * and every other entry point calls it before choosing a branch. Each listing is judged on one
 * lowercase space-joined text blob built from its title, subtitle, kind and tags. The blob is
 * tested against word-bounded regexes for noisy categories and plain substrings for the rest. The
 * object holds only immutable compiled patterns, so calls need no order and share no mutable
 * state.
 */
package studio.calvaro.hitchnav.core.data

import java.util.Locale
import studio.calvaro.hitchnav.tools.map.PortalExploreLayer

/**
 * Supply category filters.
 *
 * - [normalizeCategory] — canonical category ids.
 * - [portalLayerFor] — portal explore layers.
 * - [matches] — listing predicate (strict for hardware / supermarket / grocery).
 */
object SupplyCategoryFilter {

    /**
     * Every pattern brackets its alternatives with a negative lookbehind and lookahead on
     * [a-z0-9], so a term matches only as a whole token: "tackle" matches in "Bait & Tackle" but
     * not in "tackled". Underscore and space count as boundaries, so the kind "hardware_auto" also
     * matches "hardware". IGNORE_CASE makes the ASCII class cover capitals too.
     */
    private val HARDWARE_REGEX = Regex(
        "(?<![a-z0-9])(?:hardware|mitre\\s*(?:10|ten)|bunnings|supercheap(?:\\s+auto)?|repco|" +
            "autobarn|bcf|anaconda|camping\\s+store|caravan\\s+supplies|auto\\s+parts|spare\\s+parts|" +
            "firewood|jayco|arb|tackle)(?![a-z0-9])",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Feeds the pharmacy flag in matches; a listing with this flag is kept out of the hardware,
     * grocery, convenience and cafe categories.
     */
    private val PHARMACY_REGEX = Regex(
        "(?<![a-z0-9])(?:pharmacy|chemist|chemist\\s+warehouse|priceline|terrywhite|amcal)(?![a-z0-9])",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Feeds the laundry flag; it has no dry-cleaning terms, and the LAUNDRY branch in matches
     * rejects the kind "dry_cleaner" separately.
     */
    private val LAUNDRY_REGEX = Regex(
        "(?<![a-z0-9])(?:laundry|laundromat|laundrette)(?![a-z0-9])",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Feeds the post flag; "post" alone is not a term, so a plain "Post" in a title does not set
     * it.
     */
    private val POST_REGEX = Regex(
        "(?<![a-z0-9])(?:post\\s+office|auspost|australia\\s+post)(?![a-z0-9])",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Sets cafeLike for the CAFE_DINING branch only; it mixes takeaway, pubs, bottle shops and
     * fast food into one token list.
     */
    private val CAFE_REGEX = Regex(
        "(?<![a-z0-9])(?:cafe|coffee|takeaway|pub|tavern|bistro|restaurant|bakery|deli|bottle[\\-\\s]?o|bottle\\s+shop|bottleshop|liquor|kfc|mcdonald'?s?|maccas|hungry\\s+jack'?s?|red\\s+rooster|subway)(?![a-z0-9])",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Applied by isRealSupermarket before any brand or kind test, so one hit rejects the listing
     * even when its kind is "supermarket". It lists fuel stops, small-format stores, liquor,
     * tanks, toolboxes, takeaway, cafes, bakeries and butchers, which keeps the SUPERMARKET
     * category to full-size stores.
     */
    private val SUPERMARKET_EXCLUDE_REGEX = Regex(
        "(?<![a-z0-9])(?:roadhouse|convenience|coles\\s+express|reddy\\s+express|eg\\s+australia|eg\\s+ampol|ampol|caltex|shell|bp\\b|united\\b|liberty\\b|" +
            "7[\\-\\s]?eleven|nightowl|mini\\s*mart|milk\\s*bar|newsagent|variety_store|wholesale_store|bottle[\\-\\s]?o|liquor|bws|" +
            "dan\\s+murphy|tanks?\\b|toolbox(?:es)?|take[\\-\\s]?away|cafe|bakery|butcher)(?![a-z0-9])",
        RegexOption.IGNORE_CASE,
    )

    // Grocery category must not match non-food shops (liquor / tanks / toolboxes).
    private val GROCERY_NON_FOOD_EXCLUDE_REGEX = Regex(
        "(?<![a-z0-9])(?:variety_store|wholesale_store|bottle[\\-\\s]?o|liquor|bws|dan\\s+murphy|tanks?\\b|toolbox(?:es)?)(?![a-z0-9])",
        RegexOption.IGNORE_CASE,
    )

    /**
     * The "coles" alternative carries its own negative lookahead, so a name followed by whitespace
     * and "express" is not a brand hit. A bare "supermarket" token also counts, which lets a
     * generically named store pass.
     */
    private val SUPERMARKET_BRAND_REGEX = Regex(
        "(?<![a-z0-9])(?:woolworths|woolies|coles(?!\\s+express)|iga\\b|aldi\\b|foodworks|drakes|spar\\b|" +
            "foodland|friendly\\s+grocer|ritchies|supabarn|harris\\s+farm|supermarket)(?![a-z0-9])",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Used by isGroceryOrFood only when the kind alone decides nothing; "food" is an alternative,
     * so any blob with "food" as a token counts as grocery.
     */
    private val GROCERY_REGEX = Regex(
        "(?<![a-z0-9])(?:supermarket|grocer(?:y|ies)|bakery|bakers|butcher|deli|iga|woolworths|woolies|coles|aldi|foodworks|drakes|spar|harris\\s+farm|general\\s+store|corner\\s+store|food)(?![a-z0-9])",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Lets the BAKERY branch of matches accept listings whose kind is not one of the bakery ids
     * but whose text names a bakery, pie shop or patisserie.
     */
    private val BAKERY_REGEX = Regex(
        "(?<![a-z0-9])(?:bakery|bakeries|bakers|bakehouse|hot\\s+bread|pie\\s+shop|pastry|patisserie|bread\\s+shop)(?![a-z0-9])",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Includes "hotel" and "inn", so accommodation-named venues with those tokens pass the
     * PUB_TAVERN branch.
     */
    private val PUB_REGEX = Regex(
        "(?<![a-z0-9])(?:pub|pubs|tavern|hotel|country\\s+pub|inn|bistro)(?![a-z0-9])",
        RegexOption.IGNORE_CASE,
    )

    /**
     * "village" and "gallery" are tokens here, so a listing named as a village or gallery matches
     * MUSEUM_HERITAGE.
     */
    private val MUSEUM_REGEX = Regex(
        "(?<![a-z0-9])(?:museum|historic(?:al)?|heritage|village|gallery)(?![a-z0-9])",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Shared by both winery ids in matches; breweries and distilleries fall under the same branch.
     */
    private val WINERY_REGEX = Regex(
        "(?<![a-z0-9])(?:winery|wineries|vineyard|cellar\\s+door|farm\\s+gate|brewery|distillery)(?![a-z0-9])",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Two-word alternatives such as silo art require whitespace between the words, so "siloart" as
     * one token does not match.
     */
    private val LOOKOUT_REGEX = Regex(
        "(?<![a-z0-9])(?:lookout|lookouts|silo\\s+art|painted\\s+silo|viewpoint|scenic)(?![a-z0-9])",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Maps any alias to one canonical id, or null when there is no category to filter on; matches,
     * portalLayerFor and touringCategoriesFor all depend on this null meaning "no filter".
     */
    fun normalizeCategory(raw: String?): String? {
        // Locale.ROOT keeps uppercasing independent of the device locale. Null, whitespace-only,
        // "none" and "other" in any case all return null here.
        val u = raw?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() && it != "NONE" && it != "OTHER" }
            ?: return null
        // Several aliases collapse onto one id, and any unlisted id passes through uppercased: "
        // bakehouse " becomes "BAKERY", "bottle_o" becomes "BOTTLE_SHOP", and "fuel" becomes
        // "FUEL", which later falls to the else branch of matches and accepts every listing.
        return when (u) {
            "SUPERMARKET" -> "SUPERMARKET"
            "CONVENIENCE", "CONVENIENCE_STORE", "GENERAL_STORE" -> "CONVENIENCE"
            "GROCERY", "GROCERY_FOOD", "GROCERIES", "FOOD" -> "GROCERY_FOOD"
            "BAKERIES", "BAKERY", "PIE_SHOP", "COUNTRY_BAKERY", "BAKEHOUSE" -> "BAKERY"
            "GREENGROCER", "FRUIT_VEG", "PRODUCE" -> "FRUIT_VEG"
            "SPECIALTY_FOOD" -> "SPECIALTY_FOOD"
            "BUTCHER", "MEAT" -> "BUTCHER"
            "FISHMONGER", "SEAFOOD" -> "SEAFOOD"
            "ELECTRONICS", "ELECTRICAL_SUPPLIES", "ELECTRICAL_SOLAR" -> "ELECTRICAL_SUPPLIES"
            "PLUMBING_SUPPLIES", "TIMBER", "BUILDING_TIMBER", "BUILDING_SUPPLIES" -> "BUILDING_TIMBER"
            "DAIRY_DELI", "CHEESE", "DELI", "DELI_SPECIALTY" -> "DELI_SPECIALTY"
            "GELATO", "ICE_CREAM", "DESSERT", "DESSERT_SWEETS" -> "DESSERT_SWEETS"
            "BOTTLE_SHOP", "BOTTLE_O", "LIQUOR" -> "BOTTLE_SHOP"
            "PANEL_BEATER", "SMASH_REPAIRS", "BODY_SHOP" -> "PANEL_BEATER"
            "BANK_ATM" -> "BANK_ATM"
            "BANK" -> "BANK"
            "ATM" -> "ATM"
            "PATHOLOGY", "PATHOLOGY_IMAGING", "RADIOLOGY", "XRAY", "BLOOD_TEST" -> "PATHOLOGY_IMAGING"
            "LAUNDROMAT", "LAUNDRY" -> "LAUNDRY"
            "DRY_CLEANER", "DRY_CLEANING" -> "DRY_CLEANER"
            "WINERIES", "WINERY", "WINERY_FARM_GATE", "BREWERY", "WINERY_BREWERY", "CELLAR_DOOR", "FARM_GATE" -> "WINERY_FARM_GATE"
            "LOOKOUTS", "LOOKOUT", "LOOKOUT_SILO", "SCENIC_LOOKOUT", "SILO_ART" -> "LOOKOUT_SILO"
            "MUSEUMS", "MUSEUM", "MUSEUM_HERITAGE", "HISTORIC", "HERITAGE" -> "MUSEUM_HERITAGE"
            "PUBS", "PUB", "PUB_TAVERN", "TAVERN", "COUNTRY_PUB" -> "PUB_TAVERN"
            "PUB_STAYS", "PUB_STAY", "SHOWGROUND_STAY" -> "PUB_STAY"
            "PHARMACY", "CHEMIST", "FIRST_AID" -> "PHARMACY"
            "HARDWARE", "HARDWARE_AUTO", "CAMPING_GEAR", "CAMPING_OUTDOOR", "CARAVAN_PARTS" -> "HARDWARE_AUTO"
            "AUTO_PARTS", "SPARE_PARTS" -> "AUTO_PARTS"
            "TYRE_SHOP", "TIRES", "TYRES" -> "TYRE_SHOP"
            "MECHANIC", "MECHANIC_REPAIR", "MECHANIC_TYRES" -> "MECHANIC_REPAIR"
            "VETERINARIAN", "VETERINARY", "VET" -> "VET"
            "POST_OFFICE", "POST" -> "POST_OFFICE"
            "VISITOR_INFO", "VISITOR_CENTRE", "TOURIST_INFO" -> "VISITOR_INFO"
            "MEDICAL_CLINIC", "GP", "CLINIC", "DOCTOR" -> "MEDICAL_CLINIC"
            "DENTIST", "DENTAL", "DENTIST_OPTOM" -> "DENTIST"
            "OPTOMETRIST", "OPTICIAN" -> "OPTOMETRIST"
            "CAFE_DINING", "CAFE", "DINING", "COFFEE" -> "CAFE_DINING"
            "POLICE", "POLICE_STATION", "POLICE_EMERGENCY" -> "POLICE"
            else -> u
        }
    }

    /** Portal explore layer for a category, or null when there is none. */
    fun portalLayerFor(normalizedCategory: String?): PortalExploreLayer? =
        when (normalizeCategory(normalizedCategory)) {
            "LOOKOUT_SILO" -> PortalExploreLayer.LOOKOUTS
            "WINERY_FARM_GATE", "WINERY_BREWERY" -> PortalExploreLayer.WINERIES
            "MUSEUM_HERITAGE" -> PortalExploreLayer.MUSEUMS
            "BAKERY" -> PortalExploreLayer.BAKERIES
            "PUB_TAVERN" -> PortalExploreLayer.PUBS
            "PUB_STAY" -> PortalExploreLayer.PUB_STAYS
            else -> null
        }

    /** Touring POI categories for a supply category; a default set when no category is given. */
    fun touringCategoriesFor(normalizedCategory: String?): Set<String> {
        // The raw input is kept so the fallback branch can still return the id as it was passed
        // in, trimmed and uppercased.
        val wire = normalizedCategory
        // Branches on the canonical id, so aliases resolve before lookup: "COFFEE" normalizes to
        // "CAFE_DINING" and yields {"CAFE", "BAKERY"}.
        return when (normalizeCategory(wire)) {
            // Reached for null, blank, "NONE" or "OTHER", since all normalize to null; those
            // return this five-category default. In the fallback branch below, normalizeCategory
            // returned non-null, so the input is non-null and the non-null assertion holds.
            null -> setOf("SUPERMARKET", "CONVENIENCE", "HARDWARE", "PHARMACY", "POST_OFFICE")
            "SUPERMARKET" -> setOf("SUPERMARKET")
            "CONVENIENCE" -> setOf("CONVENIENCE")
            "HARDWARE", "HARDWARE_AUTO" -> setOf("HARDWARE")
            "PHARMACY" -> setOf("PHARMACY")
            "POST_OFFICE" -> setOf("POST_OFFICE")
            "MEDICAL_CLINIC" -> setOf("MEDICAL_CLINIC")
            "DENTIST" -> setOf("DENTIST")
            "OPTOMETRIST" -> setOf("OPTOMETRIST")
            "VET" -> setOf("VET")
            "BUTCHER" -> setOf("BUTCHER")
            "SEAFOOD" -> setOf("SEAFOOD")
            "FRUIT_VEG" -> setOf("FRUIT_VEG")
            "DELI_SPECIALTY" -> setOf("DELI_SPECIALTY")
            "SPECIALTY_FOOD" -> setOf("BUTCHER", "SEAFOOD", "FRUIT_VEG", "DELI_SPECIALTY")
            "BAKERY" -> setOf("BAKERY")
            "CAFE_DINING" -> setOf("CAFE", "BAKERY")
            "PUB_TAVERN" -> setOf("PUB_TAVERN")
            "BANK_ATM" -> setOf("BANK", "ATM")
            "BANK" -> setOf("BANK")
            "ATM" -> setOf("ATM", "BANK")
            "LAUNDRY" -> setOf("LAUNDRY")
            "DRY_CLEANER" -> setOf("DRY_CLEANER")
            "TYRE_SHOP" -> setOf("TYRE_SHOP")
            "MECHANIC_REPAIR" -> setOf("MECHANIC_REPAIR")
            "ELECTRICAL_SUPPLIES" -> setOf("ELECTRICAL_SUPPLIES")
            "BUILDING_TIMBER" -> setOf("BUILDING_TIMBER")
            "VISITOR_INFO" -> setOf("VISITOR_INFO")
            "DESSERT_SWEETS" -> setOf("DESSERT_SWEETS")
            "BOTTLE_SHOP" -> setOf("BOTTLE_SHOP")
            "PANEL_BEATER" -> setOf("PANEL_BEATER")
            "PATHOLOGY_IMAGING" -> setOf("PATHOLOGY_IMAGING")
            "POLICE" -> setOf("POLICE")
            "GROCERY_FOOD" -> setOf("SUPERMARKET", "CONVENIENCE", "BUTCHER", "FRUIT_VEG", "DELI_SPECIALTY")
            "AUTO_PARTS" -> setOf("AUTO_PARTS")
            "MUSEUM_HERITAGE" -> setOf("MUSEUM_HERITAGE")
            "LOOKOUT_SILO" -> setOf("LOOKOUT_SILO")
            "WINERY_FARM_GATE", "WINERY_BREWERY" -> setOf("WINERY_BREWERY")
            "PUB_STAY" -> setOf("PUB_STAY")
            else -> setOf(wire!!.trim().uppercase(Locale.ROOT))
        }
    }

    /**
     * A listing counts as hardware either by its kind or by any hardware token anywhere in its
     * text; isRealSupermarket, isGroceryOrFood and matches all call this first to veto hardware
     * stores from food categories.
     */
    fun isHardware(title: String, subtitle: String, kind: String, tags: List<String>): Boolean {
        // The kind is trimmed and lowercased, so " Hardware " and "HARDWARE_AUTO" both return true
        // at once without building the blob.
        if (kind.trim().lowercase(Locale.ROOT) == "hardware" ||
            kind.trim().lowercase(Locale.ROOT) == "hardware_auto"
        ) {
            return true
        }
        // Example: title "Town Hardware & Timber", kind "shop", no tags gives the blob "Town
        // Hardware & Timber shop", and the bounded "hardware" token matches.
        return HARDWARE_REGEX.containsMatchIn(buildBlob(title, subtitle, kind, tags))
    }

    /** Chain / full-size stock-up grocery — the sole target of the SUPERMARKET category. */
    fun isRealSupermarket(title: String, subtitle: String, kind: String, tags: List<String>): Boolean {
        // Hardware wins over everything else, so a hardware store named as also selling groceries
        // is never a supermarket.
        if (isHardware(title, subtitle, kind, tags)) return false
        // The kind is normalized once and reused for the small-format rejection and the final
        // acceptance test.
        val kindNorm = kind.trim().lowercase(Locale.ROOT)
        // These kinds are rejected outright, before any brand match could accept them.
        when (kindNorm) {
            "convenience", "convenience_store",
            "bakery", "bakeries",
            -> return false
        }
        // The exclusion is checked before acceptance, so exclusion always wins.
        val blob = buildBlob(title, subtitle, kind, tags)
        // Example: title "Roadhouse Supermarket", kind "shop" is rejected here by the "roadhouse"
        // token, although the brand pattern would have accepted "supermarket".
        if (SUPERMARKET_EXCLUDE_REGEX.containsMatchIn(blob)) return false
        // The kind "supermarket" or a brand token accepts the listing: title "Main St
        // Supermarket", kind "shop" passes through the "supermarket" alternative of the brand
        // pattern.
        return kindNorm == "supermarket" || SUPERMARKET_BRAND_REGEX.containsMatchIn(blob)
    }

    /** General food / shopping — decoupled from true supermarket. */
    fun isGroceryOrFood(title: String, subtitle: String, kind: String, tags: List<String>): Boolean {
        // The same hardware veto as isRealSupermarket, but none of the small-format exclusions
        // apply here, so convenience stores and bakeries can count as grocery.
        if (isHardware(title, subtitle, kind, tags)) return false
        // Four kinds are accepted outright; every other kind falls back to the grocery pattern
        // over the full blob.
        return when (kind.trim().lowercase(Locale.ROOT)) {
            "supermarket", "grocery", "grocery_food" -> true
            "bakery" -> true
            else -> GROCERY_REGEX.containsMatchIn(buildBlob(title, subtitle, kind, tags))
        }
    }

    /**
     * Tests whether a brand string appears in a listing's text, case-insensitive. Unlike the
     * category checks, the kind is not searched.
     */
    fun matchesBrand(title: String, subtitle: String, tags: List<String>, brand: String?): Boolean {
        // A null or whitespace-only brand never matches, so the caller gets false rather than a
        // match on an empty string.
        val b = brand?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        // A plain substring test, so the brand may sit inside a longer word; title and subtitle
        // are checked before tags.
        if (title.contains(b, ignoreCase = true) || subtitle.contains(b, ignoreCase = true)) return true
        // With no tags and no title or subtitle hit, the result is false.
        if (tags.isNotEmpty()) return tags.any { it.contains(b, ignoreCase = true) }
        return false
    }

    /**
     * Strict predicate for listing results.
     * Null / blank / NONE / OTHER category → no filtering.
     */
    fun matches(
        title: String,
        subtitle: String,
        kind: String,
        tags: List<String>,
        rawCategory: String?,
    ): Boolean {
        // A null category means no filtering, so every listing passes; otherwise the canonical id
        // picks the branch below.
        val c = normalizeCategory(rawCategory) ?: return true
        // The kind tests below compare this exact lowercased string, while text tests run on the
        // blob, which also contains the raw kind.
        val kindLower = kind.trim().lowercase(Locale.ROOT)
        // The blob and the flags below are computed once per call, whatever the category, so every
        // branch reads the same values.
        val blob = buildBlob(title, subtitle, kind, tags)
        // Shared veto for grocery, convenience, cafe, laundry, post and pharmacy branches.
        val hw = isHardware(title, subtitle, kind, tags)
        // These three flags keep service listings out of the hardware, grocery, convenience and
        // cafe branches, and accept them in their own branches.
        val pharmacy = kindLower == "pharmacy" || PHARMACY_REGEX.containsMatchIn(blob)
        val laundry = kindLower == "laundry" || LAUNDRY_REGEX.containsMatchIn(blob)
        val post = kindLower == "post_office" || POST_REGEX.containsMatchIn(blob)
        // Only the CAFE_DINING branch reads this flag.
        val cafeLike = kindLower == "cafe" || kindLower == "cafe_dining" || CAFE_REGEX.containsMatchIn(blob)
        // Only read by CAFE_DINING, where a grocery listing with "bakery" in its title counts as a
        // cafe; the GROCERY_FOOD branch uses its own exclusions instead.
        val grocery = isGroceryOrFood(title, subtitle, kind, tags)
        // Branches use two kinds of text test: the pattern-based ones match whole tokens only,
        // while the contains ones match any substring, so "fresh" matches "refreshments".
        // CONVENIENCE accepts anything not flagged as hardware, pharmacy, laundry or post. Ids
        // with no branch reach else and accept every listing. MECHANIC_REPAIR rejects a listing
        // whose kind is "tyre_shop" even when its text mentions "auto", unless its kind is
        // "mechanic_repair". LAUNDRY rejects the kind "dry_cleaner" even when its text contains
        // laundry tokens.
        return when (c) {
            "HARDWARE_AUTO", "HARDWARE" ->
                (kindLower == "hardware" || kindLower == "hardware_auto" || hw) &&
                    !pharmacy && !laundry && !post

            "SUPERMARKET" -> isRealSupermarket(title, subtitle, kind, tags)

            "GROCERY_FOOD" ->
                !hw && !pharmacy && !laundry && !post &&
                    !GROCERY_NON_FOOD_EXCLUDE_REGEX.containsMatchIn(blob)

            "CONVENIENCE" ->
                kindLower == "convenience" || (!hw && !pharmacy && !laundry && !post)

            "BAKERY" ->
                kindLower == "bakery" || kindLower == "bakeries" || kindLower == "country_bakery" ||
                    BAKERY_REGEX.containsMatchIn(blob)

            "FRUIT_VEG" ->
                kindLower == "fruit_veg" ||
                    blob.contains("fruit", ignoreCase = true) ||
                    blob.contains("veg", ignoreCase = true) ||
                    blob.contains("greengrocer", ignoreCase = true) ||
                    blob.contains("produce", ignoreCase = true) ||
                    blob.contains("fresh", ignoreCase = true)

            "SPECIALTY_FOOD" ->
                kindLower in setOf("butcher", "seafood", "fruit_veg", "deli_specialty", "specialty_food") ||
                    blob.contains("butcher", ignoreCase = true) ||
                    blob.contains("seafood", ignoreCase = true) ||
                    blob.contains("deli", ignoreCase = true) ||
                    blob.contains("fruit", ignoreCase = true) ||
                    blob.contains("meat", ignoreCase = true)

            "BUILDING_TIMBER" ->
                kindLower == "building_timber" ||
                    blob.contains("timber", ignoreCase = true) ||
                    blob.contains("plumbing", ignoreCase = true) ||
                    blob.contains("building", ignoreCase = true) ||
                    blob.contains("welding", ignoreCase = true)

            "DELI_SPECIALTY" ->
                kindLower == "deli_specialty" || kindLower == "specialty_food" ||
                    blob.contains("deli", ignoreCase = true) ||
                    blob.contains("cheese", ignoreCase = true) ||
                    blob.contains("specialty", ignoreCase = true) ||
                    blob.contains("health food", ignoreCase = true)

            "DESSERT_SWEETS" ->
                kindLower == "dessert_sweets" ||
                    blob.contains("ice cream", ignoreCase = true) ||
                    blob.contains("gelato", ignoreCase = true) ||
                    blob.contains("dessert", ignoreCase = true) ||
                    blob.contains("donut", ignoreCase = true)

            "LAUNDRY" ->
                (kindLower == "laundry" || (!hw && laundry)) && kindLower != "dry_cleaner"

            "POST_OFFICE" ->
                kindLower == "post_office" || (!hw && post)

            "PHARMACY" ->
                kindLower == "pharmacy" || (!hw && pharmacy)

            "CAFE_DINING" ->
                !hw && !pharmacy && !laundry && !post && (
                    cafeLike || kindLower == "cafe" || kindLower == "bakeries" || kindLower == "bakery" ||
                        (grocery && title.contains("bakery", ignoreCase = true))
                    )

            "PUB_TAVERN" ->
                kindLower == "pubs" || kindLower == "pub" || kindLower == "pub_tavern" ||
                    PUB_REGEX.containsMatchIn(blob)

            "BUTCHER" ->
                kindLower == "butcher" ||
                    blob.contains("butcher", ignoreCase = true) ||
                    blob.contains("meat", ignoreCase = true) ||
                    blob.contains("smallgoods", ignoreCase = true) ||
                    blob.contains("jerky", ignoreCase = true)

            "SEAFOOD" ->
                kindLower == "seafood" ||
                    blob.contains("seafood", ignoreCase = true) ||
                    blob.contains("fish", ignoreCase = true) ||
                    blob.contains("oyster", ignoreCase = true) ||
                    blob.contains("prawn", ignoreCase = true)

            "VET" ->
                kindLower == "vet" ||
                    blob.contains("vet", ignoreCase = true) ||
                    blob.contains("animal hospital", ignoreCase = true)

            "DENTIST" ->
                kindLower == "dentist" ||
                    blob.contains("dentist", ignoreCase = true) ||
                    blob.contains("dental", ignoreCase = true) ||
                    blob.contains("orthodont", ignoreCase = true) ||
                    blob.contains("denture", ignoreCase = true)

            "OPTOMETRIST" ->
                kindLower == "optometrist" ||
                    blob.contains("optom", ignoreCase = true) ||
                    blob.contains("optic", ignoreCase = true) ||
                    blob.contains("specsavers", ignoreCase = true) ||
                    blob.contains("opsm", ignoreCase = true) ||
                    blob.contains("eyecare", ignoreCase = true) ||
                    blob.contains("eye", ignoreCase = true)

            "MEDICAL_CLINIC" ->
                kindLower == "medical_clinic" ||
                    blob.contains("medical", ignoreCase = true) ||
                    blob.contains("clinic", ignoreCase = true) ||
                    blob.contains("doctor", ignoreCase = true) ||
                    blob.contains("gp", ignoreCase = true) ||
                    blob.contains("practice", ignoreCase = true) ||
                    blob.contains("health", ignoreCase = true)

            "PATHOLOGY_IMAGING" ->
                kindLower == "pathology_imaging" ||
                    blob.contains("pathology", ignoreCase = true) ||
                    blob.contains("radiology", ignoreCase = true) ||
                    blob.contains("imaging", ignoreCase = true) ||
                    blob.contains("x-ray", ignoreCase = true) ||
                    blob.contains("qml", ignoreCase = true)

            "BANK_ATM" ->
                kindLower == "bank" || kindLower == "atm" || kindLower == "bank_atm" ||
                    blob.contains("bank", ignoreCase = true) ||
                    blob.contains("atm", ignoreCase = true)

            "BANK" ->
                kindLower == "bank" ||
                    (kindLower == "bank_atm" && blob.contains("bank", ignoreCase = true)) ||
                    blob.contains("bank", ignoreCase = true) ||
                    blob.contains("credit union", ignoreCase = true) ||
                    blob.contains("nab", ignoreCase = true) ||
                    blob.contains("anz", ignoreCase = true) ||
                    blob.contains("westpac", ignoreCase = true) ||
                    blob.contains("suncorp", ignoreCase = true)

            "ATM" ->
                kindLower == "atm" || kindLower == "bank" || kindLower == "bank_atm" ||
                    blob.contains("atm", ignoreCase = true) ||
                    blob.contains("bank", ignoreCase = true)

            "TYRE_SHOP" ->
                kindLower == "tyre_shop" ||
                    blob.contains("tyre", ignoreCase = true) ||
                    blob.contains("tire", ignoreCase = true) ||
                    blob.contains("bridgestone", ignoreCase = true) ||
                    blob.contains("goodyear", ignoreCase = true) ||
                    blob.contains("bob jane", ignoreCase = true) ||
                    blob.contains("beaurepaires", ignoreCase = true)

            // A tyre shop is never a mechanic match unless its kind says so.
            "MECHANIC_REPAIR" ->
                kindLower == "mechanic_repair" || (
                    kindLower != "tyre_shop" && (
                        blob.contains("mechanic", ignoreCase = true) ||
                            blob.contains("auto", ignoreCase = true) ||
                            blob.contains("diesel", ignoreCase = true)
                        )
                    )

            "VISITOR_INFO" ->
                kindLower == "visitor_info" ||
                    blob.contains("visitor", ignoreCase = true) ||
                    blob.contains("tourist", ignoreCase = true) ||
                    blob.contains("tourism", ignoreCase = true) ||
                    blob.contains("information", ignoreCase = true)

            "LOOKOUT_SILO" ->
                kindLower == "lookouts" || kindLower == "lookout" || kindLower == "lookout_silo" ||
                    LOOKOUT_REGEX.containsMatchIn(blob)

            "WINERY_BREWERY", "WINERY_FARM_GATE" ->
                kindLower == "wineries" || kindLower == "winery" || kindLower == "winery_brewery" ||
                    WINERY_REGEX.containsMatchIn(blob)

            "MUSEUM_HERITAGE" ->
                kindLower == "museums" || kindLower == "museum" || kindLower == "museum_heritage" ||
                    MUSEUM_REGEX.containsMatchIn(blob)

            "PUB_STAY" ->
                kindLower == "pub_stays" || kindLower == "pub_stay" ||
                    blob.contains("pub stay", ignoreCase = true) ||
                    blob.contains("showground", ignoreCase = true)

            "PANEL_BEATER" ->
                kindLower == "panel_beater" ||
                    blob.contains("smash", ignoreCase = true) ||
                    blob.contains("panel", ignoreCase = true) ||
                    blob.contains("body work", ignoreCase = true) ||
                    blob.contains("bodyworks", ignoreCase = true)

            "AUTO_PARTS" ->
                kindLower == "auto_parts" ||
                    blob.contains("repco", ignoreCase = true) ||
                    blob.contains("supercheap", ignoreCase = true) ||
                    blob.contains("autobarn", ignoreCase = true) ||
                    blob.contains("burson", ignoreCase = true) ||
                    blob.contains("auto parts", ignoreCase = true) ||
                    blob.contains("autoparts", ignoreCase = true)

            "DRY_CLEANER" ->
                kindLower == "dry_cleaner" ||
                    blob.contains("dry clean", ignoreCase = true) ||
                    blob.contains("dryclean", ignoreCase = true)

            "ELECTRICAL_SUPPLIES" ->
                kindLower == "electrical_supplies" ||
                    blob.contains("electrical", ignoreCase = true) ||
                    blob.contains("jaycar", ignoreCase = true) ||
                    blob.contains("electronics", ignoreCase = true)

            "BOTTLE_SHOP" ->
                kindLower == "bottle_shop" ||
                    blob.contains("bottle", ignoreCase = true) ||
                    blob.contains("liquor", ignoreCase = true) ||
                    blob.contains("cellar", ignoreCase = true) ||
                    blob.contains("bws", ignoreCase = true) ||
                    blob.contains("thirsty camel", ignoreCase = true)

            "POLICE" ->
                kindLower == "police" || blob.contains("police", ignoreCase = true)

            else -> true
        }
    }

    /**
     * Joins the fields into one searchable string, so every pattern and substring test sees title,
     * subtitle, kind and tags at once.
     */
    private fun buildBlob(title: String, subtitle: String, kind: String, tags: List<String>): String =
        buildString {
            // The separator spaces keep words from adjacent fields apart, so a title ending "Hard"
            // and a subtitle starting "ware" cannot fuse into a token, and the lookaround
            // boundaries see a break there.
            append(title).append(' ')
            append(subtitle).append(' ')
            // The raw kind goes in untrimmed and in its original case; the patterns ignore case,
            // and the substring tests pass ignoreCase.
            append(kind)
            // Each tag is preceded by a space, so empty tags leave no trailing space: title
            // "Depot", subtitle "Alice St", kind "shop", tags ["auto"] gives "Depot Alice St shop
            // auto".
            for (t in tags) append(' ').append(t)
        }
}

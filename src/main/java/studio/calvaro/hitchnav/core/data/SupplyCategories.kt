/*
 * Holds the fixed string tokens for supply and service categories, and each constant's value
 * spells its own name. The object keeps no state. The comment headings only group the tokens: they
 * all sit in one flat namespace and are told apart by exact, case-sensitive string equality.
 */
package studio.calvaro.hitchnav.core.data

/**
 * Canonical `kind` tags for the supply/services category field. Stable machine tokens; never
 * translated.
 */
@Suppress("ConstPropertyName")
object SupplyCategories {
    // Fuel & power
    const val ATM = "ATM"
    /**
     * A token distinct from ATM, so a match on ATM alone does not pick up BANK_ATM entries.
     */
    const val BANK_ATM = "BANK_ATM"
    /**
     * Separate from both HARDWARE and AUTO_PARTS, so each of the three must be matched on its own.
     */
    const val HARDWARE_AUTO = "HARDWARE_AUTO"

    // 24/7 / late
    const val BOTTLE_SHOP = "BOTTLE_SHOP"
    const val PHARMACY = "PHARMACY"
    const val CONVENIENCE = "CONVENIENCE"

    // Full supermarkets / specialty groceries / cafés-dining
    const val SUPERMARKET = "SUPERMARKET"
    const val GROCERY_FOOD = "GROCERY_FOOD"
    const val SPECIALTY_FOOD = "SPECIALTY_FOOD"
    const val BAKERY = "BAKERY"
    const val BUTCHER = "BUTCHER"
    const val FRUIT_VEG = "FRUIT_VEG"
    const val DELI_SPECIALTY = "DELI_SPECIALTY"
    const val SEAFOOD = "SEAFOOD"
    const val DESSERT_SWEETS = "DESSERT_SWEETS"
    const val CAFE_DINING = "CAFE_DINING"

    // Lifestyle / services
    const val HARDWARE = "HARDWARE"
    const val AUTO_PARTS = "AUTO_PARTS"
    const val MECHANIC_REPAIR = "MECHANIC_REPAIR"
    const val TYRE_SHOP = "TYRE_SHOP"
    const val PANEL_BEATER = "PANEL_BEATER"
    const val ELECTRICAL_SUPPLIES = "ELECTRICAL_SUPPLIES"
    const val BUILDING_TIMBER = "BUILDING_TIMBER"
    const val LAUNDRY = "LAUNDRY"
    const val DRY_CLEANER = "DRY_CLEANER"
    const val POST_OFFICE = "POST_OFFICE"
    const val BANK = "BANK"
    const val MEDICAL_CLINIC = "MEDICAL_CLINIC"
    const val DENTIST = "DENTIST"
    const val OPTOMETRIST = "OPTOMETRIST"
    const val PATHOLOGY_IMAGING = "PATHOLOGY_IMAGING"

    // Vet
    const val VET = "VET"

    // Pubs -> overnight stay
    const val PUB_TAVERN = "PUB_TAVERN"
    /**
     * Distinct from PUB_TAVERN, so a check for either token misses entries tagged with the other.
     */
    const val PUB_STAY = "PUB_STAY"

    // Road POIs
    const val VISITOR_INFO = "VISITOR_INFO"
    /**
     * A different token from CAFE_DINING, despite the shared prefix.
     */
    const val CAFE = "CAFE"
    const val POLICE = "POLICE"
    const val MUSEUM_HERITAGE = "MUSEUM_HERITAGE"

    // Silo lookout
    const val LOOKOUT_SILO = "LOOKOUT_SILO"

    // Producers
    const val WINERY_BREWERY = "WINERY_BREWERY"
    /**
     * Separate from WINERY_BREWERY, so a producer filter must list both tokens.
     */
    const val WINERY_FARM_GATE = "WINERY_FARM_GATE"
}

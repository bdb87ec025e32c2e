/*
 * Fixed set of stamp kinds, each pairing a lowercase snake_case code string with a human-readable
 * display label.
 */
package studio.calvaro.hitchnav.tools.map

enum class TravellerStampDef(val code: String, val label: String) {
    GOOD_VALUE("good_value", "Good value"),
    GREAT_COUNTER_MEAL("great_counter_meal", "Great counter meal"),
    TOP_BAKERY("top_bakery", "Top country bakery"),
    EASY_VAN_PARKING("easy_van_parking", "Easy van parking"),
    FREE_PUB_STAY("free_pub_stay", "Free pub stay"),
    MEAL_EXPECTED("meal_expected", "Meal expected"),
    DOG_FRIENDLY("dog_friendly", "Dog-friendly"),
}

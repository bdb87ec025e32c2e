/*
 * Enumerates six exclusion constraints; declaration order fixes each constant's ordinal.
 */
package studio.calvaro.hitchnav.core.brain

enum class NegatedConstraint {
    AVOID_UNSEALED,
    AVOID_TOLLS,
    AVOID_FERRIES,
    AVOID_PAID,
    NO_PETS,
    AVOID_HIGHWAYS,
}

/*
 * Enumerates the GPS fix states: no permission, disabled, searching and locked.
 */
package studio.calvaro.hitchnav.core.location

enum class GpsFixStatus {
    NO_PERMISSION,
    DISABLED,
    SEARCHING,
    LOCKED
}

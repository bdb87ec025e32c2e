/*
 * One accepted fix of a recorded free-drive trip.
 */
package studio.calvaro.hitchnav.core.location

data class TripBreadcrumbPoint(val lat: Double, val lon: Double, val timestampMs: Long)

/*
 * One latitude/longitude pair in decimal degrees, as weather polygons, storm rings and route
 * samples carry them.
 */
package studio.calvaro.hitchnav.core.data

data class GeoPoint(val lat: Double, val lon: Double)

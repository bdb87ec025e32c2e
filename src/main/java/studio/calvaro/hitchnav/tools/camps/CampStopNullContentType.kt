/*
 * Content-type function for camp stop lists that gives every item null.
 */
package studio.calvaro.hitchnav.tools.camps

private val CampStopNullContentType: (CampStopPlace) -> Nothing? = { null }

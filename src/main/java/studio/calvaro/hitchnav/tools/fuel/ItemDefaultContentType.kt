/*
 * Default content-type lambda for list items; it returns null for every item.
 */
package studio.calvaro.hitchnav.tools.fuel

internal val itemDefaultContentType: (Any?) -> Any? = { null }

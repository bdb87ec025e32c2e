/*
 * Because the object holds no state, one shared instance serves every caller, and its Nothing?
 * return type admits only null.
 */
package studio.calvaro.hitchnav.tools.garage

// Default lambda for a lazy list item: always yields null
object NullItemKey : (Any?) -> Nothing? {
	override fun invoke(item: Any?): Nothing? {
		return null
	}
}

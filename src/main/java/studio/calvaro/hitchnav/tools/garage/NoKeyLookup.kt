/*
 * Returns null for every argument; a Nothing? result can hold no other value.
 */
package studio.calvaro.hitchnav.tools.garage

/** Content type used when none is given: every item maps to null. */
@Suppress("UnusedPrivateProperty")
object NoKeyLookup : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}

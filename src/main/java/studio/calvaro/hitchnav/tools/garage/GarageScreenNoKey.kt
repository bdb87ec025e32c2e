/*
 * Function object that returns null for any argument it receives.
 */
package studio.calvaro.hitchnav.tools.garage

object GarageScreenNoKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Nothing? = null
}

/*
 * Singleton function that ignores its argument and returns null for any item.
 */
package studio.calvaro.hitchnav.ui

/** Gives null for every item. */
object DefaultItemsLambda13 : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}

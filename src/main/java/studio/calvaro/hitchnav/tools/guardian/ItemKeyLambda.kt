/*
 * Adapts a per-item key function into an index-based key lookup over a fixed list.
 */
package studio.calvaro.hitchnav.tools.guardian

class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        val keyGen = key.invoke(items[index])

        return keyGen
    }
}

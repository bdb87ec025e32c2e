package studio.calvaro.hitchnav.tools.voicetest

/**
 * LazyListScope.items key lambda.
 * Captures the key lambda and the list; returns the key for an index.
 */
internal class ItemKeyA(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

package studio.calvaro.hitchnav.tools.voicetest

/** LazyListScope.items default contentType lambda (`{ null }`). */
internal object ItemNullDefaultA : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}

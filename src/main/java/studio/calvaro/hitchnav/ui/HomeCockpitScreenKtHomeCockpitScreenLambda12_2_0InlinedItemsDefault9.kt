/*
 * Supplies null as the content type for every item, whatever item is passed.
 */
package studio.calvaro.hitchnav.ui

/** Default content type provider: every item has no content type. */
internal object HomeCockpitScreenKtHomeCockpitScreenLambda12_2_0InlinedItemsDefault9 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

/*
 * Maps a list index to the content type of the camp stop at that index.
 */
package studio.calvaro.hitchnav.tools.camps

internal class CampStopItemContentTypeAt(
    private val contentType: (item: CampStopPlace) -> Any?,
    private val items: List<CampStopPlace>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

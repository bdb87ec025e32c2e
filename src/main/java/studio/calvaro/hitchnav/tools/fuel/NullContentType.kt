/*
 * Singleton function that ignores its argument and always returns null.
 */
package studio.calvaro.hitchnav.tools.fuel

/** Standard-contentType: liefert für jedes Element null. */
object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}

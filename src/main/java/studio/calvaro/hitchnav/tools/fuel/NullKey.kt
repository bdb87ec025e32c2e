/*
 * Singleton function that ignores its argument and always returns null.
 */
package studio.calvaro.hitchnav.tools.fuel

/** Liefert für jedes Element null. */
object NullKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}

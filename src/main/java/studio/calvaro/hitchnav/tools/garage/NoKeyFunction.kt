/*
 * Returns null for every item, whatever its value.
 */
package studio.calvaro.hitchnav.tools.garage

private class NoKeyFunction<T> : Function1<T, Any?> {
    override fun invoke(item: T): Any? = null
}

/*
 * Supplies the current wall-clock time in epoch milliseconds as a function value.
 */
package studio.calvaro.hitchnav.core.voice

private data object EpochMillisClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}

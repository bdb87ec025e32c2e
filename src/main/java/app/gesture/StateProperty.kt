/*
 * Wraps a State so that calling the object reads its current value.
 */
package app.gesture

import androidx.compose.runtime.State

internal class StateProperty(private val receiver: State<*>) {
    operator fun invoke(): Any? = receiver.value
}

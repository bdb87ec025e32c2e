/*
 * Holds the four polarity strings as one set, in declaration order.
 */
package studio.calvaro.hitchnav.core.voice

object MeaningFramePolarities {
    val ALL = setOf("POSITIVE", "NEGATIVE", "AVOID", "ALLOW")
}

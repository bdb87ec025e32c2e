/*
 * Holds a string identifier with an int state, compares and hashes by both, and prints the state
 * through TextFormat.nameOf.
 */
package app.state

import format.TextFormat
import hashing.Hashing

class IdAndState {
    /**
     * Being lateinit, reading it before assignment throws, which affects equals, hashCode and
     * toString.
     */
    lateinit var identifier: String

    @JvmField
    var state = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is IdAndState) {
            return false
        }
        if (identifier != other.identifier) {
            return false
        }
        return state == other.state
    }

    override fun hashCode(): Int {
        var result = identifier.hashCode()
        result = 31 * result + Hashing.hashOf(state)
        return result
    }

    override fun toString(): String {
        return "IdAndState(id=" + identifier + ", state=" + TextFormat.nameOf(state) + ")"
    }
}

/*
 * Cellular signal states, where UNKNOWN is the state before any reading arrives.
 */
package studio.calvaro.hitchnav.core.guardian

enum class CellularSignalState {
    UNKNOWN,
    CONNECTED,
    NO_SIGNAL,
}

/*
 * The server's view of the traveller's own CampMate help request: OPEN until it is resolved or
 * expires, and whether the exact pin is still hidden from helpers.
 */
package studio.calvaro.hitchnav.core.community

data class CampMateMyStatus(val status: String, val soloPrivacyLock: Boolean)

/*
 * Immutable value holder whose every field defaults to empty or false, so a summary can exist
 * before any data is loaded.
 */
package studio.calvaro.hitchnav.tools.map

data class PortalStampSummary(
    val counts: Map<String, Int> = emptyMap(),
    val tips: List<String> = emptyList(),
    val userStampedCodes: Set<String> = emptySet(),
    val isLoadedFromCloud: Boolean = false,
)

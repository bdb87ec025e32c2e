/*
 * Which safety modules the traveller has switched on: the Trip Guardian check-ins, CampMate help
 * requests, the UHF camp yarn beacon and the Bush Telegraph board. All start off.
 */
package studio.calvaro.hitchnav.core.guardian

data class GuardianModuleToggles(
    val tripGuardianEnabled: Boolean = false,
    val campMateEnabled: Boolean = false,
    val uhfCampYarnEnabled: Boolean = false,
    val bushTelegraphEnabled: Boolean = false,
)

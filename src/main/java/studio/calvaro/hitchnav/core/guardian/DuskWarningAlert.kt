/*
 * Holds one day's sunset warning, with its banner and spoken wording.
 */
package studio.calvaro.hitchnav.core.guardian

import java.time.LocalDate

data class DuskWarningAlert(
    val date: LocalDate,
    val minutesUntilSunset: Int,
    val bannerText: String,
    val spokenMessage: String
)

/*
 * Suspending pass-through that hands the code to TripGuardianManager.confirmContactCode and
 * returns its GuardianApiResult as is.
 */
package studio.calvaro.hitchnav.ui

import studio.calvaro.hitchnav.core.guardian.GuardianApiResult
import studio.calvaro.hitchnav.core.guardian.TripGuardianManager

internal suspend fun confirmContactCode(
    manager: TripGuardianManager,
    code: String,
): GuardianApiResult = manager.confirmContactCode(code)

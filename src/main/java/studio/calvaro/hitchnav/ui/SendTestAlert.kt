/*
 * Suspending pass-through that calls TripGuardianManager.sendTestAlert and returns its
 * GuardianApiResult unchanged.
 */
package studio.calvaro.hitchnav.ui

import studio.calvaro.hitchnav.core.guardian.GuardianApiResult
import studio.calvaro.hitchnav.core.guardian.TripGuardianManager

internal suspend fun sendTestAlert(
    manager: TripGuardianManager,
): GuardianApiResult = manager.sendTestAlert()

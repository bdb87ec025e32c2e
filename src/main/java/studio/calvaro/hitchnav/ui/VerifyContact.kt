/*
 * Suspending pass-through that asks TripGuardianManager for contact verification with traveller,
 * contact and email in that order, returning its GuardianApiResult unchanged.
 */
package studio.calvaro.hitchnav.ui

import studio.calvaro.hitchnav.core.guardian.GuardianApiResult
import studio.calvaro.hitchnav.core.guardian.TripGuardianManager

internal suspend fun verifyContact(
    manager: TripGuardianManager,
    traveller: String,
    contact: String,
    email: String,
): GuardianApiResult = manager.requestContactVerification(traveller, contact, email)

/*
 * Wraps one wind lookup so that callers get a nullable snapshot and never handle its exceptions.
 */
package studio.calvaro.hitchnav.ui

import studio.calvaro.hitchnav.core.data.WindGustClient
import studio.calvaro.hitchnav.core.data.WindGustSnapshot
import kotlin.coroutines.cancellation.CancellationException

/** Fetches the current wind at the given point; null when the lookup fails. */
internal suspend fun windSnap(checkLat: Double, checkLon: Double): WindGustSnapshot? {
    // The catch covers every Throwable except cancellation, not only network errors.
    return try { WindGustClient.fetchCurrentWind(checkLat, checkLon, true) } catch (e: CancellationException) { throw e } catch (_: Throwable) { null }
}

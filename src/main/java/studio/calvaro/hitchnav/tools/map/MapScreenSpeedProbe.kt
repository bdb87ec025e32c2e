/*
 * Resolves a free-drive speed limit and road bearing for one position by trying the injected
 * callbacks before the navigation coordinator. It then writes any result into the caller's Compose
 * state.
 */
package studio.calvaro.hitchnav.tools.map

import androidx.compose.runtime.MutableState
import studio.calvaro.hitchnav.tools.nav.FreeDriveRoadProbe
import studio.calvaro.hitchnav.tools.nav.NavigationCoordinator

internal suspend fun mapScreenSpeedProbe(
    onProbeRoadContext: (suspend (Double, Double, Double?) -> FreeDriveRoadProbe?)?,
    probeLat: Double,
    probeLon: Double,
    headingOpt: Double?,
    navigationCoordinator: NavigationCoordinator?,
    onProbeRoadSpeedLimit: (suspend (Double, Double, Double?) -> Int?)?,
    freeDriveProbedSpeedLimitKmh: MutableState<Int?>,
    lastSpeedProbeLat: MutableState<Double?>,
    lastSpeedProbeLon: MutableState<Double?>,
    freeDriveRoadBearingDeg: MutableState<Double?>,
) {
    // The context callback wins when it returns non-null. The coordinator is asked only if the
    // callback is absent or yields null.
    val probe = onProbeRoadContext?.invoke(probeLat, probeLon, headingOpt)
        ?: navigationCoordinator?.probeFreeDriveRoadContext(probeLat, probeLon, headingOpt)
    var limit = probe?.speedLimitKmh
    // When the road probe carries no limit, the limit callback and then the coordinator's limit
    // probe are tried in turn, and the first non-null value is kept.
    if (limit == null) {
        limit = onProbeRoadSpeedLimit?.invoke(probeLat, probeLon, headingOpt)
    }
    if (limit == null) {
        limit = navigationCoordinator?.probeFreeDriveSpeedLimitKmh(probeLat, probeLon, headingOpt)
    }
    // A failed probe leaves the previous limit and its recorded probe position untouched.
    if (limit != null) {
        freeDriveProbedSpeedLimitKmh.value = limit
        lastSpeedProbeLat.value = probeLat
        lastSpeedProbeLon.value = probeLon
    }
    // The bearing is updated independently of whether a limit was found.
    if (probe?.roadBearingDeg != null) {
        freeDriveRoadBearingDeg.value = probe.roadBearingDeg
    }
}

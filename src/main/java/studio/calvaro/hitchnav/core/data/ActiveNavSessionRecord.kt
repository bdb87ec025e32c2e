/*
 * Snapshot of an in-progress navigation: destination, waypoints as JSON, route options and current
 * step index; savedAtMs defaults to construction time.
 */
package studio.calvaro.hitchnav.core.data

data class ActiveNavSessionRecord(
    val destName: String,
    val destLat: Double,
    val destLon: Double,
    val waypointsJson: String,
    val geometryMode: String = "ROAD",
    val avoidDirt: Boolean = true,
    val activeStepIndex: Int = 0,
    val savedAtMs: Long = System.currentTimeMillis()
)

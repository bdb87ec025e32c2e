package studio.calvaro.hitchnav.core.guardian

/**
 * Source of speed-zone candidates near a position.
 */
interface SpeedZoneSource {
    /** Whether the dataset is available on the device. */
    fun isDatasetAvailable(): Boolean

    /** Snapshot of the candidates near `(lat, lon)`. */
    suspend fun queryNearby(lat: Double, lon: Double): SpeedZoneCandidates
}

package studio.calvaro.hitchnav.core.data

/**
 * 12-hour wind outlook for a camp: peak gust and sustained speed, when the peak occurs and its direction.
 */
data class Camp12hGustOutlook(
    val peakGustKmh: Double?,
    val peakSustainedKmh: Double,
    val peakTimeEpochMs: Long,
    val peakWindDirDeg: Double,
    val fetchedAtEpochMs: Long,
)

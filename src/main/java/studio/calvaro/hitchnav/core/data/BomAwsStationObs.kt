package studio.calvaro.hitchnav.core.data

/**
 * BOM weather observation for one AWS station.
 *
 * All measured fields are nullable; null means "absent".
 */
data class BomAwsStationObs(
  val bomId: String,
  val wmoId: String? = null,
  val name: String,
  val state: String,
  val forecastDistrictId: String? = null,
  val lat: Double,
  val lon: Double,
  val elevationM: Double? = null,
  val obsTimeUtc: String,
  val obsTimeEpochMs: Long,

  // Wind
  val windSpeedKmh: Double? = null,
  val windGustKmh: Double? = null,
  val windDirDeg: Double? = null,
  val windDirCompass: String? = null,
  val maxGustKmh: Double? = null,

  // Conditions
  val tempC: Double? = null,
  val humidityPct: Double? = null,

  // Rainfall
  val rainSince9amMm: Double? = null,
  val rain24hrMm: Double? = null,

  // Visibility
  val visKm: Double? = null,
)

/*
 * Immutable record of one TV transmitter: identity, region, coordinates, polarity, band and power
 * tier.
 */
package studio.calvaro.hitchnav.tools.antenna

data class TvTransmitter(
    val id: String,
    val name: String,
    val region: String,
    val state: String,
    val lat: Double,
    val lon: Double,
    val polarity: TvPolarity,
    val band: String,
    val powerTier: TvPowerTier,
)

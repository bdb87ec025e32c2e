/*
 * The fuel screen's coordinator as the voice path calls it: a "find fuel" request is answered from
 * the offline station list around the named town (or the GPS fix), with manual price overrides and
 * the user's enabled discount rules applied, and spoken through FuelVoiceFormatter. Other tool
 * calls are left to the next adapter.
 */
package studio.calvaro.hitchnav.tools.fuel

import studio.calvaro.hitchnav.core.data.DiscountRuleRepository
import studio.calvaro.hitchnav.core.data.FuelPriceFormatter
import studio.calvaro.hitchnav.core.data.FuelRepository
import studio.calvaro.hitchnav.core.data.FuelType
import studio.calvaro.hitchnav.core.voice.AuTownResolver
import studio.calvaro.hitchnav.core.voice.HitchVoiceIntent

class FuelVoiceCommandCoordinator(
    private val fuelRepository: FuelRepository,
    private val discountRuleRepository: DiscountRuleRepository,
) {
    suspend fun handleVoiceCommand(
        call: HitchVoiceIntent.ToolCall,
        defaultRigFuel: FuelType,
        lat: Double?,
        lon: Double?,
        onOpenFuelScreen: () -> Unit,
    ): String? {
        if (call.name != "find_fuel") return null
        val fuelType = call.fuelType?.let { FuelType.fromName(it) } ?: defaultRigFuel
        val town = (call.town ?: call.place)?.trim()?.takeIf { it.isNotEmpty() }
        // A named town is searched around its coordinates, otherwise around the fix.
        val resolved = town?.let { AuTownResolver.cachedOrEmpty.lookupBestCoord(it, lat, lon) }
        val centreLat = resolved?.second?.lat ?: lat ?: return null
        val centreLon = resolved?.second?.lon ?: lon ?: return null
        val stations = fuelRepository.queryStationsInBox(
            centreLat - SEARCH_DEGREES, centreLat + SEARCH_DEGREES, centreLon - SEARCH_DEGREES, centreLon + SEARCH_DEGREES,
        )
        val ranked = FuelPriceFormatter.rankStations(
            stations,
            fuelRepository.getActiveOverrides(),
            fuelType,
            discountRuleRepository.getAllRules().filter { it.isEnabled },
            centreLat,
            centreLon,
        )
        onOpenFuelScreen()
        return FuelVoiceFormatter.formatFindFuelReply(ranked, fuelType, resolved?.first ?: town)
    }

    private companion object {
        /** Half the side of the search box, about 55 km. */
        const val SEARCH_DEGREES = 0.5
    }
}

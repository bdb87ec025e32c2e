/*
 * Models the three possible results of reading a voice request as one closed type: a plain text
 * reply, a named tool call with its arguments, or an unrecognized result kept with its reason and
 * raw output. Because the interface is sealed, a when over these cases can be exhaustive without
 * an else branch, and adding a case makes every such when fail to compile until it handles it.
 */
package studio.calvaro.hitchnav.core.voice

sealed interface HitchVoiceIntent {
    data class AssistantReply(val text: String) : HitchVoiceIntent

    /**
     * Only name and arguments are required; every typed field defaults to null, or an empty list
     * for amenities, so a reader can tell an absent value from false or zero. The untyped
     * arguments map is kept beside these fields, and nothing here keeps the two in agreement.
     */
    data class ToolCall(
        val name: String,
        val arguments: Map<String, Any?>,
        val amenities: List<String> = emptyList(),
        val carrier: String? = null,
        val town: String? = null,
        val feeType: String? = null,
        val campType: String? = null,
        val fuelType: String? = null,
        val sortBy: String? = null,
        val navigateImmediately: Boolean? = null,
        val showers: Boolean? = null,
        val serviceType: String? = null,
        val category: String? = null,
        val action: String? = null,
        val provider: String? = null,
        val centsPerLitre: Double? = null,
        val priceCapCents: Double? = null,
        val mode: String? = null,
        val vehicleName: String? = null,
        val destination: String? = null,
        val place: String? = null,
        val accept: Boolean? = null,
        val label: String? = null,
        val siteAccess: String? = null,
        val stayType: String? = null,
        val surface: String? = null,
        val avoidDirt: Boolean? = null,
        val isFavorite: Boolean? = null,
        val caravanAccess: Boolean? = null,
        val toilets: Boolean? = null,
        val useDockets: Boolean? = null,
        val fastOnly: Boolean? = null,
        val pullThrough: Boolean? = null,
        val brand: String? = null,
        val query: String? = null,
        val litres: Double? = null,
        val odometer: Int? = null,
        val pricePerLitre: Double? = null,
        val totalCost: Double? = null,
        val vehicleDescription: String? = null,
        val rigRole: String? = null,
        val topic: String? = null,
        val poiType: String? = null,
        val free: Boolean? = null,
        val feeStatus: String? = null,
        val status: String? = null,
        val note: String? = null,
        val amenity: String? = null,
        val available: Boolean? = null,
        val changeType: String? = null,
        val roadName: String? = null,
        val hazardType: String? = null,
        val priceCents: Double? = null,
        val station: String? = null,
        val regularStop: Boolean? = null,
        val supplyCategory: String? = null
    ) : HitchVoiceIntent

    /**
     * Keeps rawOutput next to reason so the unmatched output can still be inspected or logged.
     */
    data class Unknown(
        val reason: String,
        val rawOutput: String
    ) : HitchVoiceIntent
}

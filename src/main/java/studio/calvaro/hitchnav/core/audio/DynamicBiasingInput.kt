/*
 * Holds the six phrase buckets that DynamicBiasingBuilder.build reads in priority order. Wake
 * phrases and core terms default to built-in lists and the rest to empty.
 */
package studio.calvaro.hitchnav.core.audio

data class DynamicBiasingInput(
    val wakePhrases: List<String> = DEFAULT_WAKE_PHRASES,
    val activeDialogueCandidates: List<String> = emptyList(),
    val garageVehicleNames: List<String> = emptyList(),
    val memoryBiasingPhrases: List<String> = emptyList(),
    val aheadRouteTowns: List<String> = emptyList(),
    val brainCoreTerms: List<String> = DEFAULT_BRAIN_CORE_TERMS,
) {
    companion object {
        /**
         * This bucket is added first, so it is kept whenever the limit is at least one.
         */
        val DEFAULT_WAKE_PHRASES: List<String> = listOf("Hey Hitch")
        /**
         * This bucket is added last, so it is the first to be cut when earlier buckets fill the
         * cap.
         */
        val DEFAULT_BRAIN_CORE_TERMS: List<String> = listOf(
            "dump point", "free camp", "rest area", "potable water", "high-flow diesel",
            "AdBlue", "servo", "roadhouse", "caravan park", "horse float", "rigid truck",
            "coach", "truck stop", "weighbridge", "boat ramp", "work trailer", "walkaround",
            "backtrack", "Trip Guardian", "Bush Telegraph", "VAST dish", "Telstra", "Optus",
            "Vodafone", "UHF channel", "unhitched", "towing mode", "solo mode", "clearances",
            "low bridge",
        )
    }
}

/*
 * Declares read access to the offline brain dataset: per-language repairs, wrappers, controls,
 * universes and terms, plus place lookups by exact name, phonetic keys, trigrams or bounding box.
 * isReady gates querying the dataset, while trigram lookups have their own trigramsReady check.
 * Only the bbox lookup has a default body, an empty list, so implementations need not override it.
 */
package studio.calvaro.hitchnav.core.brain

/**
 * Contract for the offline brain dataset.
 */
interface BrainDataSource {
    /** True once the dataset can be queried. */
    fun isReady(): Boolean

    fun getMetaValue(key: String): String?
    fun getAsrRepairs(lang: String): List<BrainAsrRepair>
    fun getWrappers(lang: String): List<BrainWrapper>
    fun getControls(lang: String): List<BrainControl>
    fun findExactPlaces(nameNorm: String): List<BrainPlace>
    /**
     * Takes strict and broad phonetic keys in full and compact forms; the default limit is 80 here
     * versus 60 for terms.
     */
    fun findPlacesByPhonetic(
        phoneticStrict: String, phoneticBroad: String,
        compactStrict: String, compactBroad: String, limit: Int = 80
    ): List<BrainPlace>
    fun getUniverses(lang: String): List<BrainUniverseTrigger>

    fun getAllConcepts(): List<BrainConcept>
    fun findExactTerm(lang: String, termNorm: String): BrainTerm?
    fun findTermsByPhonetic(
        lang: String, phoneticStrict: String, phoneticBroad: String,
        compactStrict: String, compactBroad: String, limit: Int = 60
    ): List<BrainTerm>

    /** True once the trigram index can be queried. */
    fun trigramsReady(): Boolean

    /** Tier-2 Brain places matching the given query trigrams. */
    fun findPlacesByTrigrams(grams: List<String>, limit: Int = 40): List<BrainPlace>

    /** Generic-term candidates matching the given query trigrams. */
    fun findTermsByTrigrams(lang: String, grams: List<String>, limit: Int = 40): List<BrainTerm>

    /** Tier-2 Brain places in a bbox. Default: none. */
    fun findTier2PlacesInBox(
        minLat: Double, maxLat: Double, minLon: Double, maxLon: Double, limit: Int = 120
    ): List<BrainPlace> = emptyList()
}

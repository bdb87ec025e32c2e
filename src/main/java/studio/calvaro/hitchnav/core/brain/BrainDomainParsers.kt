/*
 * Small domain parsers the brain compiler runs on a cleaned utterance: the parts of a spoken fuel
 * fill-up, and the mobile carrier a coverage question names.
 */
package studio.calvaro.hitchnav.core.brain

import studio.calvaro.hitchnav.core.data.FuelType
import studio.calvaro.hitchnav.core.voice.HitchIntentNormalizer

object BrainDomainParsers {
    private val LITRES = Regex("""(\d+(?:\.\d+)?)\s*(?:l|lt|litres?|liters?)\b""")
    private val PER_LITRE = Regex("""\$?(\d+(?:\.\d+)?)\s*(?:cents?\s*)?(?:a|per|/)\s*(?:l|litre|liter)\b|\bat\s+\$?(\d+(?:\.\d+)?)""")
    private val TOTAL = Regex("""(?:total(?:\s+of)?|cost|costing|for)\s+\$?(\d+(?:\.\d+)?)|\$?(\d+(?:\.\d+)?)\s*(?:dollars|bucks)""")
    private val TOWN = Regex("""\b(?:in|at)\s+([a-z][a-z' ]+)$""")
    private val GRADES = listOf(
        "premium diesel" to FuelType.PREMIUM_DIESEL, "diesel" to FuelType.DIESEL, "e10" to FuelType.E10,
        "premium 98" to FuelType.PREMIUM_98, "98" to FuelType.PREMIUM_98, "premium 95" to FuelType.PREMIUM_95,
        "95" to FuelType.PREMIUM_95, "unleaded" to FuelType.UNLEADED_91, "91" to FuelType.UNLEADED_91,
        "lpg" to FuelType.LPG, "gas" to FuelType.LPG,
    )

    /**
     * Reads litres, grade, price and total from a fuel-log payload; a price heard in cents (over
     * 20) becomes dollars, and a missing total is worked out from litres and price. Null when
     * neither litres nor a total was heard.
     */
    fun parseFuelLog(payload: String, resolvePlace: (String) -> BrainPlace?): BrainFuelLogPayload? {
        val text = payload.lowercase().trim()
        val litres = LITRES.find(text)?.groupValues?.get(1)?.toDoubleOrNull()
        val price = PER_LITRE.find(text)?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }?.toDoubleOrNull()
            ?.let { if (it > 20.0) it / 100.0 else it }
        val total = TOTAL.find(text)?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }?.toDoubleOrNull()
            ?: if (litres != null && price != null) Math.round(litres * price * 100.0) / 100.0 else null
        if (litres == null && total == null) return null
        val gradeText = TOTAL.replace(PER_LITRE.replace(text, " "), " ")
        val grade = GRADES.firstOrNull { (word, _) -> Regex("""\b$word\b""").containsMatchIn(gradeText) }?.second
        val town = TOWN.find(text)?.groupValues?.get(1)?.trim()?.let { resolvePlace(it)?.nameDisplay }
        return BrainFuelLogPayload(litres, grade?.name, price, total, town)
    }

    /** The carrier named in the text (one or two words), normalised, or null. */
    fun detectCarrier(text: String): String? {
        val words = text.lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        for (i in words.indices) {
            if (i + 1 < words.size) HitchIntentNormalizer.normalizeCarrier("${words[i]} ${words[i + 1]}")?.let { return it }
            HitchIntentNormalizer.normalizeCarrier(words[i])?.let { return it }
        }
        return null
    }
}

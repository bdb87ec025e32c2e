/*
 * Turns camp records and free-text descriptions into an ordered, de-duplicated list of RvAmenity
 * flags, a fee type string and a maximum-stay hint in hours. extractFromSeedJson collects
 * amenities from a seed object's amenity keys and boolean fields, then passes that set and the
 * explicit fee_type to enrichFromText, which adds flags found by keyword scans. The stay hint
 * comes from max_stay_hours or, failing that, from extractMaxStayHours on the description. The
 * remaining functions convert amenity lists to and from comma-separated keys and write or apply
 * the override amenities JSON.
 */
package studio.calvaro.hitchnav.tools.camps

import org.json.JSONArray
import org.json.JSONObject

/** Seed JSON and free text → camp amenity set, plus CSV and override JSON codecs. */
object RvAmenityNormalizer {

    /**
     * Captures a 1–3 digit count before an hour unit, with an optional max/limit/stay suffix; "48
     * hrs max" yields 48.
     */
    private val STAY_HOURS_REGEX = Regex(
        """\b(\d{1,3})\s*(?:h|hr|hrs|hours?)(?:\s*(?:max(?:imum)?|limit|stay))?\b""",
        RegexOption.IGNORE_CASE,
    )
    private val STAY_DAYS_REGEX = Regex(
        """\b(\d{1,2})\s*(?:day|days|night|nights)\b""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Only a single digit is captured, so "12 weeks" does not match.
     */
    private val STAY_WEEKS_REGEX = Regex(
        """\b(\d)\s*weeks?\b""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * A match makes extractMaxStayHours return null before any numeric pattern is tried.
     */
    private val UNLIMITED_STAY_REGEX = Regex(
        """\b(?:unlimited\s+stay|no\s+time\s+limit|extended\s+stays?\s+welcome)\b""",
        RegexOption.IGNORE_CASE,
    )
    /**
     * A dollar amount or per-night wording; enrichFromText tests this before FREE_REGEX, so "free
     * showers, $10 per night" infers paid.
     */
    private val PAID_REGEX = Regex(
        """\$\s*\d+|\b(?:pvpn|pppn|per\s*night|paid\s+stay|fees?\s+apply)\b""",
        RegexOption.IGNORE_CASE,
    )
    private val FREE_REGEX = Regex(
        """\b(?:nil\s+charge|nil\s+cost|no\s+charge|no\s+fee|free\s+camp|free\s+stay|free\s+overnight|free\s+\d+\s*h|free\s+rest)\b""",
        RegexOption.IGNORE_CASE,
    )

    /** @return (amenities, feeType, maxStayHoursHint) */
    fun extractFromSeedJson(obj: JSONObject): Triple<List<RvAmenity>, String, Int?> {
        // The linked set drops duplicates from the several sources and keeps first-seen order.
        val set = linkedSetOf<RvAmenity>()
        // amenities_csv wins when non-blank; otherwise the amenities array is trimmed, stripped of
        // empty entries and joined, so both forms go through the same fromKey parse.
        val csv = obj.optString("amenities_csv", "").ifBlank {
            obj.optJSONArray("amenities")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optString(it, "").trim().takeIf { s -> s.isNotEmpty() } }
                    .joinToString(",")
            }.orEmpty()
        }
        // Keys that fromKey maps to null are dropped.
        set += csv.split(',').mapNotNull { RvAmenity.fromKey(it) }
        if (flexBool(obj, "4wd_only")) set += RvAmenity.FOUR_WD_ONLY
        if (flexBool(obj, "has_bbq")) set += RvAmenity.BBQ
        if (flexBool(obj, "has_boat_ramp")) set += RvAmenity.BOAT_RAMP
        if (flexBool(obj, "has_campfires")) set += RvAmenity.CAMPFIRES
        if (flexBool(obj, "generator_ok")) set += RvAmenity.GENERATOR_OK
        if (flexBool(obj, "pet_friendly")) set += RvAmenity.PET_FRIENDLY
        if (flexBool(obj, "has_picnic_tables")) set += RvAmenity.PICNIC_TABLES
        if (flexBool(obj, "has_playground")) set += RvAmenity.PLAYGROUND
        if (flexBool(obj, "has_power")) set += RvAmenity.POWER
        if (flexBool(obj, "has_shade")) set += RvAmenity.SHADE
        if (flexBool(obj, "has_shower")) set += RvAmenity.SHOWER
        if (flexBool(obj, "has_tv_reception")) set += RvAmenity.TV_RECEPTION
        if (flexBool(obj, "has_signal")) set += RvAmenity.SIGNAL
        if (flexBool(obj, "has_toilets")) set += RvAmenity.TOILETS
        if (flexBool(obj, "has_water")) set += RvAmenity.WATER
        if (flexBool(obj, "has_dump_point")) set += RvAmenity.WASTE_DUMP
        // An explicit JSON null is skipped; any positive height adds only the flag, and the number
        // itself is not kept.
        if (!obj.isNull("height_limit") &&
            obj.optDouble("height_limit", 0.0) > 0.0
        ) {
            set += RvAmenity.HEIGHT_LIMIT
        }
        // Only these three parking types add NO_OVERNIGHT; any other value, or none, adds nothing.
        when (obj.optString("parking_type", "").trim().uppercase()) {
            "DAY_USE", "DAY_USE_ONLY", "DAY_REST_AREA" -> set += RvAmenity.NO_OVERNIGHT
        }
        val description = obj.optString("description", "")
        val (enriched, feeType) = enrichFromText(
            description,
            set,
            explicitFeeType = obj.optString("fee_type", "").trim(),
        )
        // A positive max_stay_hours takes priority; null, zero or a negative value falls through
        // to parsing the description.
        val stayHint = (if (!obj.isNull("max_stay_hours")) {
            obj.optInt("max_stay_hours", 0).takeIf { it > 0 }
        } else {
            null
        }) ?: extractMaxStayHours(description)
        return Triple(enriched, feeType, stayHint)
    }

    /**
     * Accepts either the number 1 or a boolean true under the key, since seed data may use either
     * form; a missing key reads as false.
     */
    private fun flexBool(obj: JSONObject, key: String): Boolean =
        obj.optInt(key, 0) == 1 || obj.optBoolean(key, false)

    /** Keyword scan + fee_type → camp amenity flags. */
    fun enrichFromText(
        text: String,
        initial: Collection<RvAmenity> = emptyList(),
        explicitFeeType: String = "",
    ): Pair<List<RvAmenity>, String> {
        // Copies initial so the caller's collection is never changed.
        val set = LinkedHashSet(initial)
        var feeType = explicitFeeType.trim().lowercase()
        val lower = text.lowercase()

        // Inference runs only without an explicit fee type, and the first matching branch wins:
        // existing fee flags, then donation wording, then paid, then free. "Free 24h, gold coin
        // donation" gives donation.
        if (feeType.isBlank()) {
            when {
                RvAmenity.FREE in set -> feeType = "free"
                RvAmenity.DONATION in set -> feeType = "donation"
                RvAmenity.PAID in set -> feeType = "paid"
                lower.contains("donation") || lower.contains("honesty") ||
                    lower.contains("gold coin") -> feeType = "donation"
                PAID_REGEX.containsMatchIn(lower) -> feeType = "paid"
                FREE_REGEX.containsMatchIn(lower) -> feeType = "free"
            }
        }

        // gold_coin and low_cost map to DONATION and commercial to PAID; any other value adds no
        // fee flag but is still returned as the fee type.
        when (feeType) {
            "free" -> set += RvAmenity.FREE
            "donation", "gold_coin", "low_cost" -> set += RvAmenity.DONATION
            "paid", "commercial" -> set += RvAmenity.PAID
        }

        // The text scan only ever adds flags, so it can't clear anything supplied by the seed
        // data. Negations are plain substring checks: "no toilets" contains "no toilet" and
        // suppresses TOILETS.
        if (text.isNotBlank()) {
            if ((lower.contains("toilet") || lower.contains("ablution")) &&
                !lower.contains("no toilet")
            ) {
                set += RvAmenity.TOILETS
            }
            // "ablution" counts toward both toilets and showers.
            if ((lower.contains("shower") || lower.contains("ablution")) &&
                !lower.contains("no shower")
            ) {
                set += RvAmenity.SHOWER
            }
            if ((Regex("""(?<!non-)potable water""").containsMatchIn(lower) || lower.contains("drinking water")) &&
                !lower.contains("no potable water") && !lower.contains("no drinking water")
            ) {
                set += RvAmenity.WATER
            }
            if (lower.contains("dump point") || lower.contains("pump out") || lower.contains("sanitary dump")) {
                set += RvAmenity.WASTE_DUMP
            }
            if (lower.contains("bbq") || lower.contains("barbecue")) set += RvAmenity.BBQ
            if (lower.contains("picnic table") || lower.contains("covered seating")) {
                set += RvAmenity.PICNIC_TABLES
            }
            if (lower.contains("playground")) set += RvAmenity.PLAYGROUND
            if ((lower.contains("campfire") || lower.contains("fire pit")) &&
                !lower.contains("no campfire") && !lower.contains("no fire")
            ) {
                set += RvAmenity.CAMPFIRES
            }
            if (lower.contains("generator") && !lower.contains("no generator")) {
                set += RvAmenity.GENERATOR_OK
            }
            if (lower.contains("boat ramp")) set += RvAmenity.BOAT_RAMP
            if (lower.contains("4wd only") || lower.contains("4x4 only")) {
                set += RvAmenity.FOUR_WD_ONLY
            }
            if (lower.contains("shade") || lower.contains("shaded")) set += RvAmenity.SHADE
            if ((lower.contains("240v") || lower.contains("power available") ||
                    Regex("""(?<!un)powered site""").containsMatchIn(lower) || lower.contains("electricity available")) &&
                !lower.contains("unpowered only") && !lower.contains("no power")
            ) {
                set += RvAmenity.POWER
            }
            if (lower.contains("laundry")) set += RvAmenity.LAUNDRY
            if ((lower.contains("pet friendly") || lower.contains("pets allowed") ||
                    lower.contains("pets permitted") || lower.contains("pets on lead") ||
                    lower.contains("dogs allowed")) &&
                !lower.contains("no pet") && !lower.contains("no dog")
            ) {
                set += RvAmenity.PET_FRIENDLY
            }
            // Any occurrence of "bins" counts, including inside longer words.
            if (lower.contains("rubbish bin") || lower.contains("bins")) set += RvAmenity.BINS
            if (lower.contains("mobile coverage") || lower.contains("mobile signal")) {
                set += RvAmenity.SIGNAL
            }
            if (lower.contains("tv reception")) set += RvAmenity.TV_RECEPTION
            // unsealed is tested first because "unsealed" contains "sealed"; the else-if keeps the
            // two surface flags exclusive.
            if (lower.contains("unsealed") || lower.contains("gravel")) {
                set += RvAmenity.UNSEALED
            } else if (lower.contains("sealed") || lower.contains("bitumen")) {
                set += RvAmenity.SEALED
            }
            if (lower.contains("no overnight") || lower.contains("no camping") ||
                lower.contains("day parking only") || lower.contains("day-use only") ||
                lower.contains("day use only")
            ) {
                set += RvAmenity.NO_OVERNIGHT
            }
        }

        // Returns flags in insertion order along with the trimmed, lowercased fee type, which may
        // be blank.
        return set.toList() to feeType
    }

    /**
     * Hours, then days, then weeks are tried, each on its first match only; a value out of range
     * falls through to the next unit. "2 nights" gives 48 and "3 weeks" gives 504.
     */
    fun extractMaxStayHours(text: String): Int? {
        if (text.isBlank() || UNLIMITED_STAY_REGEX.containsMatchIn(text)) return null
        STAY_HOURS_REGEX.find(text)?.groupValues?.getOrNull(1)?.toIntOrNull()
            ?.takeIf { it in 1..720 }?.let { return it }
        STAY_DAYS_REGEX.find(text)?.groupValues?.getOrNull(1)?.toIntOrNull()
            ?.takeIf { it in 1..30 }?.let { return it * 24 }
        STAY_WEEKS_REGEX.find(text)?.groupValues?.getOrNull(1)?.toIntOrNull()
            ?.takeIf { it in 1..4 }?.let { return it * 168 }
        return null
    }

    /**
     * Stays of a week or more that are whole days show as days: 336 gives "14d", while 180 and 48
     * give "180h" and "48h".
     */
    fun formatMaxStayBadge(maxStayHours: Int?): String? {
        val h = maxStayHours ?: return null
        if (h <= 0) return null
        return when {
            h >= 168 && h % 24 == 0 -> "${h / 24}d"
            else -> "${h}h"
        }
    }

    fun parseCsv(csv: String?): List<RvAmenity> {
        if (csv.isNullOrBlank()) return emptyList()
        // Unknown keys are dropped and repeats removed, keeping first occurrence order.
        return csv.split(',').mapNotNull { RvAmenity.fromKey(it) }.distinct()
    }

    fun toCsv(amenities: Collection<RvAmenity>): String =
        amenities.distinct().joinToString(",") { it.rawKey }

    /** Builds the override amenities JSON from the editable camp amenities. */
    fun toOverrideAmenitiesJson(selected: Set<RvAmenity>): String =
        buildString(256) {
            append('{')
            // Every editable amenity is written with an explicit true or false, so an unselected
            // amenity is recorded as false rather than omitted. Keys are written without escaping.
            RvAmenity.EDITABLE_CAMP_AMENITIES.forEachIndexed { i, amenity ->
                if (i > 0) append(',')
                append('"')
                append(amenity.overrideWireKey)
                append("\":")
                append(selected.contains(amenity))
            }
            append('}')
        }

    fun applyOverrideAmenitiesJson(
        base: Collection<RvAmenity>,
        amenitiesJson: String,
    ): List<RvAmenity> {
        // Blank or empty-object input returns the base list unchanged.
        if (amenitiesJson.isBlank() || amenitiesJson.trim() == "{}") return base.toList()
        val set = LinkedHashSet(base)
        val parsed = mutableMapOf<String, Boolean>()
        // Pairs are found with a regex instead of a JSON parser, so nesting is ignored and a
        // repeated key keeps its last value. Key lookup stays case-sensitive; only true/false is
        // matched case-insensitively.
        Regex(""""([a-zA-Z0-9_]+)"\s*:\s*(true|false)""", RegexOption.IGNORE_CASE)
            .findAll(amenitiesJson).forEach { m ->
                parsed[m.groupValues[1]] = m.groupValues[2].equals("true", ignoreCase = true)
            }
        // Only a quoted string value is read; a missing or non-string fee_type leaves
        // feeTypeOverride null.
        val feeTypeOverride = Regex(""""fee_type"\s*:\s*"([^"]*)"""")
            .find(amenitiesJson)?.groupValues?.get(1)

        // Each key present sets or clears the amenity; if both spellings appear, the later key in
        // the list decides.
        fun applyFlag(amenity: RvAmenity, vararg keys: String) {
            for (key in keys) {
                val v = parsed[key] ?: continue
                if (v) set += amenity else set -= amenity
            }
        }

        applyFlag(RvAmenity.TOILETS, "hasToilets", "has_toilets")
        applyFlag(RvAmenity.WATER, "hasWater", "has_water")
        applyFlag(RvAmenity.WASTE_DUMP, "hasDumpPoint", "has_dump_point")
        applyFlag(RvAmenity.POWER, "hasPower", "has_power")
        applyFlag(RvAmenity.SHOWER, "hasShowers", "has_shower")
        applyFlag(RvAmenity.PET_FRIENDLY, "petFriendly", "pet_friendly")
        applyFlag(RvAmenity.FREE, "freeCamp", "free_camp")
        applyFlag(RvAmenity.SHADE, "hasShade", "has_shade")
        applyFlag(RvAmenity.BINS, "hasBins", "has_bins")
        applyFlag(RvAmenity.BBQ, "hasBbq", "has_bbq")
        applyFlag(RvAmenity.PICNIC_TABLES, "hasPicnicTables", "has_picnic_tables")
        applyFlag(RvAmenity.PLAYGROUND, "hasPlayground", "has_playground")
        applyFlag(RvAmenity.CAMPFIRES, "hasCampfires", "has_campfires")
        applyFlag(RvAmenity.GENERATOR_OK, "generatorOk", "generator_ok")
        applyFlag(RvAmenity.LAUNDRY, "hasLaundry", "has_laundry")
        applyFlag(RvAmenity.BOAT_RAMP, "hasBoatRamp", "has_boat_ramp")
        // These amenities are read under a single key only, so another spelling has no effect.
        applyFlag(RvAmenity.FOUR_WD_ONLY, "4wd_only")
        applyFlag(RvAmenity.TV_RECEPTION, "has_tv_reception")
        applyFlag(RvAmenity.SIGNAL, "has_signal")
        applyFlag(RvAmenity.SEALED, "isSealed")
        applyFlag(RvAmenity.UNSEALED, "isUnsealed")
        applyFlag(RvAmenity.NO_OVERNIGHT, "noOvernight", "no_overnight")

        // Runs after the flags, so a fee_type override beats freeCamp and leaves exactly one fee
        // flag; an unrecognised value changes nothing.
        when (feeTypeOverride?.trim()?.lowercase()) {
            "free" -> {
                set += RvAmenity.FREE
                set -= RvAmenity.DONATION
                set -= RvAmenity.PAID
            }
            "donation" -> {
                set += RvAmenity.DONATION
                set -= RvAmenity.FREE
                set -= RvAmenity.PAID
            }
            "paid" -> {
                set += RvAmenity.PAID
                set -= RvAmenity.FREE
                set -= RvAmenity.DONATION
            }
        }

        return set.toList()
    }
}

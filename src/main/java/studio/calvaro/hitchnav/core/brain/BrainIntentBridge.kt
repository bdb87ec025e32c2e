/*
 * Converts a closed-world brain parse into the app's ParsedIntentResult. A result goes through a
 * fixed order of checks, and the first that applies returns: unmatched results, then repeat and
 * stop-talking controls, then negative replies, then fuel logs, then the general concept path. The
 * audio-control and concept paths build a MeaningFrame and hand it to MeaningFrameIntentBridge,
 * marked valid. The negative, fuel-log and unmatched paths build the ParsedIntentResult directly.
 * Two private helpers support the concept path: one picks a supply category, refining some
 * concepts with keyword regexes run over the utterance, and one builds the list of concept tags.
 */
package studio.calvaro.hitchnav.core.brain

import studio.calvaro.hitchnav.core.voice.ActiveVoiceLocaleProvider
import studio.calvaro.hitchnav.core.voice.HitchVoiceIntent
import studio.calvaro.hitchnav.core.voice.IntentParseStatus
import studio.calvaro.hitchnav.core.voice.MeaningFrame
import studio.calvaro.hitchnav.core.voice.MeaningFrameIntentBridge
import studio.calvaro.hitchnav.core.voice.MeaningFrameValidation
import studio.calvaro.hitchnav.core.voice.ParsedIntentResult
import studio.calvaro.hitchnav.core.voice.buildTypedToolCall

/**
 * Translates [BrainParseResult] into the Hitch Nav [ParsedIntentResult].
 *
 * Telemetry reports brain results as tier 0, matched or not.
 */
object BrainIntentBridge {

    /**
     * Every returned result has a source that starts with "brain:" and telemetry that starts with
     * "tier=0". The later branches assume result.matched is true, so the unmatched check must stay
     * first.
     */
    fun toParsedIntentResult(result: BrainParseResult, rawUtterance: String): ParsedIntentResult {
        // An unmatched result stops here as UNKNOWN with empty arguments, but its score is still
        // logged. For example, a score of 0.4567 is logged as "score=0.46". Locale.US keeps the
        // decimal point a dot whatever the device locale is.
        if (!result.matched) {
            return ParsedIntentResult(
                status = IntentParseStatus.UNKNOWN,
                toolName = "UNKNOWN",
                argsJson = "{}",
                latencyMs = result.elapsedMs,
                rawResponse = "brain:${result.passName}",
                stageTimings = "tier=0, brain=${result.passName}, score=${
                    String.format(java.util.Locale.US, "%.2f", result.score)
                }",
                errorMessage = "No closed-world match above threshold."
            )
        }

        // ── System control: repeat / stop talking ────
        if (result.universe == "SYSTEM_CONTROL" && (result.controlType == "REPEAT" || result.controlType == "STOP_TALKING")) {
            // Only REPEAT and STOP_TALKING reach this point, so controlCode is either "repeat" or
            // "mute".
            val controlCode = if (result.controlType == "REPEAT") "repeat" else "mute"
            // The short code becomes the frame concept. REPEAT goes to "repeat" and then "REPEAT",
            // and STOP_TALKING goes to "mute" and then "AUDIO_MUTE".
            val actions = listOf(when (controlCode) { "mute" -> "AUDIO_MUTE"; "repeat" -> "REPEAT"; else -> "AUDIO_MUTE" })
            val meaningFrame = MeaningFrame(
                intent = "AUDIO_CONTROL",
                concepts = actions,
                place = null,
                timeframe = "NOW",
                languageDetected = ActiveVoiceLocaleProvider.current(),
                confidence = 1.0f,
                brainPassName = result.passName,
                brainActionMode = result.actionMode.name,
                brainScore = result.score,
                controlType = result.controlType,
            )
            // Control frames are sent to the shared frame bridge with full confidence and the
            // timing NOW. Their telemetry has no score, unlike the other matched paths.
            return MeaningFrameIntentBridge.toParsedIntentResult(
                validation = MeaningFrameValidation(frame = meaningFrame, isValid = true),
                elapsedMs = result.elapsedMs,
                source = "brain:${result.passName}",
                telemetry = "tier=0, brain=${result.passName}",
            )
        }
        // A NEGATIVE control is answered in conversation rather than through the frame bridge. It
        // returns a fixed "No worries." reply with no tool call.
        if (result.universe == "SYSTEM_CONTROL" && result.controlType == "NEGATIVE") {
            val meaningFrame = MeaningFrame(
                intent = "NONE",
                concepts = emptyList(),
                place = null,
                timeframe = "NONE",
                languageDetected = ActiveVoiceLocaleProvider.current(),
                confidence = 1.0f,
                brainPassName = result.passName,
                brainActionMode = result.actionMode.name,
                brainScore = result.score,
                controlType = "NEGATIVE",
            )
            // The frame is still attached, with controlType NEGATIVE, so that downstream code
            // can see that the brain rejected the utterance, even though the status is
            // CONVERSATIONAL.
            return ParsedIntentResult(
                status = IntentParseStatus.CONVERSATIONAL,
                toolName = "SYSTEM_CONTROL",
                argsJson = "{}",
                latencyMs = result.elapsedMs,
                meaningFrame = meaningFrame,
                rawResponse = "brain:control_negative",
                stageTimings = "tier=0, brain=${result.passName}",
                assistantReply = "No worries.",
                intent = HitchVoiceIntent.AssistantReply("No worries."),
            )
        }

        // ── Fuel log — structured args for the log_fuel tool call ─────────
        val fl = result.fuelLog
        // A fuel log takes priority over any concept or place that the result also carries. Once
        // fuelLog is present, the concept mapping below never runs.
        if (fl != null) {
            // The litres, fuel type, price and cost keys are always present, possibly holding
            // nulls. The town key is added only when a town was heard, so its absence means no
            // town.
            val toolArgs = buildMap<String, Any?> {
                put("litres",          fl.litres)
                put("fuel_type",       fl.fuelType)
                put("price_per_litre", fl.pricePerLitreDollars)
                put("total_cost",      fl.totalCostDollars)
                if (fl.town != null) put("town", fl.town)
            }
            // The typed tool call becomes the hitchIntent, and its name also becomes the result's
            // toolName.
            val toolCall = buildTypedToolCall("log_fuel", toolArgs)
            val conceptsList = listOf("FUEL", "LOG_FUEL")
            // The town doubles as the frame destination. Here brainParam carries the confirmation
            // prompt whatever the action mode is, unlike the concept path.
            val meaningFrame = MeaningFrame(
                intent = "TOOL_ACTION",
                concepts = conceptsList,
                place = fl.town,
                timeframe = "NOW",
                languageDetected = ActiveVoiceLocaleProvider.current(),
                confidence = result.score.toFloat(),
                brainPassName = result.passName,
                brainActionMode = result.actionMode.name,
                brainScore = result.score,
                confirmationPromptOverride = result.confirmationPrompt,
                fuelLogArgs = toolArgs,
            )
            // On this path argumentsJson stays "{}". The arguments travel in the frame's
            // fuelLogArgs map and in the typed tool call.
            return ParsedIntentResult(
                status = IntentParseStatus.MATCHED,
                toolName = toolCall.name,
                argsJson = "{}",
                latencyMs = result.elapsedMs,
                meaningFrame = meaningFrame,
                rawResponse = "brain:${result.passName}",
                stageTimings = "tier=0, brain=${result.passName}, score=${
                    String.format(java.util.Locale.US, "%.2f", result.score)
                }",
                intent = toolCall,
            )
        }

        // From here on the result is treated as a concept or place match. The concept may be null,
        // for example when only a place matched, and every use of it below is null-safe.
        val concept = result.concept
        // The supply category is derived from the concept and its hard-wall group. The raw
        // utterance and the matched term let some concepts pick a narrower category.
        val supplyCategory = mapToSupplyCategory(
            concept?.conceptId,
            concept?.hardWallGroup,
            rawUtterance,
            result.matchedTerm,
        )

        // Map universe and concept to MeaningFrame intent enum
        val frameIntent = when (result.universe) {
            "NAVIGATE" -> "NAVIGATE"
            "CHECK_SIGNAL" -> "CHECK_COVERAGE"
            "CHECK_TV" -> "TOOL_ACTION"
            "DRIVER_STATE" -> "DRIVER_STATE"
            "BACKTRACK" -> "NAVIGATE"
            else -> when (concept?.conceptId) {
                "FATIGUE" -> "DRIVER_STATE"
                "SOS_MEDICAL" -> "ROADSIDE"
                "ROADSIDE_ASSIST" -> "ROADSIDE"
                "HAZARD_WEATHER" -> "CHECK_WEATHER_DUSK"
                "HAZARD_ROADWORKS" -> "CHECK_WEATHER_DUSK"
                "HAZARD_WILDLIFE" -> "CHECK_WEATHER_DUSK"
                "HAZARD_CLEARANCE" -> "CHECK_CLEARANCE"
                "VAST_SATELLITE" -> "TOOL_ACTION"
                "TV_ANTENNA" -> "TOOL_ACTION"
                "SIGNAL_COVERAGE" -> "CHECK_COVERAGE"
                "STARLINK" -> "CHECK_COVERAGE"
                "HYDRATION_BREAK" -> "DRIVER_STATE"
                "WALKAROUND_CHECK" -> "CHECKLIST_OPEN"
                else -> "FIND_STOP"
            }
        }

        // Map brain concept ID to Hitch Nav concept strings
        val conceptsList = buildHitchConcepts(
            universe    = result.universe,
            conceptId   = concept?.conceptId,
            modifiers   = result.modifiers,
        )

        // The frame intent just above is chosen by universe first. The concept id is consulted
        // only for other universes, and unknown concepts fall back to FIND_STOP; for example, the
        // BACKTRACK universe gives NAVIGATE whatever the concept is. The place fields give the
        // destination and coordinates, and the brand becomes placeLabel.
        val meaningFrame = MeaningFrame(
            intent              = frameIntent,
            concepts            = conceptsList,
            place         = result.place?.nameDisplay,
            timeframe           = "NOW",
            languageDetected        = ActiveVoiceLocaleProvider.current(),
            confidence     = result.score.toFloat(),
            supplyCategory      = supplyCategory,
            supplyBrand          = result.brand,
            hardWallGroup       = concept?.hardWallGroup,
            fallbackConceptId   = concept?.fallbackConceptId,
            poiCategoriesCsv    = concept?.poiCategoriesCsv,
            resolvedLat                 = result.place?.lat,
            resolvedLon                 = result.place?.lon,
            resolvedState               = result.place?.state,
            brainPassName            = result.passName,
            brainActionMode       = result.actionMode.name,
            brainScore          = result.score,
            confirmationPromptOverride          = if (result.actionMode == BrainActionMode.CONFIRM) result.confirmationPrompt else null,
            adaptationRawNorm   = result.adaptationRawNorm,
            adaptationUniverse       = result.universe,
            adaptationType      = result.adaptationType,
            adaptationValue     = result.adaptationValue,
            carrier        = result.carrier,
        )

        // The source names the concept id, or else the place's display name, or else ends with an
        // empty segment. Examples are "brain:pass:BAKERY", "brain:pass:Broken Hill", and
        // "brain:pass:" when neither is present.
        return MeaningFrameIntentBridge.toParsedIntentResult(
            validation = MeaningFrameValidation(frame = meaningFrame, isValid = true),
            elapsedMs = result.elapsedMs,
            source = "brain:${result.passName}:${concept?.conceptId ?: result.place?.nameDisplay ?: ""}",
            telemetry = "tier=0, brain=${result.passName}, score=${String.format(java.util.Locale.US, "%.2f", result.score)}",
        )
    }

    /**
     * The keyword regexes below are all case-insensitive and anchored on word boundaries, so
     * "coles" matches but "molecoles" does not. Each one decides a single fork in
     * mapToSupplyCategory.
     */
    private val SUPERMARKET_HINT_REGEX = Regex(
        "\\b(?:supermarket|supermarkets|woolworths|woolies|coles|iga|aldi|foodworks|drakes|spar|foodland)\\b",
        RegexOption.IGNORE_CASE,
    )
    /**
     * The "7" can be followed by a hyphen, a space or nothing, so "7-eleven", "7 eleven" and
     * "7eleven" all match.
     */
    private val CONVENIENCE_HINT_REGEX = Regex(
        "\\b(?:convenience(?:\\s+store)?|general\\s+store|corner\\s+store|milk\\s+bar|mini\\s*mart|7[\\-\\s]?eleven|nightowl|ezymart)\\b",
        RegexOption.IGNORE_CASE,
    )
    /**
     * This covers both spellings, "tyre" and "tire", as well as puncture and tyre brands, for the
     * MECHANIC_TYRES fork.
     */
    private val TYRE_SHOP_HINT_REGEX = Regex(
        "\\b(?:tyre|tyres|tire|tires|puncture|bridgestone|goodyear|bob\\s+jane|beaurepaires|tyrepower|jax\\s+tyres)\\b",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Each trade phrase also matches its plural through the optional "s".
     */
    private val PANEL_BEATER_HINT_REGEX = Regex(
        "\\b(?:panel\\s+beaters?|smash\\s+repairs?|body\\s+shops?|crash\\s+repairs?)\\b",
        RegexOption.IGNORE_CASE,
    )
    /**
     * A match sends DENTIST_OPTOM to OPTOMETRIST. Note that the bare word "contacts" also counts.
     */
    private val OPTOMETRIST_HINT_REGEX = Regex(
        "\\b(?:optometrists?|opticians?|specsavers|opsm|eye\\s+test|eyecare|glasses|spectacles|contacts|optical)\\b",
        RegexOption.IGNORE_CASE,
    )
    /**
     * A match sends MEDICAL_CLINIC to PATHOLOGY_IMAGING. A bare "scan" is enough.
     */
    private val PATHOLOGY_HINT_REGEX = Regex(
        "\\b(?:pathology|blood\\s+test|x[\\-\\s]?ray|radiology|ultrasound|scan|imaging|qml)\\b",
        RegexOption.IGNORE_CASE,
    )
    /**
     * This allows "dry clean", "dryclean" and "dry cleaner(s)". Because of the trailing word
     * boundary, "dry cleaning" does not match.
     */
    private val DRY_CLEANER_HINT_REGEX = Regex(
        "\\b(?:dry\\s*clean|dryclean|dry\\s+cleaner|dry\\s+cleaners)\\b",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Together with ATM_HINT_REGEX, this decides between bank, ATM or both for the BANK_ATM
     * concept.
     */
    private val BANK_BRANCH_HINT_REGEX = Regex(
        "\\b(?:bank|banks|commbank|commonwealth\\s+bank|nab|anz|westpac|bendigo\\s+bank|suncorp|credit\\s+union)\\b",
        RegexOption.IGNORE_CASE,
    )
    /**
     * "cash out" counts as an ATM request.
     */
    private val ATM_HINT_REGEX = Regex(
        "\\b(?:atm|atms|cash\\s+machine|cash\\s+out)\\b",
        RegexOption.IGNORE_CASE,
    )
    /**
     * The optional "s" and "shop" parts let both "dessert" and "ice cream shop" match. "frozen
     * yog" matches only when followed by a non-word character.
     */
    private val DESSERT_HINT_REGEX = Regex(
        "\\b(?:ice\\s*cream(?:\\s+shop)?|gelato|frozen\\s+yog|donut|doughnut|bubble\\s+tea|desserts?)\\b",
        RegexOption.IGNORE_CASE,
    )

    /**
     * This returns a category name, or null when the concept has no supply mapping and no food or
     * hardware hard-wall group.
     */
    private fun mapToSupplyCategory(
        conceptId: String?,
        hardWallGroup: String?,
        rawUtterance: String = "",
        matchedTerm: String? = null,
    ): String? {
        // The matched term is appended after a space so that a hint in either text is found, and
        // the space keeps a boundary between the two texts.
        val sc = rawUtterance + " " + (matchedTerm ?: "")
        val scNorm = sc.lowercase()
        // Concepts with a fork check their hints in the order written, so the first matching regex
        // decides the category.
        return when (conceptId) {
            // GROCERY
            "GROCERY_FOOD" -> when {
                SUPERMARKET_HINT_REGEX.containsMatchIn(scNorm) -> "SUPERMARKET"
                CONVENIENCE_HINT_REGEX.containsMatchIn(scNorm) -> "CONVENIENCE"
                else -> "GROCERY_FOOD"
            }
            // Individual food concepts
            "BAKERY" -> "BAKERY"
            "DAIRY_DELI" -> "DELI_SPECIALTY"
            "BUTCHER" -> "BUTCHER"
            "SEAFOOD" -> "SEAFOOD"
            "FRUIT_VEG" -> "FRUIT_VEG"
            "WINERY" -> "WINERY_FARM_GATE"
            "WINERY_FARM_GATE" -> "WINERY_FARM_GATE"
            "WINERY_BREWERY" -> "WINERY_BREWERY"
            "FARM_GATE" -> "WINERY_FARM_GATE"
            // CONVENIENCE
            "GENERAL_STORE" -> "CONVENIENCE"
            "CONVENIENCE_STORE" -> "CONVENIENCE"
            "CONVENIENCE" -> "CONVENIENCE"
            // BANKING & POST — single BANK_ATM concept with a bank vs ATM fork.
            "BANK_ATM" -> when {
                // This gives ATM only when an ATM hint appears and no bank hint does.
                ATM_HINT_REGEX.containsMatchIn(scNorm) && !BANK_BRANCH_HINT_REGEX.containsMatchIn(scNorm) -> "ATM"
                // This gives BANK only in the reverse case. "cash out at anz" contains both hints
                // and stays BANK_ATM, as does an utterance with neither.
                BANK_BRANCH_HINT_REGEX.containsMatchIn(scNorm) && !ATM_HINT_REGEX.containsMatchIn(scNorm) -> "BANK"
                else -> "BANK_ATM"
            }
            "POST_OFFICE" -> "POST_OFFICE"
            // SHOPPING
            "AUTO_PARTS" -> when {
                // Crash or body repair wording reroutes an auto-parts request to PANEL_BEATER.
                PANEL_BEATER_HINT_REGEX.containsMatchIn(scNorm) -> "PANEL_BEATER"
                else -> "AUTO_PARTS"
            }
            "HARDWARE" -> "HARDWARE_AUTO"
            // Concepts that fold into HARDWARE for the supply node
            "CARAVAN_PARTS" -> "HARDWARE_AUTO"
            "CAMPING_OUTDOOR" -> "HARDWARE_AUTO"
            "GAS_REFILL_HARDWARE" -> "HARDWARE_AUTO"
            "PLUMBING_SUPPLIES" -> "BUILDING_TIMBER"
            "ELECTRICAL_SOLAR" -> "ELECTRICAL_SUPPLIES"
            // PET
            "VET" -> "VET"
            // LAUNDRY — single LAUNDRY concept with a dry-cleaner fork.
            "LAUNDRY" -> when {
                DRY_CLEANER_HINT_REGEX.containsMatchIn(scNorm) -> "DRY_CLEANER"
                else -> "LAUNDRY"
            }
            // MOTORING — single MECHANIC_TYRES concept with tyre shop / panel beater forks.
            "MECHANIC_TYRES" -> when {
                // Panel-beater wording is checked before tyres. So "smash repairs for my tyre"
                // gives PANEL_BEATER, not TYRE_SHOP.
                PANEL_BEATER_HINT_REGEX.containsMatchIn(scNorm) -> "PANEL_BEATER"
                // Without either hint the request goes to the general MECHANIC_REPAIR category.
                TYRE_SHOP_HINT_REGEX.containsMatchIn(scNorm) -> "TYRE_SHOP"
                else -> "MECHANIC_REPAIR"
            }
            // PUB_TAVERN and BOTTLE_SHOP keep their own categories.
            "PUB_TAVERN" -> "PUB_TAVERN"
            "BOTTLE_SHOP" -> "BOTTLE_SHOP"
            "TAKEAWAY_DINING" -> when {
                // Dessert wording splits off DESSERT_SWEETS, and everything else counts as dining.
                DESSERT_HINT_REGEX.containsMatchIn(scNorm) -> "DESSERT_SWEETS"
                else -> "CAFE_DINING"
            }
            // CAFE_COFFEE folds into CAFE_DINING, with the same dessert fork.
            "CAFE_COFFEE" -> when {
                // This uses the same dessert check as TAKEAWAY_DINING, so "coffee and gelato"
                // gives DESSERT_SWEETS.
                DESSERT_HINT_REGEX.containsMatchIn(scNorm) -> "DESSERT_SWEETS"
                else -> "CAFE_DINING"
            }
            // ACCOMMODATION
            "PUB_STAY" -> "PUB_STAY"
            // HEALTH  — DENTIST_OPTOM splits between optometrist and dentist
            // based on the raw utterance / matched term.
            "PHARMACY" -> "PHARMACY"
            "DENTIST_OPTOM" -> when {
                // Any optical hint selects OPTOMETRIST, and otherwise DENTIST is the default. For
                // example, "eye test" gives OPTOMETRIST and "tooth ache" gives DENTIST.
                OPTOMETRIST_HINT_REGEX.containsMatchIn(scNorm) -> "OPTOMETRIST"
                else -> "DENTIST"
            }
            "MEDICAL_CLINIC" -> when {
                // Imaging or test wording such as "x-ray" or "blood test" selects
                // PATHOLOGY_IMAGING.
                PATHOLOGY_HINT_REGEX.containsMatchIn(scNorm) -> "PATHOLOGY_IMAGING"
                else -> "MEDICAL_CLINIC"
            }
            "FIRST_AID" -> "PHARMACY"
            // SIGHTS
            "HERITAGE" -> "MUSEUM_HERITAGE"
            "MUSEUM" -> "MUSEUM_HERITAGE"
            "MUSEUM_HERITAGE" -> "MUSEUM_HERITAGE"
            "SCENIC_LOOKOUT" -> "LOOKOUT_SILO"
            "LOOKOUT_SILO" -> "LOOKOUT_SILO"
            "SILO_ART" -> "LOOKOUT_SILO"
            "VISITOR_INFO" -> "VISITOR_INFO"
            // SAFETY
            "POLICE" -> "POLICE"
            "POLICE_EMERGENCY" -> "POLICE"
            "LOOKOUT" -> "LOOKOUT_SILO"
            else -> when {
                // Unlisted or null concepts fall back on the hard-wall group. Only FOOD_DRINK and
                // HARDWARE_AUTO yield a category; any other group gives null.
                hardWallGroup == "FOOD_DRINK" -> "GROCERY_FOOD"
                hardWallGroup == "HARDWARE_AUTO" -> "HARDWARE_AUTO"
                else -> null
            }
        }
    }

    /**
     * This builds the ordered concept tags for the frame. For example, the NAVIGATE universe,
     * FREE_CAMP and MOD_FREE give ["NAVIGATION", "CAMP", "FREE"].
     */
    private fun buildHitchConcepts(
        universe: String?,
        conceptId: String?,
        modifiers: List<String> = emptyList(),
    ): List<String> {
        // The NAVIGATION tag, when added, always comes first, and the concept tags follow in the
        // order they are added below.
        val list = mutableListOf<String>()

        // Map the overreaching top-level group first
        if (universe == "NAVIGATE") list.add("NAVIGATION")

        when (conceptId) {
            // FUEL
            "FUEL_UNLEADED", "FUEL_DIESEL", "FUEL_LPG", "FUEL_ADBLUE", "FUEL_HIFLOW_DIESEL", "FUEL_STATION" -> {
                list.add("FUEL")
            }
            "EV_CHARGER" -> {
                // An EV charger is tagged as FUEL and also as LOCATION.
                list.add("FUEL")
                list.add("LOCATION")
            }
            // CAMP
            "CARAVAN_PARK", "CAMP_ANY", "FREE_CAMP", "LOW_COST_CAMP" -> {
                list.add("CAMP")
                // Only FREE_CAMP adds FREE here. The other camp types depend on the MOD_FREE
                // modifier below.
                if (conceptId == "FREE_CAMP") {
                    list.add("FREE")
                }
            }
            // REST AREA
            "REST_AREA" -> {
                list.add("REST_AREA")
            }
            // TOILET / SHOWER
            "TOILET", "SHOWER" -> {
                list.add("TOILET")
            }
            "DUMP_POINT" -> {
                list.add("DUMP_POINT")
            }
            "POTABLE_WATER" -> {
                list.add("WATER")
            }
            // BOTTLE_SHOP, CAFE, PUB, REGIONAL SUPPLY
            "BOTTLE_SHOP", "CAFE_COFFEE", "TAKEAWAY_DINING",
            "DAIRY_DELI", "BAKERY", "SEAFOOD", "FRUIT_VEG", "BUTCHER", "FARM_GATE",
            "PUB_TAVERN", "WINERY", "WINERY_FARM_GATE", "WINERY_BREWERY",
            "MEDICAL_CLINIC", "DENTIST_OPTOM", "PHARMACY", "FIRST_AID", "VET",
            "HARDWARE", "PLUMBING_SUPPLIES", "ELECTRICAL_SOLAR", "AUTO_PARTS", "CARAVAN_PARTS",
            "GAS_REFILL_HARDWARE", "POST_OFFICE", "BANK_ATM", "LAUNDRY", "MECHANIC_TYRES",
            "CAMPING_OUTDOOR", "GENERAL_RETAIL", "PUB_STAY",
            "MUSEUM", "VISITOR_INFO", "SCENIC_LOOKOUT", "HERITAGE", "MUSEUM_HERITAGE",
            "SILO_ART", "LOOKOUT", "LOOKOUT_SILO", "GROCERY_FOOD" -> {
                // Supply-type concepts get the group tag SUPPLIES followed by their own id.
                list.add("SUPPLIES")
                // Keeping the raw id lets later steps tell, for example, BAKERY apart from BUTCHER
                // inside SUPPLIES.
                list.add(conceptId)
            }
            // SAFETY
            "FATIGUE", "HYDRATION_BREAK" -> {
                // A fatigue or hydration break is tagged as DRIVER and FATIGUE.
                list.add("DRIVER")
                list.add("FATIGUE")
            }
            // ROADSIDE
            "HOSPITAL" -> {
                // A hospital is tagged as both HOSPITAL and ROADSIDE.
                list.add("HOSPITAL")
                list.add("ROADSIDE")
            }
            // SIGNAL / ANTENNA
            "SIGNAL_COVERAGE", "STARLINK" -> {
                // Both mobile coverage and Starlink are tagged SIGNAL.
                list.add("SIGNAL")
            }
            "TV_ANTENNA", "VAST_SATELLITE" -> {
                // Both antenna concepts are tagged ANTENNA.
                list.add("ANTENNA")
            }
            "UHF_CB" -> {
                // The UHF_CB concept maps to the tag TELEGRAPH.
                list.add("TELEGRAPH")
            }
            // Default catch-all - just pass raw ConceptID
            else -> if (conceptId != null) {
                // Unknown ids pass through unchanged as their own tag.
                list.add(conceptId)
            } else if (universe == "NAVIGATE") {
                // When there is no concept at all, a NAVIGATE request is tagged LOCATION, giving
                // ["NAVIGATION", "LOCATION"].
                list.add("LOCATION")
            }
        }

        // Inject Free modifier if present
        if (modifiers.contains("MOD_FREE") && !list.contains("FREE")) {
            // FREE is added only if it is not already present, so a free camp with MOD_FREE still
            // carries the tag once.
            list.add("FREE")
        }

        // This returns a read-only copy, so callers cannot change the list that was built here.
        return list.toList()
    }
}

/*
 * Turns one speech-recognition hypothesis into a scored BrainParseResult, or null when nothing in
 * it resolves. compileSingleHypothesis runs a fixed order of checks. A standalone control phrase
 * comes first, then a learned voice adaptation, then a universe lock that strips the lead words.
 * Signal/TV and fuel-log turns return early. Everything else goes through ASR repairs, wrapper
 * stripping, clause extraction, modifier peeling and term and place lookup. The shared
 * BrainLookupIndex answers every lookup, and the per-turn BrainTurnCache is passed into each one.
 * The final score then picks RETRY, CONFIRM or EXEC.
 */
package studio.calvaro.hitchnav.core.brain

import java.util.Locale

/**
 * Holds no mutable state of its own; every method reads the injected index, and a null
 * adaptationStore simply disables both adaptation lookups.
 */
class BrainCommandCompiler(
    private val index: BrainLookupIndex,
    private val adaptationStore: VoiceAdaptationStore?
) {

    companion object {
        /**
         * Threshold used throughout: a score below it gives RETRY with matched=false, compound
         * navigate candidates must reach it, and a concept inferred only from a conceptual
         * modifier is scored exactly at it.
         */
        private const val STABLE = 0.78

        /**
         * These audio controls produce a control result only when no confirmation is pending;
         * while one is pending they fall through to normal parsing.
         */
        private val SET_AUDIO_CONTROLS = setOf("REPEAT", "LOUDER", "SLOWER", "STOP_TALKING")
        private val ARTICLES = setOf("", "", "", "", "", "")
        /**
         * Modifiers that may stand in for the concept when no term resolves; the first such
         * modifier in the parsed list is used.
         */
        private val CONCEPTUAL_MODIFIERS = setOf("MOD_FREE")

        // Pre-compiled universe-lock patterns.
        private val FIND_LEAD_REGEX = Regex(
            """^(?:can\s+i|where\s+can\s+i\s+(?:find|buy|get|grab)|where\s+is|wheres|i\s+need\s+to\s+(?:buy|get|find)|i\s+need|need\s+a?|looking\s+for|find\s+me|find|want\s+to\s+buy)\b\s*""",
            RegexOption.IGNORE_CASE
        )
        /**
         * The lookahead requires a digit after the verb without consuming it, so the number stays
         * at the start of the stripped payload for the fuel-log parser.
         */
        private val LOG_LEAD_REGEX = Regex("""^(?:log|record|add)\s+(?=\d)""", RegexOption.IGNORE_CASE)
        /**
         * Matched anywhere in the text, not just as a lead, and checked before the TV pattern, so
         * text matching both locks to CHECK_SIGNAL.
         */
        private val SIGNAL_PATTERN_REGEX = Regex("""\b(?:reception|coverage|signal|network)\b""", RegexOption.IGNORE_CASE)
        private val TV_PATTERN_REGEX = Regex("""\b(?:tv\s+antenna|tv\s+tower|vast\s+dish)\b""", RegexOption.IGNORE_CASE)
    }

    /**
     * Early returns happen in this order: blank text, control, whole-text adaptation, signal/TV,
     * parsed fuel log, cleaned-text adaptation, navigate split, then the general scorer. Null
     * means the text was blank, the navigate split found no place, or neither a concept nor a
     * place resolved.
     */
    fun compileSingleHypothesis(
        rawHyp: String,
        lang: String,
        userLat: Double?,
        userLon: Double?,
        isAwaitingConfirmation: Boolean,
        hypBonus: Double,
        startNs: Long,
        cache: BrainTurnCache
    ): BrainParseResult? {
        // Every later step, including control and adaptation matching, works on this normalized
        // form.
        val norm = HitchPhonetics.normalizeText(rawHyp)
        if (norm.isBlank()) return null

        val control = matchStandaloneControl(norm)
        if (control != null) {
            // NEGATIVE always executes. An audio control executes only outside a pending
            // confirmation. Any other matched control is ignored here and parsing continues.
            if (control.controlType == "NEGATIVE" || (!isAwaitingConfirmation && control.controlType in SET_AUDIO_CONTROLS)) {
                return BrainParseResult(
                    matched = true,
                    universe = "SYSTEM_CONTROL",
                    passName = "PASS_0_CONTROL",
                    actionMode = BrainActionMode.EXEC,
                    score = 1.0,
                    elapsedMs = elapsedSince(startNs),
                    controlType = control.controlType
                )
            }
        }

        // Learned voice adaptations take precedence over grammar parsing.
        val adaptation = adaptationStore?.findAdaptation(norm, null)
        // Looked up with no universe because none is locked yet. A stored value that no longer
        // resolves makes buildFromAdaptation return null, and parsing goes on.
        if (adaptation != null) {
            val adaptResult = buildFromAdaptation(adaptation, startNs, cache)
            if (adaptResult != null) return adaptResult
        }

        // The lock's penalty is non-zero only when a repair rewrote the lead words before a
        // trigger matched.
        val lock = lockUniverseAndStrip(norm)
        val universe = lock.universe
        val payload = lock.payload
        val slowPenalty = lock.penalty

        // Signal and TV universes have their own parser.
        if (universe == "CHECK_SIGNAL" || universe == "CHECK_TV") {
            return parseSignalOrTvTurn(universe, payload, userLat, userLon, startNs, slowPenalty, cache)
        }

        // Fuel log bypasses the normal concept/place flow.
        if (universe == "LOG_FUEL") {
            // The parser receives a lambda so any place it extracts is resolved against the user's
            // position with the same turn cache.
            val fuelPayload = BrainDomainParsers.parseFuelLog(payload) { placeQuery ->
                index.resolvePlace(placeQuery, userLat, userLon, cache).place
            }
            // When the fuel text cannot be parsed, the turn continues through the general flow
            // below with universe still LOG_FUEL.
            if (fuelPayload != null) {
                val priceText = String.format(Locale.US, "", fuelPayload.pricePerLitreDollars)
                val totalText = String.format(Locale.US, "", fuelPayload.totalCostDollars)
                val confirmSummary = "${fuelPayload.litres}" + "" + fuelPayload.fuelType + "" + priceText + "" + totalText + ")"
                // Score example: a lock penalty of 0.15 gives 0.80, which the clamp raises to
                // 0.85; with no penalty it is 0.95.
                return BrainParseResult(
                    matched = true,
                    universe = "LOG_FUEL",
                    passName = "PASS_1_FUEL_LOG",
                    actionMode = BrainActionMode.CONFIRM, // always confirm fuel logs
                    score = (0.95 - slowPenalty).coerceIn(0.85, 0.99),
                    elapsedMs = elapsedSince(startNs),
                    fuelLog = fuelPayload,
                    confirmationPrompt = "Log $confirmSummary \u2014 go ahead?"
                )
            }
        }

        // Repairs are filtered by the locked universe, so the same misheard word can be rewritten
        // differently per universe.
        val repaired = applyAsrRepairs(payload, universe)
        val payload1 = repaired.first
        val repairPenalty = repaired.second
        // The combined penalty is capped, e.g. 0.15 from the lock plus 0.18 from repairs is 0.33,
        // which becomes 0.20.
        val totalSlowPenalty = minOf(slowPenalty + repairPenalty, 0.20)

        // Built from the locked payload as it was before repairs; it is the key for the second
        // adaptation lookup and the text logged for future adaptation.
        val cleaned = stripWrappersAndFillers(payload, lang, cache)
        // Voice adaptations also get a look at the wrapper-stripped payload, before grammar parsing.
        if (cleaned.isNotEmpty()) {
            // This time the locked universe is passed, so adaptations stored for a specific
            // universe can match.
            val cleanedAdaptation = adaptationStore?.findAdaptation(cleaned, universe)
            if (cleanedAdaptation != null) {
                val adaptResult = buildFromAdaptation(cleanedAdaptation, startNs, cache)
                if (adaptResult != null) return adaptResult
            }
        }

        // Split spatial and negated clauses before term lookup.
        val clauseParse = BrainClauseExtractor.extract(payload1)
        // The extractor removes spatial and negated clauses; what remains is the candidate term
        // text.
        val clauseWhat = clauseParse.strippedText
        val whatStripped = stripWrappersAndFillers(clauseWhat, lang, cache)
        // Empty when the extractor found no spatial clause or its anchor is blank; an empty value
        // later skips place resolution.
        val locationStr = clauseParse.spatial?.primaryAnchor?.trim().orEmpty()

        // Without an explicit location connector, try splitting the navigate payload into term and place.
        val hasExplicitConnector = clauseParse.spatial != null
        // Only a navigate turn with no location connector is offered the term/place split. If the
        // index prefers reading the text as a concept, the general flow handles it instead.
        if (universe == "NAVIGATE" && !hasExplicitConnector) {
            val preferConcept = index.shouldPreferConceptWithoutPreposition(
                whatStripped.ifEmpty { clauseParse.strippedText },
                userLat,
                userLon,
                cache
            )
            if (!preferConcept) {
                return parseNavigateWithoutConnector(
                    clauseParse.strippedText,
                    payload,
                    lang,
                    userLat,
                    userLon,
                    totalSlowPenalty,
                    hypBonus,
                    startNs,
                    clauseParse.negations,
                    cache
                )
            }
        }

        // Leading modifier words are removed so the remaining text can be looked up as a plain
        // term.
        val modifierPass = extractModifiers(whatStripped, lang, cache)
        val modifiers = modifierPass.first
        var termStr = modifierPass.second

        // Stripping again after modifiers are gone can expose wrappers that sat behind them; if
        // stripping empties the text, the unstripped term is used. An empty term yields a
        // placeholder hit with score 1.0 and pass 0 that carries no term.
        var termHit = if (termStr.isNotEmpty()) {
            val strippedTerm = stripWrappersAndFillers(termStr, lang, cache)
            val finalTermStr = strippedTerm.ifEmpty { termStr }
            index.resolveTerm(finalTermStr, lang, cache)
        } else TermLookupHit(null, 1.0, 0)

        // The placeholder for "no location" also scores 1.0 but carries no place, so it never
        // enters the score blend.
        var placeHit = if (locationStr.isNotEmpty()) {
            index.resolvePlace(locationStr, userLat, userLon, cache)
        } else {
            PlaceLookupHit(null, 1.0, 0)
        }

        // With no location clause and a weak term hit, try recovering a place from the tail words of termStr.
        var tailPlaceUsed = false
        var tailRepairPenalty = 0.0
        // Recovery runs only without a location clause and when the term is missing or scored
        // below 0.94, e.g. a 0.90 fuzzy term hit triggers it.
        if (locationStr.isEmpty() && termStr.isNotEmpty() && (termHit.term == null || termHit.score < 0.94)) {
            val recovery = BrainTailPlaceRecovery.recover(
                remainingWhat = termStr,
                lang = lang,
                userLat = userLat,
                userLon = userLon,
                index = index,
                stripWrappers = { text -> stripWrappersAndFillers(text, lang, cache) },
                cache = cache
            )
            // A successful recovery replaces both hits together, and its repair penalty is
            // subtracted from the final score.
            if (recovery != null) {
                tailPlaceUsed = recovery.usedRepair
                termHit = recovery.termHit
                placeHit = recovery.placeHit
                tailRepairPenalty = recovery.repairPenalty
            }
        }

        // Fall back to a conceptual modifier when no term concept resolves.
        val resolvedTerm = termHit.term
        val resolvedPlace = placeHit.place
        // A resolved term whose conceptId is absent from conceptsById leaves this null, and the
        // modifier fallback is tried.
        var conceptOrModifier = resolvedTerm?.conceptId?.let { index.conceptsById[it] }
        if (conceptOrModifier == null) {
            val conceptualMod = modifiers.firstOrNull { it in CONCEPTUAL_MODIFIERS }
            if (conceptualMod != null) {
                conceptOrModifier = index.conceptsById[conceptualMod]
            }
        }

        // Reached even when a term resolved but its concept did not, as long as there is no place
        // either.
        if (conceptOrModifier == null && resolvedPlace == null) {
            return null // Nothing resolved
        }

        var unifiedScore = 0.0
        when {
            resolvedTerm != null && resolvedPlace != null -> {
                // Weighted blend when both term and place resolve.
                unifiedScore = termHit.score * 0.55 + placeHit.score * 0.45
            }
            resolvedTerm != null -> {
                unifiedScore = termHit.score
            }
            resolvedPlace != null -> {
                unifiedScore = placeHit.score
            }
            // This branch is reached only when the concept came from a conceptual modifier,
            // because a resolved term or place is matched by an earlier branch.
            conceptOrModifier != null -> {
                // A concept from a conceptual modifier alone is only just stable, so it is
                // confirmed with the user.
                unifiedScore = STABLE
            }
        }

        // Any penalty, tail recovery or pass 3+ hit counts as fuzzy.
        val wasEverFuzzyGated = totalSlowPenalty > 0.01 ||
            tailPlaceUsed ||
            (termHit.pass >= 3 || placeHit.pass >= 3)

        // The name is chosen from the highest resolver pass. Only passes 3 and 4 get their own
        // names; any other pass falls to the repair check or PASS_2_EXACT.
        val resolverPass = maxOf(termHit.pass, placeHit.pass)
        val pass = when {
            resolverPass == 3 -> "PASS_3_PHONETIC"
            resolverPass == 4 -> "PASS_4_FUZZY"
            repairPenalty > 0.0 || slowPenalty > 0.0 || tailPlaceUsed -> "PASS_1_REPAIR"
            else -> "PASS_2_EXACT"
        }

        // Example: blend 0.945, slow penalty 0.05, no tail penalty, bonus 0.02 gives 0.915; the
        // clamp keeps a large bonus from passing 1.0.
        val score = (unifiedScore - totalSlowPenalty - tailRepairPenalty + hypBonus).coerceIn(0.0, 1.0)

        // Order matters: a low score retries before any universe rule, and a stable navigate turn
        // always confirms. EXEC requires no fuzziness, a score of at least 0.94, and a concept not
        // marked confirmByDefault. In the 0.915 example the result is CONFIRM.
        val mode = when {
            score < STABLE -> BrainActionMode.RETRY
            universe == "NAVIGATE" -> BrainActionMode.CONFIRM
            !wasEverFuzzyGated && score >= 0.94 -> {
                if (conceptOrModifier?.confirmByDefault == true) BrainActionMode.CONFIRM else BrainActionMode.EXEC
            }
            else -> BrainActionMode.CONFIRM
        }

        // Log only fuzzy term matches without a location clause.
        val logStr = when {
            // Only fuzzy turns are offered for adaptation, and only when there is cleaned text to
            // store as the key.
            !wasEverFuzzyGated || cleaned.isEmpty() -> null
            // A resolved term is required and a location clause excludes logging, so only a fuzzy
            // term spoken without a location is recorded.
            resolvedTerm == null || locationStr.isNotEmpty() -> null
            else -> cleaned
        }

        // matched mirrors the STABLE threshold. The adaptation type and value are filled only when
        // logStr is set, so the store receives the concept id to map that text to.
        return BrainParseResult(
            matched = score >= STABLE,
            universe = universe,
            passName = pass,
            actionMode = mode,
            score = score,
            elapsedMs = elapsedSince(startNs),
            concept = conceptOrModifier,
            matchedTerm = resolvedTerm?.termNorm,
            brand = resolvedTerm?.subValue,
            place = resolvedPlace,
            modifiers = modifiers,
            confirmationPrompt = buildConfirmationPrompt(universe, modifiers, conceptOrModifier, resolvedPlace),
            adaptationRawNorm = logStr,
            adaptationType = if (logStr != null && resolvedTerm != null) "CONCEPT" else null,
            adaptationValue = if (logStr != null && resolvedTerm != null) resolvedTerm.conceptId else null,
            bestGuessSummary = conceptOrModifier?.conceptId ?: resolvedPlace?.nameDisplay,
            negatedConstraints = clauseParse.negations,
            spatialClause = clauseParse.spatial
        )
    }

    /**
     * Tries every split of the cleaned text into a term and a place in both word orders, and keeps
     * the highest stable compound. That compound is then weighed against reading the whole text as
     * one place.
     */
    private fun parseNavigateWithoutConnector(
        repairedPayload: String,
        originalPayload: String,
        lang: String,
        userLat: Double?,
        userLon: Double?,
        penalty: Double,
        hypBonus: Double,
        startNs: Long,
        negatedConstraints: Set<NegatedConstraint>,
        cache: BrainTurnCache
    ): BrainParseResult? {
        val cleaned = stripWrappersAndFillers(repairedPayload, lang, cache)
        // Returns null rather than falling back, so a navigate turn that strips to nothing
        // produces no result.
        if (cleaned.isBlank()) return null

        val cleanedForPlaceSearch = cleaned
        // The whole-text place reading is resolved once up front and used both as the rival to the
        // compound and as the fallback.
        val placeHitWhole = index.resolvePlace(cleanedForPlaceSearch, userLat, userLon, cache)
        val tokens = cleaned.split(*charArrayOf()).filter { it.isNotBlank() }

        var bestCompound: BrainParseResult? = null
        if (tokens.size >= 2) {
            // With n tokens there are n-1 split points; three tokens give splits after the first
            // and after the second token.
            for (i in 1 until tokens.size) {
                val whatLeft = tokens.subList(0, i).joinToString(" ")
                val placeRight = tokens.subList(i, tokens.size).joinToString(" ")

                // Orientation: place <space> what
                val rightCleaned = stripWrappersAndFillers(placeRight, lang, cache).ifEmpty { placeRight }
                // The right side is stripped before the term lookup; the left side goes to place
                // lookup unstripped.
                val rightTerm = index.resolveTerm(rightCleaned, lang, cache)
                val leftPlace = index.resolvePlace(whatLeft, userLat, userLon, cache)
                if (rightTerm.term != null && leftPlace.place != null) {
                    val score2 = (rightTerm.score * 0.55 + leftPlace.score * 0.45 - penalty + hypBonus).coerceIn(0.0, 1.0)
                    // Only a strictly higher score replaces the current best, so on a tie the
                    // earlier split, and within a split the place-first orientation, is kept.
                    if (score2 >= STABLE && (bestCompound == null || score2 > bestCompound!!.score)) {
                        val concept2 = index.conceptsById[rightTerm.term.conceptId]
                        val mode2 = BrainActionMode.CONFIRM
                        bestCompound = BrainParseResult(
                            matched = true,
                            universe = "NAVIGATE",
                            passName = if (maxOf(rightTerm.pass, leftPlace.pass) >= 3) "PASS_4_FUZZY" else "PASS_2_COMPOUND",
                            actionMode = mode2,
                            score = score2,
                            elapsedMs = elapsedSince(startNs),
                            concept = concept2,
                            matchedTerm = rightTerm.term.termNorm,
                            brand = rightTerm.term.subValue,
                            place = leftPlace.place,
                            confirmationPrompt = buildConfirmationPrompt("NAVIGATE", emptyList(), concept2, leftPlace.place),
                            negatedConstraints = negatedConstraints
                        )
                    }
                }

                // Orientation: what <space> place
                val leftCleaned = stripWrappersAndFillers(whatLeft, lang, cache).ifEmpty { whatLeft }
                // Same 0.55/0.45 weighting as the general flow, so both orientations and both code
                // paths score comparably.
                val leftTerm = index.resolveTerm(leftCleaned, lang, cache)
                val rightPlace = index.resolvePlace(placeRight, userLat, userLon, cache)
                if (leftTerm.term != null && rightPlace.place != null) {
                    val score = (leftTerm.score * 0.55 + rightPlace.score * 0.45 - penalty + hypBonus).coerceIn(0.0, 1.0)
                    if (score >= STABLE && (bestCompound == null || score > bestCompound!!.score)) {
                        val concept = index.conceptsById[leftTerm.term.conceptId]
                        val mode = BrainActionMode.CONFIRM
                        bestCompound = BrainParseResult(
                            matched = true,
                            universe = "NAVIGATE",
                            passName = if (maxOf(leftTerm.pass, rightPlace.pass) >= 3) "PASS_4_FUZZY" else "PASS_2_COMPOUND",
                            actionMode = mode,
                            score = score,
                            elapsedMs = elapsedSince(startNs),
                            concept = concept,
                            matchedTerm = leftTerm.term.termNorm,
                            brand = leftTerm.term.subValue,
                            place = rightPlace.place,
                            confirmationPrompt = buildConfirmationPrompt("NAVIGATE", emptyList(), concept, rightPlace.place),
                            negatedConstraints = negatedConstraints
                        )
                    }
                }
            }
        }

        // The compound wins when no whole place exists or it is within 0.02 of the whole-place
        // score. Example: compound 0.90 against whole place 0.91 passes, since 0.90 ≥ 0.89. The
        // whole-place score here is compared before penalty and bonus are applied.
        if (bestCompound != null && (placeHitWhole.place == null || bestCompound!!.score >= placeHitWhole.score - 0.02)) {
            return bestCompound
        }

        val place = placeHitWhole.place ?: return null
        // This fallback may score below STABLE; the result is still returned, with matched=false.
        val score = (placeHitWhole.score - penalty + hypBonus).coerceIn(0.0, 1.0)
        val pass = when {
            placeHitWhole.pass >= 4 -> "PASS_4_FUZZY"
            placeHitWhole.pass == 3 -> "PASS_3_PHONETIC"
            penalty > 0.0 -> "PASS_1_REPAIR"
            else -> "PASS_2_EXACT"
        }
        // The result carries the ROUTE_NAVIGATE concept, but the prompt is built without a
        // concept, so it reads as a plain "Navigate to".
        val concept = index.conceptsById["ROUTE_NAVIGATE"]
        val mode = BrainActionMode.CONFIRM
        return BrainParseResult(
            matched = score >= STABLE,
            universe = "NAVIGATE",
            passName = pass,
            actionMode = mode,
            score = score,
            elapsedMs = elapsedSince(startNs),
            concept = concept,
            place = place,
            confirmationPrompt = buildConfirmationPrompt("NAVIGATE", emptyList(), null, place),
            // Phonetic or fuzzy place matches log the cleaned original payload.
            adaptationRawNorm = originalPayload.let { stripWrappersAndFillers(it, lang, cache) }.takeIf { placeHitWhole.pass >= 3 },
            adaptationType = if (placeHitWhole.pass >= 3) "PLACE" else null,
            adaptationValue = if (placeHitWhole.pass >= 3) place.nameDisplay else null,
            negatedConstraints = negatedConstraints
        )
    }

    /**
     * Always returns a matched result. The score floor of 0.80 keeps these turns above STABLE even
     * when no place resolves.
     */
    private fun parseSignalOrTvTurn(
        universe: String,
        payload: String,
        userLat: Double?,
        userLon: Double?,
        startNs: Long,
        penalty: Double,
        cache: BrainTurnCache
    ): BrainParseResult {
        val repaired = applyAsrRepairs(payload, universe)
        val cleanPayload = repaired.first
        val repairPenalty = repaired.second
        
        // The carrier is detected on the repaired text before the clause split.
        val carrier = BrainDomainParsers.detectCarrier(cleanPayload)
        
        val clauseParse = BrainClauseExtractor.extract(cleanPayload)
        // With no spatial anchor, the whole repaired payload is tried as a place name.
        val locationStr = clauseParse.spatial?.primaryAnchor?.takeIf { it.isNotBlank() } 
            ?: cleanPayload
        val placeHit = if (locationStr.isNotBlank()) {
            index.resolvePlace(locationStr, userLat, userLon, cache)
        } else {
            PlaceLookupHit(null, 0.0, 0)
        }
        
        // Example: no place gives 0.96; a lock penalty of 0.05 and a repair penalty of 0.02 give
        // 0.89, which is below 0.94 and so leads to CONFIRM.
        val unifiedScore = if (placeHit.place != null) placeHit.score else 0.96 // Default when no place resolves
        val score = (unifiedScore - penalty - repairPenalty).coerceIn(0.80, 1.0)
        
        // Any universe other than CHECK_TV is treated as signal coverage.
        val conceptId = if (universe == "CHECK_TV") "TV_ANTENNA" else "SIGNAL_COVERAGE"
        val concept = index.conceptsById[conceptId]
        val mode = if (score >= 0.94) BrainActionMode.EXEC else BrainActionMode.CONFIRM

        return BrainParseResult(
            matched = true,
            universe = universe,
            passName = if (placeHit.pass >= 3) "PASS_4_FUZZY" else "PASS_2_SIGNAL",
            actionMode = mode,
            score = score,
            elapsedMs = elapsedSince(startNs),
            concept = concept,
            carrier = carrier,
            place = placeHit.place,
            confirmationPrompt = buildConfirmationPrompt(universe, emptyList(), concept, placeHit.place),
            spatialClause = clauseParse.spatial
        )
    }

    /**
     * Consecutive identical tokens are collapsed, so a repeated control word still matches its
     * single-word phrase. Both the collapsed and the raw forms are compared, and the first control
     * in cachedControls order wins.
     */
    private fun matchStandaloneControl(norm: String): BrainControl? {
        // Dedup consecutive repeated tokens.
        val tokens = norm.split(*charArrayOf()).filter { it.isNotBlank() }
        if (tokens.isEmpty()) return null
        val deduped = mutableListOf<String>()
        for (t in tokens) {
            if (deduped.isEmpty() || deduped.last() != t) deduped.add(t)
        }
        val dedupedNorm = deduped.joinToString(" ")

        for (control in index.cachedControls) {
            if (control.phraseNorm == dedupedNorm || control.phraseNorm == norm) {
                return control
            }
        }
        return null
    }

    /**
     * Holds the locked universe, the text left after the lead words are removed, and the
     * confidence penalty from any repair used to reach the lock.
     */
    private data class UniverseLock(val universe: String, val payload: String, val penalty: Double)

    /**
     * The first rule that matches wins. The order is: triggers in cachedUniverses order, then
     * repaired leads, then the fuel-log lead, the signal pattern, the TV pattern and the find
     * lead. An exact trigger match leaves an empty payload.
     */
    private fun lockUniverseAndStrip(norm: String): UniverseLock {
        // First try explicit triggers
        for (trigger in index.cachedUniverses) {
            val prefix = trigger.triggerNorm
            if (norm == prefix) {
                return UniverseLock(trigger.universe, "", 0.0)
            }
            if (trigger.isPrefixOnly) {
                // Prefix-only triggers must be followed by a space, so a trigger that is only the
                // start of a longer first word does not lock.
                if (norm.startsWith("$prefix ")) {
                    return UniverseLock(trigger.universe, norm.removePrefix(prefix).trim(), 0.0)
                }
            } else {
                // Non-prefix triggers match anywhere, and every occurrence is replaced with a
                // space.
                if (norm.contains(prefix)) {
                    val stripped = norm.replace(prefix, " ")
                        .replace(Regex(""), " ")
                        .trim()
                    return UniverseLock(trigger.universe, stripped, 0.0)
                }
            }
        }

        // Strip repair-matched prefixes and lock again on the canonical form.
        for (repair in index.cachedRepairs) {
            // A misheard lead is swapped for its canonical form and the text is locked again. Each
            // repair along the way adds its penalty, so chained repairs accumulate.
            if (norm.startsWith(repair.wrongNorm + " ")) {
                val remainder = norm.removePrefix(repair.wrongNorm).trim()
                val resolved = lockUniverseAndStrip((repair.canonicalNorm + " " + remainder).trim())
                return resolved.copy(penalty = resolved.penalty + repair.confidencePenalty)
            }
        }

        // The fuel-log lead is checked before the signal, TV and find patterns.
        val logMatch = LOG_LEAD_REGEX.find(norm)
        /**
         * Checked before the signal and TV patterns, so a logging lead followed by a number locks
         * to LOG_FUEL even if the text also mentions signal.
         */
        if (logMatch != null) {
            return UniverseLock("LOG_FUEL", norm.removePrefix(logMatch.value).trim(), 0.0)
        }

        /**
         * The signal and TV universes keep the full text as payload; no lead is stripped.
         */
        if (SIGNAL_PATTERN_REGEX.find(norm) != null) {
            return UniverseLock("CHECK_SIGNAL", norm, 0.0)
        }
        if (TV_PATTERN_REGEX.find(norm) != null) {
            return UniverseLock("CHECK_TV", norm, 0.0)
        }

        val findMatch = FIND_LEAD_REGEX.find(norm)
        /**
         * The find lead is stripped but no universe is assigned, the same as the final fallback.
         */
        if (findMatch != null) {
            return UniverseLock("", norm.removePrefix(findMatch.value).trim(), 0.0)
        }

        return UniverseLock("", norm, 0.0)
    }

    /**
     * Repairs for this universe or the wildcard run in sequence, so each one sees the output of
     * the previous. A repair adds its penalty once however many matches it replaces. Example:
     * penalties 0.10 and 0.12 sum to 0.22, which is capped to 0.18.
     */
    private fun applyAsrRepairs(payload: String, universe: String): Pair<String, Double> {
        var result = payload
        var penalty = 0.0
        for (repair in index.cachedRepairs) {
            if ((repair.universe == "*" || repair.universe == universe)) {
                val pattern = Regex("" + Regex.escape(repair.wrongNorm) + "")
                if (pattern.containsMatchIn(result)) {
                    result = pattern.replace(result, repair.canonicalNorm)
                    penalty += repair.confidencePenalty
                }
            }
        }
        val normalized = result
            .replace(Regex(""), " ")
            .trim()
        return Pair(normalized, minOf(penalty, 0.18))
    }

    /**
     * The prefix loop stops once the remaining text is an exact term, so a term that begins with a
     * wrapper word survives intact. Leading wrappers, then leading articles, are stripped
     * repeatedly, and trailing FILLER wrappers are stripped afterwards. The result may be empty,
     * which is why callers fall back with ifEmpty.
     */
    private fun stripWrappersAndFillers(text: String, lang: String, cache: BrainTurnCache): String {
        var current = text.trim()
        if (current.isEmpty()) return ""

        // Connector wrappers are not stripped here.
        val nonConnectorWrappers = index.cachedWrappers.filter { it.wrapperType != "LOC_CONNECTOR" }

        var changed = true
        while (changed && current.isNotEmpty()) {
            changed = false
            if (index.findExactTermCached(lang, current, cache) != null) break

            // Strip a leading wrapper, else a leading article.
            val matchedWrapper = nonConnectorWrappers.find { current == it.wrapperNorm || current.startsWith(it.wrapperNorm + " ") }
            // A wrapper matches only as the whole text or as a leading word followed by a space;
            // the first match in cachedWrappers order is used.
            if (matchedWrapper != null) {
                current = if (current == matchedWrapper.wrapperNorm) "" else current.removePrefix(matchedWrapper.wrapperNorm).trim()
                changed = true
                continue
            }

            // Articles are checked only when no wrapper matched on this round.
            val matchedArticle = ARTICLES.find { current.startsWith("$it ") }
            if (matchedArticle != null) {
                current = current.removePrefix(matchedArticle).trim()
                changed = true
                continue
            }
        }

        var changedSuffix = true
        while (changedSuffix && current.isNotEmpty()) {
            changedSuffix = false
            // The filler must follow a space, so text consisting only of a filler is never
            // stripped to empty here, and this loop does no exact-term check.
            val matchedFiller = nonConnectorWrappers.find { it.wrapperType == "FILLER" && current.endsWith(" " + it.wrapperNorm) }
            if (matchedFiller != null) {
                current = current.removeSuffix(" " + matchedFiller.wrapperNorm).trim()
                changedSuffix = true
                continue
            }
        }
        return current
    }

    /**
     * Returns the peeled modifier concept ids in spoken order together with the remaining term
     * text. A whole-phrase exact term that is not a modifier keeps the phrase whole; a
     * whole-phrase modifier still goes through peeling.
     */
    private fun extractModifiers(whatNorm: String, lang: String, cache: BrainTurnCache): Pair<List<String>, String> {
        val words = whatNorm.split(*charArrayOf()).filter { it.isNotBlank() }.toMutableList()
        if (words.isEmpty()) return Pair(emptyList(), "")

        val exactWholeCached = index.findExactTermCached(lang, whatNorm, cache)
        if (exactWholeCached != null) {
            if (!exactWholeCached.conceptId.startsWith("MOD_")) {
                return Pair(emptyList(), whatNorm)
            }
        }

        val modifiers = mutableListOf<String>()
        // At least one word is always left as the term; e.g. three words whose first two resolve
        // to modifiers yield two modifiers and a one-word term.
        while (words.size >= 2) {
            val firstToken = words.first()
            val exactToken = index.resolveTerm(firstToken, lang, cache)
            val term = exactToken.term
            if (term != null && term.conceptId.startsWith("MOD_") && exactToken.score >= 0.80) {
                modifiers.add(term.conceptId)
                words.removeAt(0)
            } else {
                break
            }
        }

        return Pair(modifiers, words.joinToString(" "))
    }

    /**
     * Only CONCEPT and PLACE adaptations resolve. A place is matched by its normalized name,
     * taking the first exact hit. The fixed 0.98 score never leads to RETRY, and modifiers are
     * never restored.
     */
    private fun buildFromAdaptation(adapt: UserVoiceAdaptation, startNs: Long, cache: BrainTurnCache): BrainParseResult? {
        val concept = when (adapt.resolvedType) {
            "CONCEPT" -> index.conceptsById[adapt.resolvedValue]
            else -> null
        }
        val place = when (adapt.resolvedType) {
            "PLACE" -> {
                val normName = HitchPhonetics.normalizeText(adapt.resolvedValue)
                index.findExactPlacesCached(normName, cache).firstOrNull()
            }
            else -> null
        }
        if (concept == null && place == null) return null

        val mode = when (adapt.universe) {
            "NAVIGATE", "LOG_FUEL" -> BrainActionMode.CONFIRM
            else -> BrainActionMode.EXEC
        }
        return BrainParseResult(
            matched = true,
            universe = adapt.universe,
            passName = "PASS_0_ADAPTATION",
            actionMode = mode,
            score = 0.98,
            elapsedMs = elapsedSince(startNs),
            concept = concept,
            place = place,
            confirmationPrompt = buildConfirmationPrompt(adapt.universe, emptyList(), concept, place)
        )
    }

    // Builds the spoken confirmation prompt for a parse result.
    private fun buildConfirmationPrompt(
        universe: String,
        modifiers: List<String>,
        concept: BrainConcept?,
        place: BrainPlace?
    ): String {
        // Only one modifier is voiced, chosen by priority: nearest, then cheapest, then free.
        val modifierStr = when {
            "MOD_NEAREST" in modifiers -> "Nearest "
            "MOD_CHEAPEST" in modifiers -> "Cheapest "
            "MOD_FREE" in modifiers -> "Free "
            else -> ""
        }
        // Ids without a listed label are lowercased with underscores turned into spaces, e.g.
        // SIGNAL_COVERAGE becomes "signal coverage".
        val conceptStr = when (val conceptId = concept?.conceptId) {
            "DUMP_POINT" -> "dump point"
            "GROCERY_FOOD" -> "groceries"
            "FUEL_STATION" -> "fuel station"
            "FUEL_DIESEL" -> "fuel station"
            "POTABLE_WATER" -> "drinking water"
            "PHARMACY" -> "pharmacy"
            "HOSPITAL" -> "hospital"
            "HARDWARE" -> "hardware store"
            "BUTCHER" -> "butcher"
            "BAKERY" -> "bakery"
            "FUEL_HIFLOW_DIESEL" -> "fuel station"
            null -> ""
            else -> conceptId.lowercase().replace('_', ' ')
        }
        val placeStr = place?.displayWithState ?: ""

        // Navigate prompts name the place first. In other universes the concept and "near" place
        // parts are joined, and when neither is present the prompt falls back to "Go ahead?".
        return if (universe == "NAVIGATE") {
            when {
                conceptStr.isNotBlank() && placeStr.isNotBlank() -> "Route to $placeStr $conceptStr — is that right?"
                placeStr.isNotBlank() -> "Navigate to $placeStr — is that right?"
                else -> "$modifierStr$conceptStr — is that right?".trim()
            }
        } else {
            val main = (modifierStr + conceptStr).trim()
            val locPart = if (placeStr.isNotBlank()) "near $placeStr" else null
            listOfNotNull(main.takeIf { it.isNotBlank() }, locPart?.takeIf { it.isNotBlank() })
                .joinToString(" ")
                .takeIf { it.isNotBlank() }
                ?.let { "$it — is that right?" }
                ?: "Go ahead?"
        }
    }

    /**
     * Integer division truncates to whole milliseconds, e.g. 1,999,999 ns is 1 ms, and the result
     * is never negative.
     */
    private fun elapsedSince(startNs: Long): Long = kotlin.math.max((System.nanoTime() - startNs) / 1_000_000L, 0L)
}

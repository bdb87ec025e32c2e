/*
 * Turns one or more speech-recognition hypotheses into a single ParsedIntentResult, trying cheap
 * fixed-phrase matches before any model. routeNBest strips wake words first. If a brain engine was
 * supplied, it then tries exact operational phrases and the engine's N-best parse. Next it scans
 * every hypothesis with the phrase guardrails, compound POI navigation, "navigate to" prefixes and
 * glossary slang. After that, a fragment gate can stop chatter before the meaning translator or
 * the plain intent parser runs, and a fatigue-idiom check can rescue an empty model answer. Most
 * accepted results pass through HitchIntentNormalizer with one town resolver, which is fetched
 * from its provider once per call.
 */
package studio.calvaro.hitchnav.core.voice

import studio.calvaro.hitchnav.core.brain.BrainIntentBridge
import studio.calvaro.hitchnav.core.brain.BrainTailPlaceRecovery
import studio.calvaro.hitchnav.core.brain.HitchBrainEngine

/**
 * Routes voice hypotheses to a [ParsedIntentResult].
 *
 * Order: exact Tier 0 phrases and the brain engine (when present) → Tier 0 guardrails and glossary
 * slang → fragment gate → meaning translator → intent parser.
 */
class HitchIntentRouter private constructor(
    private val townResolverProvider: () -> AuTownResolver,
    private val intentParser: suspend (String) -> ParsedIntentResult,
    private val meaningTranslator: (suspend (List<String>, String, List<Pair<String, String>>) -> ParsedIntentResult)? = null,
    private val rvGlossaryProvider: () -> RvGlossary = { RvGlossary.cachedOrDefault },
    private val brainEngine: HitchBrainEngine? = null,
) {
    /** Uses the cached town resolver and no meaning translator or brain engine. */
    constructor(
        intentParser: suspend (String) -> ParsedIntentResult,
    ) : this(
        townResolverProvider = { AuTownResolver.cachedOrEmpty },
        intentParser = intentParser,
        brainEngine = null,
    )

    /** Falls back to an UNKNOWN result when nothing in Tier 0 or the brain engine matches. */
    constructor(
        townResolverProvider: () -> AuTownResolver = { AuTownResolver.cachedOrEmpty },
        brainEngine: HitchBrainEngine? = null,
    ) : this(
        townResolverProvider = townResolverProvider,
        intentParser = {
            ParsedIntentResult(
                status = IntentParseStatus.UNKNOWN,
                toolName = "UNKNOWN",
                argsJson = "{}",
                latencyMs = 0,
                stageTimings = "Did not match a known driving command.",
            )
        },
        meaningTranslator = null,
        brainEngine = brainEngine,
    )

    // Single-utterance entry point. It wraps the text in a one-element list, so it goes through
    // exactly the same tiers as routeNBest, including wake-word stripping and the empty-input
    // result.
    suspend fun route(
        utterance: String,
        context: VoiceRoutingContext = VoiceRoutingContext(),
    ): ParsedIntentResult =
        routeNBest(listOf(utterance), context)

    // Hypotheses are treated best-first. The first non-blank one becomes raw, which feeds the
    // exact tier, the fragment gate, the plain parser and normalization. The brain engine, the
    // guardrail scan, the translator and the fatigue check all see the whole stripped list.
    // learnedExamples reach only the meaning translator and are unused when none is configured.
    suspend fun routeNBest(
        hypotheses: List<String>,
        context: VoiceRoutingContext = VoiceRoutingContext(),
        learnedExamples: List<Pair<String, String>> = emptyList(),
    ): ParsedIntentResult {
        // Wake words are removed before anything else, and every later step works on this stripped
        // list rather than on the caller's hypotheses.
        val stripped = VoiceTranscriptUtils.stripWakeAll(hypotheses)
        // Picks the first stripped hypothesis that is not blank. orEmpty turns "none found",
        // including an empty input list, into an empty string.
        val raw = stripped.firstNotNullOfOrNull { it.takeIf { value -> value.isNotBlank() } }.orEmpty()
        // Nothing usable was heard, so a zero-latency UNKNOWN is returned without consulting the
        // resolver, the engine or any model.
        if (raw.isEmpty()) {
            return ParsedIntentResult(
                status = IntentParseStatus.UNKNOWN,
                toolName = "UNKNOWN",
                argsJson = "{}",
                latencyMs = 0,
                stageTimings = "Empty utterance.",
            )
        }
        // Fetched once and reused by every tier and by normalization, so one call never mixes two
        // resolvers.
        val townResolver = townResolverProvider()
        // With a brain engine, exact operational phrases win first, then the engine's N-best parse.
        if (brainEngine != null) {
            // Exact phrases are checked against raw only, and before the engine, so fixed commands
            // such as "cancel route" or a detour "yes" are never reinterpreted by the engine.
            // Without a brain engine this step is skipped, and the guardrail scan below matches
            // the same phrases.
            matchExactOperationalTier0(raw, context)?.let { exact ->
                return HitchIntentNormalizer.normalizeResult(exact, context, raw, townResolver)
            }
            // The engine receives every stripped hypothesis, the active locale and the user's
            // position from the context.
            val brainResult = brainEngine.parseNBest(
                hypotheses = stripped,
                lang = ActiveVoiceLocaleProvider.current(),
                userLat = context.userLat,
                userLon = context.userLon,
            )
            // An unmatched engine result is dropped and routing falls through to the guardrails,
            // so the engine can add matches but never blocks the later tiers.
            if (brainResult.matched) {
                // The bridge reshapes the engine result with raw as the utterance text, and
                // normalization then applies the same town and context rules as every other tier.
                val bridged = BrainIntentBridge.toParsedIntentResult(brainResult, raw)
                return HitchIntentNormalizer.normalizeResult(bridged, context, raw, townResolver)
            }
        }

        // A guardrail hit with a place wins at once; otherwise the first intent-only hit is kept.
        var intentOnlyResult: ParsedIntentResult? = null
        // Remembers which hypothesis produced the kept intent-only hit, so normalization later
        // sees the text that actually matched rather than raw.
        var intentOnlyCandidate: String? = null
        // Every hypothesis is tried in order, not just raw, so a command heard clearly only in a
        // lower-ranked transcription can still match.
        for (candidate in stripped) {
            // Blank hypotheses are skipped through continue inside ifBlank. A null guardrail
            // result on the next line also moves on to the next hypothesis.
            val trimmed = candidate.ifBlank { continue }
            val guardrail = matchTier0Guardrail(trimmed, context, townResolver) ?: continue
            // Only a frame that names a place counts as a complete hit. tier0FindStopTool always
            // builds its frame with place = null, so a "nearest water" hit is merely kept. A later
            // hypothesis whose glossary or compound-POI frame names a town beats it.
            val guardrailPlace = guardrail.meaningFrame?.place
            if (!guardrailPlace.isNullOrBlank()) {
                // Normalized with the matching hypothesis, not raw, so the normalizer reads the
                // same words the guardrail matched.
                return HitchIntentNormalizer.normalizeResult(guardrail, context, trimmed, townResolver)
            }
            // Among placeless hits the earliest wins. Later placeless hits are ignored, but the
            // loop keeps looking for a placed one.
            if (intentOnlyResult == null) {
                intentOnlyResult = guardrail
                intentOnlyCandidate = trimmed
            }
        }
        // Reached only when no hypothesis produced a frame with a place. The earliest placeless
        // guardrail hit is returned before the fragment gate or any model runs.
        intentOnlyResult?.let {
            return HitchIntentNormalizer.normalizeResult(
                it,
                context,
                intentOnlyCandidate ?: raw,
                townResolver,
            )
        }

        // Only raw is gated. When the gate rejects it, the call ends with UNKNOWN labelled
        // fragment_gate:rejected. The translator, the parser and the fatigue rescue never run, so
        // a fatigue idiom inside a rejected fragment is not rescued.
        if (!SpeechFragmentGate.shouldTranslate(raw)) {
            // stageTimings keeps at most the first 40 characters of raw, the same truncation every
            // tier-0 result uses.
            return ParsedIntentResult(
                status = IntentParseStatus.UNKNOWN,
                toolName = "UNKNOWN",
                argsJson = "{}",
                latencyMs = 0,
                rawResponse = "fragment_gate:rejected",
                stageTimings = "tier=gate, query=${raw.take(40)}",
                errorMessage = "Fragment or chatter ignored before model.",
            )
        }

        // A configured translator replaces the plain parser outright; it sees every stripped
        // hypothesis, the active locale and learnedExamples. intentParser(raw) runs only when no
        // translator was supplied, because invoke returns a non-null result.
        val translated = meaningTranslator?.invoke(
            stripped,
            ActiveVoiceLocaleProvider.current(),
            learnedExamples,
        ) ?: intentParser(raw)
        // Model output is normalized before the fatigue check, so the check tests the normalized
        // status and frame.
        val base = HitchIntentNormalizer.normalizeResult(translated, context, raw, townResolver)
        val meaning = base.meaningFrame
        if ((meaning?.isNone == true || base.status == IntentParseStatus.UNKNOWN) &&
            base.status != IntentParseStatus.ERROR &&
            base.status != IntentParseStatus.NOT_READY &&
            hasDriverFatigueIdiom(stripped)
        ) {
            // Fixed DRIVER_STATE frame with no place and confidence 0.9.
            val rescued = MeaningFrame(
                false,
                intent = "DRIVER_STATE",
                concepts = listOf("DRIVER", "FATIGUED"),
                place = null,
                "NOW",
                null,
                languageDetected = ActiveVoiceLocaleProvider.current(),
                confidence = 0.9f,
            )
            // Built straight from the frame and not re-normalized. It keeps the model's latency,
            // uses the frame's JSON as cache key, and appends rescued=fatigue_idiom to the model's
            // stage timings so the override is visible.
            return MeaningFrameIntentBridge.toParsedIntentResult(
                validation = MeaningFrameValidation(frame = rescued, isValid = true),
                latencyMs = base.latencyMs,
                cacheKey = rescued.toJson(),
                routingSummary = "${base.stageTimings}, rescued=fatigue_idiom",
            )
        }
        // The normalized model result, returned whenever the fatigue rescue did not apply.
        return base
    }

    // Runs only when a brain engine exists. It checks conversational replies, walkaround commands
    // while a walkaround is active, detour answers while a detour is pending, and a fixed table of
    // operational phrases; null means no exact match. It has no POI, navigation, glossary or
    // voice-control matching, so those utterances still reach the brain engine.
    private fun matchExactOperationalTier0(raw: String, context: VoiceRoutingContext): ParsedIntentResult? {
        val normalized = expandContractions(
            raw.trim().lowercase()
                .replace('\u2018', '\'')
                .replace('\u2019', '\''),
        )
            .replace('-', ' ')
            .replace(PUNCTUATION_REGEX, "")
            .replace(WHITESPACE_REGEX, " ")
            .trim()
        // An utterance made only of punctuation normalizes to empty and matches nothing.
        if (normalized.isEmpty()) return null

        // Conversational replies are checked first, so a greeting or mic test always gets a spoken
        // reply rather than a tool, whatever the walkaround or detour state.
        conversationalReplyFor(normalized)?.let { reply ->
            return ParsedIntentResult(
                status = IntentParseStatus.CONVERSATIONAL,
                toolName = "CONVERSATIONAL",
                argsJson = "{}",
                latencyMs = 0,
                rawResponse = "tier0:conversational",
                stageTimings = "tier=0, query=${raw.take(40)}",
                assistantReply = reply,
                intent = HitchVoiceIntent.AssistantReply(reply),
            )
        }

        // During a walkaround, "next", "done" and "checked" advance it, "skip" skips, and "repeat"
        // or "say that again" repeat. Outside a walkaround these words fall through to the table
        // below, which has no entry for them.
        if (context.isWalkaroundActive) {
            when (normalized) {
                "next step", "next" -> {
                    return tier0Tool(
                        toolName = "walkaround_check",
                        args = mapOf("action" to "next"),
                        raw = raw,
                    )
                }
                "repeat step", "repeat" -> {
                    return tier0Tool(
                        toolName = "walkaround_check",
                        args = mapOf("action" to "repeat"),
                        raw = raw,
                    )
                }
                "skip step", "skip" -> {
                    return tier0Tool(
                        toolName = "walkaround_check",
                        args = mapOf("action" to "skip"),
                        raw = raw,
                    )
                }
                "say that again" -> {
                    return tier0Tool(
                        toolName = "walkaround_check",
                        args = mapOf("action" to "repeat"),
                        raw = raw,
                    )
                }
                "done" -> {
                    return tier0Tool(
                        toolName = "walkaround_check",
                        args = mapOf("action" to "next"),
                        raw = raw,
                    )
                }
                "checked" -> {
                    return tier0Tool(
                        toolName = "walkaround_check",
                        args = mapOf("action" to "next"),
                        raw = raw,
                    )
                }
            }
        }

        // "yes" and "no" style answers map to confirm_detour only while a detour is pending;
        // otherwise they match nothing in this method.
        if (context.hasPendingDetour) {
            when (normalized) {
                "accept detour", "take detour", "take the detour" -> return tier0Tool(
                    toolName = "confirm_detour",
                    args = mapOf("accept" to true),
                    raw = raw,
                )
                "decline detour" -> return tier0Tool(
                    toolName = "confirm_detour",
                    args = mapOf("accept" to false),
                    raw = raw,
                )
                "stay on route" -> return tier0Tool(
                    toolName = "confirm_detour",
                    args = mapOf("accept" to false),
                    raw = raw,
                )
                "yes", "yeah", "yep" -> return tier0Tool(
                    toolName = "confirm_detour",
                    args = mapOf("accept" to true),
                    raw = raw,
                )
                "no", "nah", "nope" -> return tier0Tool(
                    toolName = "confirm_detour",
                    args = mapOf("accept" to false),
                    raw = raw,
                )
            }
        }
        // Context-free operational phrases. "camp mode" maps to set_towing_mode with mode "solo",
        // and a plain "backtrack" sends no label.
        return when (normalized) {
            "trip guardian", "open guardian" -> tier0Tool(
                "guardian_action",
                mapOf("action" to "open"),
                raw,
            )
            "guardian check in", "check me in", "check in", "im okay", "im safe" -> tier0Tool(
                "guardian_action",
                mapOf("action" to "check_in"),
                raw,
            )
            "mark my car", "mark my rig", "mark rig" -> tier0Tool(
                "mark_spot",
                mapOf("label" to "My Rig"),
                raw,
            )
            "mark my camp", "mark camp" -> tier0Tool(
                "mark_spot",
                mapOf("label" to "My Camp"),
                raw,
            )
            "mark spot", "mark this spot" -> tier0Tool(
                "mark_spot",
                mapOf("label" to "Marked Spot"),
                raw,
            )
            "off grid for 72 hours", "going off grid for 72 hours", "going offgrid for 72 hours", "bush camp 72 hours" -> tier0Tool(
                "guardian_action",
                mapOf("action" to "bush_72h"),
                raw,
            )
            "off grid for 48 hours", "going off grid for 48 hours", "going offgrid for 48 hours", "bush camp 48 hours" -> tier0Tool(
                "guardian_action",
                mapOf("action" to "bush_48h"),
                raw,
            )
            "camped for the night", "camped for tonight", "im camped for the night" -> tier0Tool(
                "guardian_action",
                mapOf("action" to "daily_camp"),
                raw,
            )
            "pause guardian", "stop guardian", "turn off guardian" -> tier0Tool(
                "guardian_action",
                mapOf("action" to "pause"),
                raw,
            )
            "camp mode" -> tier0Tool("set_towing_mode", mapOf("mode" to "solo"), raw)
            "backtrack", "backtrack to my spot", "backtrack to spot" -> tier0Tool(
                "backtrack",
                emptyMap(),
                raw,
            )
            "cancel route", "cancel navigation", "stop navigation" -> tier0Tool("cancel_route", emptyMap(), raw)
            else -> null
        }
    }

    // Runs once per hypothesis, and the order of steps decides ties. It tries conversational
    // replies, then walkaround or voice-control words, then detour answers, compound POI
    // navigation, "navigate to"-style prefixes and "add X to trip" stops. After that come the
    // fixed phrase table and finally glossary slang. Only compound navigation and glossary slang
    // can return a frame that names a place. Returns null when nothing matches.
    private fun matchTier0Guardrail(
        raw: String,
        context: VoiceRoutingContext,
        townResolver: AuTownResolver,
    ): ParsedIntentResult? {
        // Same normalization as the exact tier. "wheres" and "where is" both appear in the tables,
        // because expansion only rewrites forms that still had an apostrophe.
        val normalized = expandContractions(
            raw.trim().lowercase()
                .replace('\u2018', '\'')
                .replace('\u2019', '\''),
        )
            .replace('-', ' ')
            .replace(PUNCTUATION_REGEX, "")
            .replace(WHITESPACE_REGEX, " ")
            .trim()
        if (normalized.isEmpty()) return null

        conversationalReplyFor(normalized)?.let { reply ->
            return ParsedIntentResult(
                status = IntentParseStatus.CONVERSATIONAL,
                toolName = "CONVERSATIONAL",
                argsJson = "{}",
                latencyMs = 0,
                rawResponse = "tier0:conversational",
                stageTimings = "tier=0, query=${raw.take(40)}",
                assistantReply = reply,
                intent = HitchVoiceIntent.AssistantReply(reply),
            )
        }

        // While a walkaround is active, its words claim "repeat" and "say that again". Otherwise
        // the else branch maps those words, plus the mute and unmute phrases, to voice_control.
        if (context.isWalkaroundActive) {
            when (normalized) {
                "next step", "next" -> {
                    return tier0Tool(
                        toolName = "walkaround_check",
                        args = mapOf("action" to "next"),
                        raw = raw,
                    )
                }
                "repeat step", "repeat" -> {
                    return tier0Tool(
                        toolName = "walkaround_check",
                        args = mapOf("action" to "repeat"),
                        raw = raw,
                    )
                }
                "skip step", "skip" -> {
                    return tier0Tool(
                        toolName = "walkaround_check",
                        args = mapOf("action" to "skip"),
                        raw = raw,
                    )
                }
                "say that again" -> {
                    return tier0Tool(
                        toolName = "walkaround_check",
                        args = mapOf("action" to "repeat"),
                        raw = raw,
                    )
                }
                "done" -> {
                    return tier0Tool(
                        toolName = "walkaround_check",
                        args = mapOf("action" to "next"),
                        raw = raw,
                    )
                }
                "checked" -> {
                    return tier0Tool(
                        toolName = "walkaround_check",
                        args = mapOf("action" to "next"),
                        raw = raw,
                    )
                }
            }
        } else {
            when (normalized) {
                "say that again" -> return tier0Tool("voice_control", mapOf("action" to "repeat"), raw)
                "repeat last", "repeat" -> return tier0Tool("voice_control", mapOf("action" to "repeat"), raw)
                "be quiet", "mute", "quiet" -> return tier0Tool("voice_control", mapOf("action" to "mute"), raw)
                "unmute", "speak up" -> return tier0Tool("voice_control", mapOf("action" to "unmute"), raw)
            }
        }

        // Same detour rules as the exact tier: short yes or no answers count only while a detour
        // is pending.
        if (context.hasPendingDetour) {
            when (normalized) {
                "accept detour", "take detour", "take the detour" -> return tier0Tool(
                    toolName = "confirm_detour",
                    args = mapOf("accept" to true),
                    raw = raw,
                )
                "decline detour" -> return tier0Tool(
                    toolName = "confirm_detour",
                    args = mapOf("accept" to false),
                    raw = raw,
                )
                "stay on route" -> return tier0Tool(
                    toolName = "confirm_detour",
                    args = mapOf("accept" to false),
                    raw = raw,
                )
                "yes", "yeah", "yep" -> return tier0Tool(
                    toolName = "confirm_detour",
                    args = mapOf("accept" to true),
                    raw = raw,
                )
                "no", "nah", "nope" -> return tier0Tool(
                    toolName = "confirm_detour",
                    args = mapOf("accept" to false),
                    raw = raw,
                )
            }
        }

        // Gets the original hypothesis rather than the normalized text, along with the resolver
        // and the position. Any non-null parse returns at once as navigate_to with a NAVIGATE
        // frame.
        CompoundPoiNavParser.parseUtterance(
            utterance = raw,
            townResolver = townResolver,
            userLat = context.userLat,
            userLon = context.userLon,
        )?.let { compound ->
            return tier0CompoundPoiNav(compound, raw)
        }

        // Plain "navigate to X" phrases only when X is not a POI query.
        if (!POI_QUERY_KEYWORD_REGEX.containsMatchIn(normalized)) {
            // Each length check is one character longer than its prefix, so the destination is
            // never empty. The destination is the lowercased, punctuation-free remainder:
            // "Navigate to Alice Springs." gives "alice springs".
            when {
                normalized.startsWith("navigate to ") && normalized.length > 12 -> {
                    val destination = normalized.removePrefix("navigate to ").trim()
                    return tier0Tool("navigate_to", mapOf("destination" to destination), raw)
                }
                normalized.startsWith("guide me to ") && normalized.length > 12 -> {
                    val destination = normalized.removePrefix("guide me to ").trim()
                    return tier0Tool("navigate_to", mapOf("destination" to destination), raw)
                }
                normalized.startsWith("take me to ") && normalized.length > 11 -> {
                    val destination = normalized.removePrefix("take me to ").trim()
                    return tier0Tool("navigate_to", mapOf("destination" to destination), raw)
                }
                normalized.startsWith("route to ") && normalized.length > 9 -> {
                    val destination = normalized.removePrefix("route to ").trim()
                    return tier0Tool("navigate_to", mapOf("destination" to destination), raw)
                }
                normalized.startsWith("directions to ") && normalized.length > 14 -> {
                    val destination = normalized.removePrefix("directions to ").trim()
                    return tier0Tool("navigate_to", mapOf("destination" to destination), raw)
                }
            }
        }

        // "add X to trip" and "add X as a stop" both produce add_stop with the text between the
        // fixed words. The isNotEmpty check keeps a blank place from producing a stop.
        if (normalized.startsWith("add ") && normalized.endsWith(" to trip")) {
            val place = normalized.removePrefix("add ").removeSuffix(" to trip").trim()
            if (place.isNotEmpty()) {
                return tier0Tool("add_stop", mapOf("place" to place), raw)
            }
        }
        if (normalized.startsWith("add ") && normalized.endsWith(" as a stop")) {
            val place = normalized.removePrefix("add ").removeSuffix(" as a stop").trim()
            if (place.isNotEmpty()) {
                return tier0Tool("add_stop", mapOf("place" to place), raw)
            }
        }

        // Water and dump-point questions go through tier0FindStopTool, so they carry a FIND_STOP
        // frame with concepts. Hospital and "sos" phrases map to medical_emergency, and everything
        // else here is a bare tool call. Anything not listed falls through to glossary slang
        // matching.
        return when (normalized) {
            "where is the nearest water", "nearest water", "find water", "wheres the nearest water",
            "drinking water nearby",
            -> tier0FindStopTool(
                toolName = "find_camp",
                args = mapOf("amenities" to listOf("water")),
                concepts = listOf("WATER"),
                raw = raw,
            )
            "nearest dump point", "dump point nearby", "find dump point", "wheres the nearest dump point",
            "where is the nearest dump point", "find the nearest dump point",
            "wheres the nearest dump point to me", "find me the nearest dump point",
            -> tier0FindStopTool(
                toolName = "find_camp",
                args = mapOf("amenities" to listOf("dump_point")),
                concepts = listOf("DUMP_POINT"),
                raw = raw,
            )
            "find camp nearby", "find a camp nearby", "nearest camp", "camps nearby" -> tier0FindStopTool(
                toolName = "find_camp",
                args = emptyMap(),
                concepts = listOf("CAMP"),
                raw = raw,
            )
            "off grid for 72 hours", "going off grid for 72 hours", "going offgrid for 72 hours", "bush camp 72 hours" -> tier0Tool(
                "guardian_action",
                mapOf("action" to "bush_72h"),
                raw,
            )
            "off grid for 48 hours", "going off grid for 48 hours", "going offgrid for 48 hours", "bush camp 48 hours" -> tier0Tool(
                "guardian_action",
                mapOf("action" to "bush_48h"),
                raw,
            )
            "camped for the night", "camped for tonight", "im camped for the night" -> tier0Tool(
                "guardian_action",
                mapOf("action" to "daily_camp"),
                raw,
            )
            "pause guardian", "stop guardian", "turn off guardian" -> tier0Tool(
                "guardian_action",
                mapOf("action" to "pause"),
                raw,
            )
            "guardian check in", "check me in", "check in", "im okay", "im safe" -> tier0Tool(
                "guardian_action",
                mapOf("action" to "check_in"),
                raw,
            )
            "mark spot", "mark this spot" -> tier0Tool(
                "mark_spot",
                mapOf("label" to "Marked Spot"),
                raw,
            )
            "mark my car", "mark my rig", "mark rig" -> tier0Tool(
                "mark_spot",
                mapOf("label" to "My Rig"),
                raw,
            )
            "mark my camp", "mark camp" -> tier0Tool(
                "mark_spot",
                mapOf("label" to "My Camp"),
                raw,
            )
            "trip guardian", "open guardian" -> tier0Tool(
                "guardian_action",
                mapOf("action" to "open"),
                raw,
            )
            "find a hospital", "i need a hospital", "nearest hospital", "medical emergency", "emergency medical", "sos" -> tier0Tool(
                "medical_emergency",
                emptyMap(),
                raw,
            )
            // Antenna Director
            "antenna director", "open antenna director" -> tier0Tool("antenna_director", emptyMap(), raw)
            "vast dish", "vast dish angles", "vast satellite angles", "point my vast dish", "point my satellite dish" -> tier0Tool(
                "antenna_director",
                mapOf("mode" to "vast"),
                raw,
            )
            "tv antenna", "point my tv antenna", "find tv tower", "which way for tv", "which way is the tv tower" -> tier0Tool(
                "antenna_director",
                mapOf("mode" to "tv"),
                raw,
            )
            // UHF
            "who is on uhf", "whos on uhf", "anyone on uhf nearby", "is anyone on uhf nearby" -> tier0Tool(
                "uhf_action",
                mapOf("action" to "nearby"),
                raw,
            )
            "go on air", "put me on air", "put me on air for a yarn", "say gday on uhf" -> tier0Tool(
                "uhf_action",
                mapOf("action" to "on_air"),
                raw,
            )
            "go off air", "off air", "take me off air" -> tier0Tool(
                "uhf_action",
                mapOf("action" to "off_air"),
                raw,
            )
            "check coverage", "do i have coverage here", "mobile coverage", "check signal" -> tier0Tool(
                "check_coverage",
                emptyMap(),
                raw,
            )
            "camp mode" -> tier0Tool(
                toolName = "set_towing_mode",
                args = mapOf("mode" to "solo"),
                raw = raw,
            )
            "backtrack", "backtrack to my spot", "backtrack to spot" -> tier0Tool(
                toolName = "backtrack",
                args = emptyMap(),
                raw = raw,
            )
            "backtrack to camp", "backtrack to my camp" -> tier0Tool(
                toolName = "backtrack",
                args = mapOf("label" to "Camp"),
                raw = raw,
            )
            "backtrack to rig", "backtrack to my rig", "backtrack to car" -> tier0Tool(
                toolName = "backtrack",
                args = mapOf("label" to "Rig"),
                raw = raw,
            )
            "cancel route", "cancel navigation", "stop navigation" -> tier0Tool("cancel_route", emptyMap(), raw)
            else -> matchGlossarySlangTier0(raw, normalized, townResolver, context)
        }
    }

    // Used only when no fixed phrase matched. Returns null for definition questions,
    // multi-constraint requests, mixed POI kinds, and POI terms that have neither a stop cue nor a
    // resolvable town, leaving those to the model tiers. Otherwise it returns either a fatigue
    // DRIVER_STATE frame or a FIND_STOP frame.
    private fun matchGlossarySlangTier0(
        rawUtterance: String,
        normalized: String,
        townResolver: AuTownResolver,
        context: VoiceRoutingContext,
    ): ParsedIntentResult? {
        // Terms are matched on the unnormalized hypothesis, so their matched ranges index into
        // rawUtterance, which extractGlossaryTown relies on when it blanks them out.
        val matches = rvGlossaryProvider().matchTerms(rawUtterance)
        if (matches.isEmpty()) return null
        // Utterances that open with "what is", "define" and similar phrases ask about a term
        // itself, so they are left to the model.
        if (GLOSSARY_DEFINITION_QUESTION_REGEX.containsMatchIn(normalized)) return null
        // Requests with extra constraints, such as with/without, price words, coverage or carrier
        // names, need more than this tier fills in, so they are left to the model.
        if (GLOSSARY_MULTISLOT_FILTER_REGEX.containsMatchIn(normalized)) return null

        // A fatigue term wins unless the utterance also contains a POI cue. With a cue such as
        // "find" or "nearest", the POI handling below runs instead.
        val fatigueMatch = matches.firstOrNull { it.entry.concepts.contains("FATIGUE") }
        if (fatigueMatch != null && !GLOSSARY_POI_INTENT_CUE_REGEX.containsMatchIn(normalized)) {
            val frame = MeaningFrame(
                false,
                intent = "DRIVER_STATE",
                concepts = listOf("DRIVER", "FATIGUE"),
                place = null,
                "NOW",
                null,
                languageDetected = ActiveVoiceLocaleProvider.current(),
                confidence = 0.96f,
            )
            // cacheKey and routingSummary both carry the matched glossary term.
            return MeaningFrameIntentBridge.toParsedIntentResult(
                validation = MeaningFrameValidation(frame = frame, isValid = true),
                latencyMs = 0,
                cacheKey = "tier0:rv_glossary:${fatigueMatch.entry.term}",
                routingSummary = "tier=0, glossary=${fatigueMatch.entry.term}",
            )
        }

        // POI matches are terms tagged FIND_STOP or carrying a poiKind. EV_CHARGER terms never
        // produce a result in this tier.
        val poiMatches = matches.filter { it.entry.intent == "FIND_STOP" || it.entry.poiKind != null }
            .filterNot { it.entry.poiKind == "EV_CHARGER" }
        if (poiMatches.isEmpty()) return null

        // If the terms point at two different poiKinds, the request is ambiguous and is left to
        // the model. Terms without a poiKind do not count toward this check.
        val poiKinds = poiMatches.mapNotNull { it.entry.poiKind }.distinct()
        if (poiKinds.size > 1) return null

        // Town extraction runs before the cue check, so slang followed by a known town is accepted
        // without a cue. With neither a cue nor a town, the utterance is treated as not a request.
        val town = extractGlossaryTown(rawUtterance, poiMatches, townResolver, context)
        val hasStopCue = GLOSSARY_STOP_CUE_REGEX.containsMatchIn(normalized)
        if (!hasStopCue && town == null) return null

        // LinkedHashSet merges the concepts of all POI matches without duplicates, keeping
        // first-seen order.
        val concepts = LinkedHashSet<String>()
        poiMatches.forEach { concepts += it.entry.concepts }
        // The primary match is used only for the cache key and the summary. It prefers a term with
        // a non-blank brand, then one with a subcategory, then the first match. The frame's own
        // brand and subCategory are chosen separately, each as the first non-null value.
        val brand = poiMatches.firstOrNull { !it.entry.brand.isNullOrBlank() }
        val subCategory = poiMatches.firstOrNull { !it.entry.subCategory.isNullOrBlank() }
        val primary = brand ?: subCategory ?: poiMatches.first()
        // place is the extracted town or null. The summary prints town=GPS when no town was found.
        val frame = MeaningFrame(
            false,
            intent = "FIND_STOP",
            concepts = concepts.toList(),
            place = town,
            "NOW",
            null,
            languageDetected = ActiveVoiceLocaleProvider.current(),
            confidence = 0.95f,
            supplyCategory = poiMatches.firstNotNullOfOrNull { it.entry.subCategory },
            supplyBrand = poiMatches.firstNotNullOfOrNull { it.entry.brand },
        )
        return MeaningFrameIntentBridge.toParsedIntentResult(
            validation = MeaningFrameValidation(frame = frame, isValid = true),
            latencyMs = 0,
            cacheKey = "tier0:rv_glossary:${primary.entry.term}",
            routingSummary = "tier=0, glossary=${primary.entry.term}, town=${town ?: "GPS"}",
        )
    }

    // Looks for a town in what remains after the glossary terms are removed. It tries the text
    // after the last place word, the text with fillers removed, the first three, two and one
    // tokens, then candidates from the last token; the first one the resolver recognizes wins,
    // otherwise null. Example: for "find a servo near Dubbo" with a term at 7..11, this yields
    // "find a near Dubbo", and "Dubbo" is tried first.
    private fun extractGlossaryTown(
        rawUtterance: String,
        matches: List<RvGlossaryMatch>,
        townResolver: AuTownResolver,
        context: VoiceRoutingContext,
    ): String? {
        // Blank out the glossary terms, then look for a known town in what remains.
        val stripped = buildString {
            // cursor marks how much of rawUtterance has been copied. Sorting the matches by start
            // keeps copying strictly left to right.
            var cursor = 0
            matches.sortedBy { it.matchedRange.first }.forEach { match ->
                if (match.matchedRange.first > cursor) {
                    // Text between the previous match and this one is kept. Each match is replaced
                    // by one space, so the words on either side never fuse.
                    append(rawUtterance, cursor, match.matchedRange.first)
                }
                append(' ')
                // coerceAtLeast keeps an overlapping or nested match from moving the cursor
                // backwards and copying text twice.
                cursor = (match.matchedRange.last + 1).coerceAtLeast(cursor)
            }
            // Whatever follows the last match is kept.
            if (cursor < rawUtterance.length) {
                append(rawUtterance, cursor, rawUtterance.length)
            }
        }
            .replace(Regex("[?!.,'\"]+"), " ")
            .replace(WHITESPACE_REGEX, " ")
            .trim()
        // The utterance held nothing but glossary terms and punctuation, so there is no town to
        // find.
        if (stripped.isEmpty()) return null

        // A trailing please, thanks, mate or now is dropped so it is not read as part of a town
        // name.
        val cleaned = stripped.replace(GLOSSARY_TRAILING_POLITE_REGEX, "").trim()
            .replace(WHITESPACE_REGEX, " ")
        if (cleaned.isEmpty()) return null

        // Only the last place-word hit is used: in "near the servo in Dubbo" the tail is the text
        // after "in". If that tail is not a known town, the broader attempts below follow.
        GLOSSARY_TOWN_PREP_REGEX.findAll(cleaned).lastOrNull()?.let { hit ->
            val tail = cleaned.substring(hit.range.last + 1)
            resolveTownCandidate(townResolver, context, tail)?.let { return it }
        }
        // Every filler word is replaced by a space. The leftover spaces are collapsed inside
        // resolveTownCandidate.
        resolveTownCandidate(
            townResolver,
            context,
            GLOSSARY_STRIP_FILLERS_REGEX.replace(cleaned, " "),
        )?.let { return it }
        // Longest leading phrase first, up to three tokens, so a multi-word town name is preferred
        // over its first word alone.
        val tokens = cleaned.split(' ').filter { it.isNotBlank() }
        for (count in minOf(3, tokens.size) downTo 1) {
            resolveTownCandidate(townResolver, context, tokens.take(count).joinToString(" "))?.let { return it }
        }
        // Last resort: each candidate that BrainTailPlaceRecovery.gluedNearRemainderCandidates
        // derives from the final token is tried in order.
        tokens.lastOrNull()?.let { tail ->
            BrainTailPlaceRecovery.gluedNearRemainderCandidates(tail).forEach { remainder ->
                resolveTownCandidate(townResolver, context, remainder)?.let { return it }
            }
        }
        return null
    }

    // Every town candidate passes through here. It trims trailing politeness and extra spaces,
    // rejects text with fewer than two letters or that is a single stopword, then asks the
    // resolver using the user's position. Null means no known town.
    private fun resolveTownCandidate(
        townResolver: AuTownResolver,
        context: VoiceRoutingContext,
        candidate: String,
    ): String? {
        val cleaned = GLOSSARY_TRAILING_POLITE_REGEX.replace(candidate, "").trim()
            .replace(WHITESPACE_REGEX, " ")
        // Counting letters rather than characters rejects inputs like "5" or "a 1" before they
        // reach the resolver.
        if (cleaned.count { it.isLetter() } < 2) return null
        // Compared in lowercase against single words, so only a candidate that is exactly one
        // stopword is rejected; "for the" passes this check.
        if (cleaned.lowercase() in NON_TOWN_STOPWORDS) return null
        return townResolver.lookupKnownTownName(cleaned, context.userLat, context.userLon)
    }

    // Applies every CONTRACTIONS rule in list order.
    private fun expandContractions(text: String): String {
        var value = text
        CONTRACTIONS.forEach { (pattern, replacement) ->
            value = value.replace(pattern, replacement)
        }
        return value
    }

    // Builds a MATCHED navigate_to result for a compound POI query. Its frame has intent NAVIGATE,
    // the kind's concepts, the anchor town as place and confidence 0.98. When an anchor town
    // exists, the guardrail loop returns this result at once because its frame has a place.
    private fun tier0CompoundPoiNav(compound: CompoundPoiNavQuery, raw: String): ParsedIntentResult {
        val frame = MeaningFrame(
            false,
            intent = "NAVIGATE",
            concepts = compound.kind.concepts,
            place = compound.anchorTown,
            "NOW",
            null,
            languageDetected = ActiveVoiceLocaleProvider.current(),
            confidence = 0.98f,
        )
        // buildMap keeps insertion order. destination and query are always put, while place,
        // brand, category and the anchor coordinates appear only when present.
        val args = buildMap<String, Any?> {
            put("destination", compound.fallbackDestinationLabel)
            compound.anchorTown?.let { put("place", it) }
            compound.brand?.let { put("brand", it) }
            put("query", compound.noun)
            compound.kind.supplyCategory?.let { put("category", it) }
            // Latitude and longitude are added together or not at all.
            compound.anchorCoord?.let {
                put("anchor_lat", it.lat)
                put("anchor_lon", it.lon)
            }
        }
        // argumentsJson and voiceIntent are built from the same args map.
        return ParsedIntentResult(
            status = IntentParseStatus.MATCHED,
            toolName = "navigate_to",
            argsJson = toCanonicalJsonObject(args),
            latencyMs = 0,
            meaningFrame = frame,
            rawResponse = "tier0:compound_poi_nav",
            stageTimings = "tier=0, poi=${compound.kind.name}, town=${compound.anchorTown ?: "GPS"}, query=${raw.take(40)}",
            intent = buildTypedToolCall("navigate_to", args),
        )
    }

    // Like tier0Tool, but it also attaches a FIND_STOP frame with the given concepts, no place and
    // confidence 0.98.
    private fun tier0FindStopTool(
        toolName: String,
        args: Map<String, Any?>,
        concepts: List<String>,
        raw: String,
    ): ParsedIntentResult =
        ParsedIntentResult(
            status = IntentParseStatus.MATCHED,
            toolName = toolName,
            argsJson = toCanonicalJsonObject(args),
            latencyMs = 0,
            meaningFrame = MeaningFrame(
                false,
                intent = "FIND_STOP",
                concepts = concepts,
                place = null,
                "NOW",
                null,
                languageDetected = ActiveVoiceLocaleProvider.current(),
                confidence = 0.98f,
            ),
            rawResponse = "tier0:$toolName",
            stageTimings = "tier=0, query=${raw.take(40)}",
            intent = buildTypedToolCall(toolName, args),
        )

    // Plain MATCHED tool result with no meaning frame passed. parseStageLabel is "tier0:" plus the
    // tool name, and argumentsJson and voiceIntent come from the same args.
    private fun tier0Tool(
        toolName: String,
        args: Map<String, Any?>,
        raw: String,
    ): ParsedIntentResult =
        ParsedIntentResult(
            status = IntentParseStatus.MATCHED,
            toolName = toolName,
            argsJson = toCanonicalJsonObject(args),
            latencyMs = 0,
            rawResponse = "tier0:$toolName",
            stageTimings = "tier=0, query=${raw.take(40)}",
            intent = buildTypedToolCall(toolName, args),
        )

    private fun stripLeadingWakePrefix(raw: String): String {
        val match = LEADING_WAKE_PREFIX_REGEX.find(raw) ?: return raw
        val stripped = raw.substring(match.range.last + 1).trim()
        return stripped.ifEmpty { raw }
    }

    // Matches normalized text only, so the entries are lowercase and apostrophe-free: "G'day,
    // Hitch!" normalizes to "gday hitch" and gets the first reply. Mic checks, thanks and plain
    // greetings each have one fixed reply; anything else returns null.
    private fun conversationalReplyFor(normalized: String): String? {
        return when (normalized) {
            "hitch", "hi hitch", "hello hitch", "hey hitch", "gday hitch", "good day hitch",
            "test", "testing", "mic test", "voice check", "sound check",
            "you there", "are you there", "are you listening", "can you hear me",
            "does this work", "does it work", "this works", "it works", "works",
            -> "Loud and clear. Ask me for fuel prices, camps, coverage, or directions anytime."
            "thanks", "thank you", "cheers", "ta", "nice one", "good on ya" ->
                "No worries. Let me know if you need anything up ahead."
            "hi", "hey", "hello", "gday", "good day", "how are you", "hows it going",
            "good morning", "good afternoon", "good evening",
            -> "G'day. Where are we headed, or what can I check for you?"
            else -> null
        }
    }

    // Patterns run on normalized text see lowercase, apostrophe-free words.
    // DRIVER_FATIGUE_IDIOM_REGEX and the CONTRACTIONS run on text that may still hold apostrophes.
    companion object {
        /**
         * Strips the punctuation left after contraction expansion, including apostrophes and
         * double quotes. Hyphens are turned into spaces earlier instead.
         */
        private val PUNCTUATION_REGEX = Regex("[.,!?;:'\"]+")
        /**
         * Collapses any whitespace run to one space, so the phrase tables can use single spaces.
         */
        private val WHITESPACE_REGEX = Regex("\\s+")
        /**
         * Anchored at the start, so only utterances that open with a definition phrase are
         * excluded.
         */
        private val GLOSSARY_DEFINITION_QUESTION_REGEX = Regex(
            "^(?:what\\s+(?:is|does|are)|define|meaning\\s+of|explain)\\b",
            RegexOption.IGNORE_CASE,
        )
        /**
         * Any of these words anywhere in the utterance disables glossary matching for it.
         */
        private val GLOSSARY_MULTISLOT_FILTER_REGEX = Regex(
            "\\b(?:with|without|cheap|cheaper|cheapest|coverage|signal|optus|telstra|vodafone)\\b",
            RegexOption.IGNORE_CASE,
        )
        /**
         * When one of these words is present, the "navigate to" prefixes are skipped, so the later
         * tables or the glossary handle the request.
         */
        private val POI_QUERY_KEYWORD_REGEX = Regex(
            "\\b(?:camp|camps|fuel|diesel|servo|water|dump|dumb\\s+point|free|shower|toilet|toilets)\\b",
            RegexOption.IGNORE_CASE,
        )
        /**
         * A fatigue slang match is ignored when any of these cue words appears.
         */
        private val GLOSSARY_POI_INTENT_CUE_REGEX = Regex(
            "\\b(?:where|find|nearest|closest|nearby|navigate|take\\s+me|guide\\s+me|fuel|diesel|dump|water|camp|servo|dunny|cassette|bread|grub|groceries|supermarket|chemist|hospital)\\b",
            RegexOption.IGNORE_CASE,
        )
        /**
         * A glossary POI match needs one of these cues or a resolved town.
         */
        private val GLOSSARY_STOP_CUE_REGEX = Regex(
            "\\b(?:where|find|need|looking\\s+for|nearest|closest|nearby|empty|fill|top\\s+up|get|any|is\\s+there|can\\s+i|check|pull\\s+over|pull\\s+up)\\b",
            RegexOption.IGNORE_CASE,
        )
        /**
         * Words that may introduce a town. A match also consumes the following whitespace, so the
         * tail begins at the next word.
         */
        private val GLOSSARY_TOWN_PREP_REGEX = Regex(
            "\\b(?:near|now|in|at|around|by|for|to|towards|of|net|nit|nat|ne|no)\\b\\s+",
            RegexOption.IGNORE_CASE,
        )
        /**
         * Broad filler list removed wholesale in the second town attempt.
         */
        private val GLOSSARY_STRIP_FILLERS_REGEX = Regex(
            "\\b(?:where|is|are|do|does|wheres|where'?s|can|could|i|me|we|us|you|my|our|empty|fill|top|up|need|want|show|get|give|tell|grab|buy|a|an|the|some|any|find|looking|for|nearest|closest|nearby|close|here|around|there|to|at|near|in|one|this|that|it|them|please|thanks|mate)\\b",
            RegexOption.IGNORE_CASE,
        )
        /**
         * Single lowercase words that are never handed to the town resolver on their own.
         */
        private val NON_TOWN_STOPWORDS = setOf(
            "me", "us", "my", "our", "you", "your", "he", "she", "it", "they", "them",
            "a", "an", "the", "some", "any", "this", "that", "here", "there",
            "nearby", "nearest", "closest", "close", "around", "ahead", "up", "down",
            "find", "show", "get", "give", "tell", "need", "want", "grab", "buy",
            "where", "what", "when", "who", "how", "is", "are", "was", "were",
            "can", "could", "do", "does", "for", "to", "at", "in", "on", "of",
            "by", "from", "with", "without", "please", "thanks", "mate", "now", "one", "out",
        )
        /**
         * Anchored at the end and needs leading whitespace, so only a polite word following
         * another word is removed; a lone "please" stays.
         */
        private val GLOSSARY_TRAILING_POLITE_REGEX = Regex("\\s+(?:please|thanks|thank\\s+you|mate|now)$", RegexOption.IGNORE_CASE)

        /** Driver fatigue idioms. */
        private val DRIVER_FATIGUE_IDIOM_REGEX = Regex(
            "\\b(?:i'?m\\s+rooted|i\\s+am\\s+rooted|feeling\\s+rooted|properly\\s+rooted|absolutely\\s+rooted|" +
                "knackered|buggered|shattered|exhausted|falling\\s+asleep|nodding\\s+off|too\\s+tired|need\\s+a\\s+rest)\\b",
            RegexOption.IGNORE_CASE,
        )

        /**
         * Each rule expands one apostrophe contraction on word boundaries, after curly apostrophes
         * have been straightened.
         */
        private val CONTRACTIONS = listOf(
            Regex("\\bwhere's\\b") to "where is",
            Regex("\\bwhat's\\b") to "what is",
            Regex("\\bthere's\\b") to "there is",
            Regex("\\bwho's\\b") to "who is",
        )
        internal fun hasDriverFatigueIdiom(hypotheses: List<String>): Boolean = hypotheses.any { raw ->
            val text = raw.trim()
            text.isNotEmpty() && DRIVER_FATIGUE_IDIOM_REGEX.containsMatchIn(text)
        }

        private val LEADING_WAKE_PREFIX_REGEX = Regex(
            "^(?:so\\s+)?(?:g'?day|good\\s+day|hey|hi|ok|okay)\\s+hitch[\\s,.:;!?-]*",
            RegexOption.IGNORE_CASE,
        )

        /**
         * Factory exposing every dependency, since the full constructor is private. intentParser
         * is required, while the translator, glossary provider and brain engine take the
         * constructor's defaults.
         */
        fun withResolver(
            townResolverProvider: () -> AuTownResolver,
            meaningTranslator: (suspend (List<String>, String, List<Pair<String, String>>) -> ParsedIntentResult)? = null,
            rvGlossaryProvider: () -> RvGlossary = { RvGlossary.cachedOrDefault },
            brainEngine: HitchBrainEngine? = null,
            intentParser: suspend (String) -> ParsedIntentResult,
        ): HitchIntentRouter = HitchIntentRouter(
            townResolverProvider = townResolverProvider,
            intentParser = intentParser,
            meaningTranslator = meaningTranslator,
            rvGlossaryProvider = rvGlossaryProvider,
            brainEngine = brainEngine,
        )
    }
}

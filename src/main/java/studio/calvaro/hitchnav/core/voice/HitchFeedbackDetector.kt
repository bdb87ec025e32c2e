/*
 * Classifies an utterance heard after a Hitch reply as a correction, a frustration cue, an apology
 * or nothing, and separately counts unresolved brain turns into a frustration streak. Callers
 * stamp each Hitch reply with noteHitchResponse, because detect only looks for feedback within a
 * short window after that stamp, while recordUnresolvedTurn is fed brain failures. Timestamps and
 * the streak count are shared under one lock. Both paths emit frustration through
 * tryTriggerFrustration, so one cooldown covers cues from either source, and each emitted cue arms
 * a single apology match.
 */
package studio.calvaro.hitchnav.core.voice

/**
 * Detects user frustration signals in voice input and tracks Hitch hits vs misses.
 *
 * Two miss-detection modes:
 * 1. Direct corrections (explicit redo / new-search patterns), optional soft profanity, client-side demotions
 * 2. Consecutive unresolved turns from the Hitch brain
 *
 * Three feedback types:
 * - USER_FRUSTRATED: 2+ consecutive unresolved responses, or an exasperated, insulting or profane utterance
 * - HITCH_MISTAKE: Direct correction to a very recent Hitch response
 * - USER_APOLOGY: An apology shortly after a frustration cue
 */
class HitchFeedbackDetector(
    private val clockMs: () -> Long = { System.currentTimeMillis() },
) {
    // Guards the four fields below; clockMs is sampled before locking in every method.
    private val lock = Any()
    // Long.MIN_VALUE means never set; set only when a cue is actually emitted, and cleared by a
    // matched apology.
    private var lastFrustrationMs: Long = Long.MIN_VALUE
    // Without any call to noteHitchResponse, detect never reports a mistake, frustration or
    // apology.
    private var lastHitchResponseMs: Long = Long.MIN_VALUE
    private var lastUnresolvedMs: Long = Long.MIN_VALUE
    // Returns to zero when it reaches the threshold, so the next failure starts a fresh streak.
    private var consecutiveUnresolvedCount: Int = 0

    fun noteHitchResponse() {
        synchronized(lock) {
            lastHitchResponseMs = clockMs()
        }
    }

    /**
     * Analyze voice input for feedback signals.
     * Returns HITCH_MISTAKE for direct corrections after a recent Hitch turn, or USER_FRUSTRATED when appropriate.
     */
    fun detect(
        rawUtterance: String,
        activePriority: SpeechPriority = SpeechPriority.NORMAL,
        isYesNoConfirmation: Boolean = false,
    ): FeedbackResult {
        // Urgent speech suppresses all feedback, and no state is read or changed.
        if (activePriority.isUrgent) return FeedbackResult()
        // Only trimmed, not lowercased; every pattern relies on IGNORE_CASE instead.
        val lower = rawUtterance.trim()
        if (lower.isEmpty()) {
            return FeedbackResult()
        }
        // Curly single quotes become ASCII so optional-apostrophe patterns such as that'?s and
        // didn'?t match typographic transcripts.
        val n = normalizeApostrophes(lower)
        // While a yes/no confirmation is pending, a bare refusal is an answer, not a complaint;
        // e.g. 'nope.' returns empty.
        if (
            isYesNoConfirmation &&
            (STANDALONE_NO_REGEX.matches(n) || VoiceControlMatcher.cachedOrDefault.isNoWord(lower))
        ) {
            return FeedbackResult()
        }
        // Short cancels must exit before the callout check, which would otherwise flag 'never
        // mind' or 'forget it'; 'forget it mate' exits here, 'forget it, useless' does not.
        if (STANDALONE_CANCEL_REGEX.matches(n)) {
            return FeedbackResult()
        }
        // Everything below, the apology check included, needs a Hitch response stamped 0 to 15 s
        // ago.
        if (!isWithinFeedbackWindow()) {
            return FeedbackResult()
        }
        val correction = extractDirectCorrection(n)
        if (correction != null) {
            return FeedbackResult(FeedbackType.HITCH_MISTAKE, correctedUtterance = correction)
        }
        // These carry no query to search again, hence isSimplyNegative.
        if (MISHEARD_OR_WRONG_REGEX.containsMatchIn(n) || EXPLICIT_RETRY_REGEX.containsMatchIn(n)) {
            return FeedbackResult(FeedbackType.HITCH_MISTAKE, reopenMic = true)
        }
        // A new request is checked after the corrections, so 'wrong camp' or 'no, I meant fuel at
        // Cobar' still counts as a mistake.
        if (isNewRequest(n)) {
            return FeedbackResult()
        }
        // Whole-line apologies count only within 45 s of an emitted cue; the cue is consumed, so a
        // second 'sorry' returns empty.
        if (USER_APOLOGY_REGEX.matches(n) && tryConsumeFrustrationForApology()) {
            return FeedbackResult(FeedbackType.USER_APOLOGY)
        }
        // Blanked only for the frustration patterns, so 'what about useless loop' no longer hits
        // the callout 'useless'.
        val forFrustration = PROTECTED_AU_PLACES_REGEX.replace(n, " ")
        if (
            FRUSTRATION_EXASPERATION_REGEX.containsMatchIn(forFrustration) ||
            FRUSTRATION_CALLOUT_REGEX.containsMatchIn(forFrustration) ||
            FRUSTRATION_PROFANITY_REGEX.containsMatchIn(forFrustration) ||
            MASKED_PROFANITY_REGEX.containsMatchIn(forFrustration)
        ) {
            // May still return empty while the cooldown runs.
            return tryTriggerFrustration()
        }
        return FeedbackResult()
    }

    /**
     * Update unresolved streak when the brain reports `resolved=false`.
     * At two hits in a row, returns a frustration cue.
     *
     * When [activePriority] is urgent (HIGH/CRITICAL) the streak is not
     * mutated and no cue is returned.
     */
    fun recordUnresolvedTurn(activePriority: SpeechPriority = SpeechPriority.NORMAL): FeedbackResult {
        // Hard gate — while the driver is doing anything time-sensitive, don't
        // push an unrelated frustration cue at them. Skip the streak entirely
        // so a failure during an urgent exchange cannot inflate the count.
        if (activePriority.isUrgent) return FeedbackResult()
        val now = clockMs()
        val cue = synchronized(lock) {
            // A first failure, or one more than 45 s after the previous, restarts the count at 1;
            // failures at 0 s and 30 s reach 2 and cue, 0 s and 50 s do not.
            if (lastUnresolvedMs == Long.MIN_VALUE || now - lastUnresolvedMs > UNRESOLVED_WINDOW_MS) {
                consecutiveUnresolvedCount = 1
            } else {
                consecutiveUnresolvedCount += 1
            }
            lastUnresolvedMs = now
            val reached = consecutiveUnresolvedCount >= CONSECUTIVE_UNRESOLVED_THRESHOLD
            if (reached) {
                // Failures at 0, 30, 60 and 90 s therefore cue at 30 and 90 s only.
                consecutiveUnresolvedCount = 0
            }
            reached
        }
        // The cooldown check runs outside this lock and may still suppress the cue.
        return if (cue) tryTriggerFrustration() else FeedbackResult()
    }

    // Clearing the timestamp too makes the next unresolved turn count as 1 regardless of timing.
    fun resetUnresolvedStreak() {
        synchronized(lock) {
            consecutiveUnresolvedCount = 0
            lastUnresolvedMs = Long.MIN_VALUE
        }
    }

    private fun tryConsumeFrustrationForApology(): Boolean {
        val now = clockMs()
        synchronized(lock) {
            if (lastFrustrationMs == Long.MIN_VALUE) return false
            val elapsed = now - lastFrustrationMs
            // The range also rejects a negative gap if the clock has moved backwards.
            if (elapsed in 0..APOLOGY_WINDOW_MS) {
                lastFrustrationMs = Long.MIN_VALUE
                return true
            }
            return false
        }
    }

    private fun tryTriggerFrustration(): FeedbackResult {
        val now = clockMs()
        val shouldTrigger = synchronized(lock) {
            // A suppressed request does not move the stamp, so the cooldown runs from the last
            // emitted cue; requests at 0, 8 and 12 s emit at 0 and 12 s.
            if (lastFrustrationMs != Long.MIN_VALUE && now - lastFrustrationMs < FRUSTRATION_COOLDOWN_MS) {
                false
            } else {
                // Also the start of the apology window.
                lastFrustrationMs = now
                true
            }
        }
        return if (shouldTrigger) {
            FeedbackResult(FeedbackType.USER_FRUSTRATED)
        } else {
            FeedbackResult()
        }
    }

    private fun isWithinFeedbackWindow(): Boolean {
        val now = clockMs()
        return synchronized(lock) {
            // The range rejects both stale stamps and stamps later than now.
            lastHitchResponseMs != Long.MIN_VALUE && now - lastHitchResponseMs in 0..FEEDBACK_WINDOW_MS
        }
    }

    private fun isNewRequest(normalized: String): Boolean {
        return NEW_REQUEST_REGEX.containsMatchIn(normalized)
    }

    // Patterns are tried in list order and the first non-empty capture wins, minus trailing
    // punctuation; e.g. 'hitch, nah try the servo?' gives 'the servo' from the second pattern.
    private fun extractDirectCorrection(s: String): String? {
        for (re in DIRECT_CORRECTION_REGEXES) {
            re.find(s)?.let { m ->
                val q = m.groupValues.getOrNull(1)?.trim()?.trimEnd('.', '!', '?', ',')?.trim().orEmpty()
                if (q.isNotEmpty()) return q
            }
        }
        return null
    }

    private fun normalizeApostrophes(s: String): String =
        s.replace('\u2019', '\'').replace('\u2018', '\'')

    companion object {
        // Max gap between unresolved turns that still counts towards the streak.
        const val UNRESOLVED_WINDOW_MS = 45_000L

        // How long after noteHitchResponse detect reacts at all.
        const val FEEDBACK_WINDOW_MS = 15_000L
        // Minimum spacing between emitted frustration cues from either path.
        const val FRUSTRATION_COOLDOWN_MS = 10_000L
        // How long after an emitted cue an apology is accepted.
        const val APOLOGY_WINDOW_MS = 45_000L
        // Two unresolved turns within the window produce a cue.
        private const val CONSECUTIVE_UNRESOLVED_THRESHOLD = 2

        /** New or unrelated voice command — not a correction (plus short "no" / cancel phrases elsewhere). */
        private val NEW_REQUEST_REGEX = Regex(
            "\\b(?:" +
                "where|where'?s|find|nearest|closest|navigate|route|guide|take\\s+me|how\\s+far|weather|wind|fuel|diesel|petrol|camp|dump|water|" +
                "toilet|shower|coverage|signal|hospital|roadside|clearance|ahead|book|open|show|what'?s|check" +
                ")\\b",
            RegexOption.IGNORE_CASE,
        )

        /** Standalone short no/cancel line — ignored while a yes/no confirmation is pending. */
        private val STANDALONE_NO_REGEX = Regex(
            "^(?:no|nah|nope|no\\s+thanks?|never\\s*mind|forget\\s+it|leave\\s+it|cancel|stop|not\\s+now|nah\\s+cancel)[.!?]*$",
            RegexOption.IGNORE_CASE,
        )

        // Applies without a pending confirmation but omits bare 'no', 'stop' and 'not now'; allows
        // one trailing courtesy word.
        private val STANDALONE_CANCEL_REGEX = Regex(
            "^(?:never\\s*mind|forget\\s+it|leave\\s+it|cancel|no\\s+thanks?)(?:\\s+(?:please|thanks|mate|hitch))?[.!?]*$",
            RegexOption.IGNORE_CASE,
        )

        // Place names containing trigger words; corrections and retries still see the unblanked
        // text.
        private val PROTECTED_AU_PLACES_REGEX = Regex(
            "\\b(?:useless\\s+loop|hell'?s\\s+gate|mount\\s+disappointment|foul\\s+bay|dismal\\s+swamp|mount\\s+misery)\\b",
            RegexOption.IGNORE_CASE,
        )

        /** Explicit corrections; group 1 captures the corrected query. */
        private val DIRECT_CORRECTION_REGEXES: List<Regex> = listOf(
            Regex(
                "(?:^|[\\s,])(?:(?:no|nah|nope|actually)[,\\s]+)?(?:not\\s+[^,]+?[,\\s]+)?i\\s+(?:meant|said)\\s+(.+)$",
                RegexOption.IGNORE_CASE,
            ),
            Regex(
                "${OPT_LEAD}(?:no|nah|nope)[,\\s]+try\\s+(.+)$",
                RegexOption.IGNORE_CASE,
            ),
            Regex(
                "${OPT_LEAD}(?:search|try)\\s+(.+?)\\s+instead[.!?]*$",
                RegexOption.IGNORE_CASE,
            ),
        )

        // Optional run of leading wake words or negations, anchored at the start, shared by the
        // second and third correction patterns.
        private const val OPT_LEAD =
            "^(?:(?:hey\\s+hitch|hitch|oi|no|nah|nope)[,!\\s]+)*"

        // Matched anywhere in the line, so a bare 'not right' or 'way off' is enough.
        private val MISHEARD_OR_WRONG_REGEX = Regex(
            "\\b(?:that'?s\\s+wrong|you\\s+got\\s+it\\s+wrong|got\\s+that\\s+wrong|wrong\\s+(?:town|place|road|spot|camp|station|direction|way|one)|that'?s\\s+not\\s+right|not\\s+right|not\\s+what\\s+i\\s+(?:asked|said|meant)|didn'?t\\s+say\\s+that|didn'?t\\s+ask\\s+for\\s+that|that'?s\\s+not\\s+it|nope\\s+wrong|nah\\s+wrong|no\\s+no\\s+no|you\\s+misheard|misheard\\s+me|heard\\s+me\\s+wrong|not\\s+even\\s+close|way\\s+off|nowhere\\s+near)\\b",
            RegexOption.IGNORE_CASE,
        )

        // Retry phrases carry no query, unlike the correction patterns.
        private val EXPLICIT_RETRY_REGEX = Regex(
            "\\b(?:try\\s+again|give\\s+it\\s+another\\s+go|have\\s+another\\s+go|one\\s+more\\s+time|do\\s+it\\s+again|start\\s+again|start\\s+over|scratch\\s+that|forget\\s+that|redo\\s+that|undo\\s+that)\\b",
            RegexOption.IGNORE_CASE,
        )

        /** Strong interjections / Aussie-style exasperation; no brain verdict required. */
        private val FRUSTRATION_EXASPERATION_REGEX = Regex(
            "\\b(?:oh\\s+come\\s+on|come\\s+on|c'mon|for\\s+(?:goodness|pete'?s|crying\\s+out\\s+loud|heaven'?s)(?:\\s+sake)?|give\\s+me\\s+a\\s+break|are\\s+you\\s+serious|seriously|you'?re\\s+kidding|must\\s+be\\s+kidding|you'?ve\\s+got\\s+to\\s+be\\s+kidding|fair\\s+dinkum|strewth|struth|blooming|blimey|jesus|christ|oh\\s+god|good\\s+grief|not\\s+again|here\\s+we\\s+go\\s+again|what\\s+on\\s+earth|what\\s+the\\s+hell|what\\s+the\\s+heck|what\\s+are\\s+you\\s+doing|what\\s+is\\s+wrong\\s+with\\s+you)\\b",
            RegexOption.IGNORE_CASE,
        )

        /**
         * Second tier: callouts that are safe *without* brain failure (won't fire on "never mind" alone
         * — those are excluded as short standalone in [detect]).
         */
        private val FRUSTRATION_CALLOUT_REGEX = Regex(
            "\\b(?:not\\s+listening|aren'?t\\s+listening|listen\\s+to\\s+me|pay\\s+attention|wake\\s+up|hello\\s+anyone\\s+home|are\\s+you\\s+even\\s+listening|you'?re\\s+useless|useless|hopeless|rubbish|garbage|terrible|awful|broken|stupid|dumb|idiot|thick|deaf|do\\s+your\\s+job|work\\s+properly|why\\s+won'?t\\s+you|never\\s+mind|forget\\s+it|give\\s+up|oh\\s+shut\\s+up|shut\\s+up)\\b",
            RegexOption.IGNORE_CASE,
        )

        /**
         * Single-word habitual profanity triggers frustration even when the brain was "resolved".
         */
        private val FRUSTRATION_PROFANITY_REGEX = Regex(
            "\\b(?:bloody\\s+hell|bloody|bugger\\s+(?:it|off)|bugger|bollocks|bullshit|crap|dammit|damn|goddamn|friggin|freaking|piss\\s+off|pissed|arse|shit|fucking|fucked|fuck)\\b",
            RegexOption.IGNORE_CASE,
        )

        // One of five initial letters, two or more asterisks, optional letters, then no further
        // letter, digit or asterisk; e.g. 'f**k' and 's***' match.
        private val MASKED_PROFANITY_REGEX = Regex(
            "\\b[fbsdc]\\*{2,}[a-z]*(?![a-z0-9*])",
            RegexOption.IGNORE_CASE,
        )

        // Anchored to the whole line so an apology inside a longer sentence does not count; 'okay,
        // sorry mate.' matches.
        private val USER_APOLOGY_REGEX = Regex(
            "^(?:(?:hey\\s+hitch|hitch|oh|ah|yeah|ok|okay)[,!\\s]+)*(?:i'?m\\s+sorry|so\\s+sorry|sorry\\s+about\\s+that|sorry\\s+hitch|sorry\\s+mate|sorry|my\\s+bad|apologies|apologise|apologize|didn'?t\\s+mean\\s+to\\s+(?:yell|snap)|forgive\\s+me)(?:[,\\s]+(?:hitch|mate|about\\s+that))?[.!?]*$",
            RegexOption.IGNORE_CASE,
        )
    }

}

/*
 * Runs a two-turn voice conversation for reporting a wrong or outdated place. A turn that opens
 * with an error catchphrase builds a context from the previous turn's place data, the route
 * destination and the GPS snapshot. If the same utterance carries a note of at least five letters,
 * the report is built at once. Otherwise the context is stored as pending and the user is asked
 * for details. The next turn within the session TTL either cancels or becomes the report's
 * description. The injectable clock drives both expiry and report timestamps.
 */
package studio.calvaro.hitchnav.core.voice

import java.util.UUID
import studio.calvaro.hitchnav.core.voice.reasoning.HitchContextSnapshot
import studio.calvaro.hitchnav.core.voice.reasoning.LastTurnContext

/**
 * Voice "It's wrong" / POI error-report conversation slice.
 */
class VoiceErrorReportHandler(
    private val clockMs: () -> Long = System::currentTimeMillis,
) {
    /**
     * Context captured when the catchphrase arrived without details; null means nothing is
     * awaiting a description, and only one report can wait at a time.
     */
    @Volatile
    private var pending: PendingErrorReportContext? = null

    /**
     * Also discards an expired session, so once 60 seconds have passed this returns false and
     * clears the field.
     */
    fun isAwaitingDetails(): Boolean {
        val session = pending ?: return false
        if (clockMs() - session.startedAtMs > SESSION_TTL_MS) {
            pending = null
            return false
        }
        return true
    }

    fun clearPending() {
        pending = null
    }

    fun handleTurn(
        utterance: String,
        snapshot: HitchContextSnapshot,
        lastTurn: LastTurnContext,
    ): VoiceErrorReportTurnResult {
        val trimmed = utterance.trim()
        // Blank input is never handled and leaves any pending session untouched.
        if (trimmed.isEmpty()) return VoiceErrorReportTurnResult(false)
        // Curly apostrophes are folded to straight ones, so "it’s wrong" matches the same patterns
        // as "it's wrong".
        val normalized = normalizeText(trimmed)

        var session = pending
        if (session != null && clockMs() - session.startedAtMs > SESSION_TTL_MS) {
            session = null
        }

        if (session != null) {
            // The session is consumed before branching, so any follow-up, cancel or description,
            // ends it; there is no second prompt.
            pending = null
            if (CANCEL_REPORT_REGEX.matches(normalized)) {
                return VoiceErrorReportTurnResult(
                    handled = true,
                    replyText = "No worries — cancelled the error report.",
                    expectReply = false,
                )
            }
            // The trimmed original text, not the normalized one, becomes the description.
            val report = buildReport(session, trimmed)
            val place = report.poiName.takeIf { it != DEFAULT_UNKNOWN_PLACE } ?: "that spot"
            return VoiceErrorReportTurnResult(
                handled = true,
                replyText = "Got it — logged $place for checking. Thanks for helping keep HitchNav accurate.",
                expectReply = false,
                submittedReport = report,
            )
        }

        // Only reached without a live session; this also drops an expired one.
        pending = null
        val match = CATCHPHRASE_REGEX.find(trimmed.replace('\u2019', '\'').replace('\u2018', '\''))
            ?: return VoiceErrorReportTurnResult(false)
        val context = buildContextFromTurn(snapshot, lastTurn)
        // Takes the text after the catchphrase. For example, "It's wrong — it's closed now" leaves
        // "it's closed now" once the dash and spaces are stripped.
        val inlineNote = trimmed.substring((match.range.last + 1).coerceAtMost(trimmed.length))
            .trim()
            .trim(',', '.', '-', ':', ';', '—')
            .trim()
        // With "closed" (6 letters) the report is submitted immediately, while "ok" keeps the
        // conversation open.
        if (inlineNote.count { it.isLetter() } >= 5) {
            val report = buildReport(context, inlineNote)
            val place = report.poiName.takeIf { it != DEFAULT_UNKNOWN_PLACE } ?: "that spot"
            return VoiceErrorReportTurnResult(
                handled = true,
                replyText = "Got it — logged $place for checking. Thanks for helping keep HitchNav accurate.",
                expectReply = false,
                submittedReport = report,
            )
        }

        pending = context
        val place = context.poiName.takeIf { it != DEFAULT_UNKNOWN_PLACE }
        val reply = if (place != null) {
            "Got it — what's wrong with $place? Tell me if it's closed, in the wrong spot, or something else."
        } else {
            "Got it — tell me which place and what's wrong with it, and I'll log it for checking."
        }
        return VoiceErrorReportTurnResult(
            handled = true,
            replyText = reply,
            expectReply = true,
            submittedReport = null,
        )
    }

    private fun buildContextFromTurn(
        snapshot: HitchContextSnapshot,
        lastTurn: LastTurnContext,
    ): PendingErrorReportContext {
        // A pending confirmation's arguments act as a fallback when the last turn named no place
        // directly.
        val pendingMap = lastTurn.pendingConfirmation?.arguments ?: emptyMap()
        // Each field takes the first non-blank source in order; with none, poiId becomes the empty
        // string.
        val poiId = lastTurn.lastPoiId?.trim()?.takeIf { it.isNotEmpty() }
            ?: pendingMap["poi_id"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            ?: ""
        // When every source is blank, the placeholder name is used, and replies then say "that
        // spot" instead.
        val poiName = lastTurn.lastPlaceName?.trim()?.takeIf { it.isNotEmpty() }
            ?: pendingMap["destination"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            ?: snapshot.route?.destName?.trim()?.takeIf { it.isNotEmpty() }
            ?: DEFAULT_UNKNOWN_PLACE
        val dataset = lastTurn.lastDataset?.trim()?.takeIf { it.isNotEmpty() }
            ?: inferDataset(poiId, lastTurn.lastCapabilityId)
        // Non-finite values are skipped, and device position is used only with a GPS fix;
        // otherwise the coordinate is null.
        val lat = lastTurn.lastPlaceLat?.takeIf { it.isFinite() }
            ?: (pendingMap["lat"] as? Number)?.toDouble()?.takeIf { it.isFinite() }
            ?: snapshot.lat.takeIf { snapshot.hasFix }
        val lon = lastTurn.lastPlaceLon?.takeIf { it.isFinite() }
            ?: (pendingMap["lon"] as? Number)?.toDouble()?.takeIf { it.isFinite() }
            ?: snapshot.lon.takeIf { snapshot.hasFix }
        return PendingErrorReportContext(
            poiId = poiId,
            poiName = poiName,
            dataset = dataset,
            category = lastTurn.lastCategory ?: "",
            town = snapshot.nearestTownName?.trim() ?: "",
            lat = lat,
            lon = lon,
            startedAtMs = clockMs(),
        )
    }

    private fun buildReport(context: PendingErrorReportContext, description: String): QueuedPoiErrorReport {
        // The description is capped at 400 characters, and the issue type is inferred from the
        // capped text.
        val trimmed = description.trim().take(400)
        return QueuedPoiErrorReport(
            id = "err-${UUID.randomUUID()}",
            poiId = context.poiId,
            poiName = context.poiName,
            dataset = context.dataset,
            category = context.category,
            issueType = inferIssueType(trimmed),
            userNote = trimmed,
            reportedLat = context.lat,
            reportedLon = context.lon,
            town = context.town,
            createdAtMs = clockMs(),
        )
    }

    companion object {
        /**
         * 60 seconds for the follow-up turn.
         */
        const val SESSION_TTL_MS = 60_000L
        private const val DEFAULT_UNKNOWN_PLACE = "Reported Location"

        private val CATCHPHRASE_REGEX = Regex(
            """^(?:(?:hey\s+hitch|hitch|oi)[,!\s]+)*(?:it'?s\s+wrong|it\s+is\s+wrong|that'?s\s+wrong|that\s+is\s+wrong|incorrect|that'?s\s+incorrect|it'?s\s+incorrect|report\s+(?:a\s+problem|an?\s+error)|flag\s+an?\s+error|something'?s\s+wrong)\b""",
            RegexOption.IGNORE_CASE,
        )

        /**
         * Must match the whole utterance, so "stop, it's closed" becomes a description rather than
         * a cancel.
         */
        private val CANCEL_REPORT_REGEX = Regex(
            """^(?:cancel|never\s*mind|forget\s+it|leave\s+it|no\s+worries|nothing|stop|skip)[.!?]*$""",
            RegexOption.IGNORE_CASE,
        )

        private fun normalizeText(raw: String): String =
            raw
                .replace('\u2019', '\'')
                .replace('\u2018', '\'')
                .replace(Regex("""\s+"""), " ")
                .trim()

        fun isCatchphrase(utterance: String): Boolean =
            CATCHPHRASE_REGEX.containsMatchIn(normalizeText(utterance))

        /**
         * Checks run in order and the first hit wins: "camp-ev-12" gives CAMP. The capability is
         * consulted only when the id matches nothing, and an empty id with no capability gives
         * TOURING.
         */
        fun inferDataset(poiId: String, capabilityId: String?): String {
            val id = poiId.lowercase()
            return when {
                id.contains("camp") || id.contains("rv-") || id.contains("sleep") -> "CAMP"
                id.contains("dump") || id.contains("nptm") || id.contains("dw-") -> "DUMP_WATER"
                id.contains("fuel") || id.contains("statutory") -> "FUEL"
                id.contains("ev-") -> "EV"
                capabilityId == "driver_fatigue_rest_stop" -> "CAMP"
                else -> "TOURING"
            }
        }

        /**
         * Categories are tested by priority, so "closed, wrong spot" is CLOSED and "5 km north" is
         * WRONG_LOCATION. Unmatched notes fall through to OTHER.
         */
        fun inferIssueType(note: String): String {
            val t = note.lowercase()
            return when {
                Regex("""\b(closed|shut\s*down|gone|demolished|no\s+longer|out\s+of\s+business|doesn'?t\s+exist)\b""").containsMatchIn(t) ->
                    "CLOSED"
                Regex("""\b(moved|relocated|new\s+address|across\s+the\s+road)\b""").containsMatchIn(t) ->
                    "MOVED"
                Regex("""\b(wrong\s+(?:spot|place|location|pin|side)|not\s+(?:here|there)|(?:kilometres?|km|kays?)\s+(?:east|west|north|south|away|up|down))\b""").containsMatchIn(t) ->
                    "WRONG_LOCATION"
                Regex("""\b(paid|not\s+free|fee|hours|phone|name|price)\b""").containsMatchIn(t) ->
                    "WRONG_INFO"
                else -> "OTHER"
            }
        }
    }
}

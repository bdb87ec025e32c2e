/*
 * Turns a list of speech-recognition hypotheses into one parse result. Each hypothesis is
 * romanized and compiled on its own by a compiler that shares this engine's lookup index, plus one
 * turn cache made fresh for each call, and the highest-ranked result wins. A winner scoring at
 * least THRESHOLD_CONFIRM is returned with its elapsed time filled in. Anything lower becomes a
 * retry result and is also recorded as a missed phrase in the optional adaptation store.
 */
package studio.calvaro.hitchnav.core.brain

import android.util.Log
import java.util.Locale

/**
 * Compiles STT hypotheses into a [BrainParseResult] using n-best compilation.
 */
class HitchBrainEngine(
    dataSource: BrainDataSource,
    private val adaptationStore: VoiceAdaptationStore? = null,
) {
    private val lookupIndex = BrainLookupIndex(dataSource)
    private val compiler = BrainCommandCompiler(lookupIndex, adaptationStore)

    fun getConcept(conceptId: String?): BrainConcept? = lookupIndex.getConcept(conceptId)

    fun getHardWallSiblings(conceptId: String): List<BrainConcept> = lookupIndex.getHardWallSiblings(conceptId)

    fun parseNBest(
        hypotheses: List<String>,
        lang: String = "en",
        userLat: Double? = null,
        userLon: Double? = null,
        isAwaitingConfirmation: Boolean = false,
    ): BrainParseResult {
        val startNs = System.nanoTime()
        // This early exit compiles nothing and writes no log line or missed-phrase record.
        if (!lookupIndex.isReady() || hypotheses.isEmpty()) {
            return retryResult("UNKNOWN", startNs)
        }
        // Only the primary language subtag is kept, so "pt-BR" becomes "pt". A blank tag, or one
        // that starts with a dash, falls back to "en".
        val langUsed = lang.substringBefore('-').lowercase().ifBlank { "en" }
        lookupIndex.ensureMetadataLoaded(langUsed)
        // The cache lives for this call only and is shared by every hypothesis in it.
        val turnCache = BrainTurnCache()
        val results =
            hypotheses.mapIndexedNotNull { idx, raw ->
                val norm = HitchPhonetics.romanizeIfNonLatin(raw)
                // The first hypothesis gets a 0.01 tie-break bonus. Hypotheses whose compile
                // returns null are dropped.
                val rankBonus = if (idx == 0) 0.01 else 0.0
                compiler.compileSingleHypothesis(
                    norm, langUsed, userLat, userLon, isAwaitingConfirmation, rankBonus, startNs, turnCache,
                )
            }
        // Results are ranked by score, then by having a place, then by having a concept. The
        // result is null when every hypothesis compiled to null.
        val best =
            results.maxWithOrNull(
                compareBy<BrainParseResult>({ it.score }, { if (it.place != null) 1 else 0 }, {
                    if (it.concept != null) 1 else 0
                }),
            )
        val elapsedMs = ((System.nanoTime() - startNs) / 1_000_000L).coerceAtLeast(0)
        if (best != null && best.score >= THRESHOLD_CONFIRM) {
            return best.copy(elapsedMs = elapsedMs).also { logBrainTurn(it) }
        }
        // The guess falls back from the summary to the concept id, then to the place display name.
        val guess = best?.bestGuessSummary ?: best?.concept?.conceptId ?: best?.place?.nameDisplay
        val bestScore = best?.score ?: 0.0
        // A failing store is swallowed, so the retry result is still returned.
        runCatching {
            adaptationStore?.logMissedPhrase(
                MissedPhraseRecord(
                    createdEpochMs = System.currentTimeMillis(),
                    rawHypotheses = hypotheses.joinToString(" | "),
                    lockedUniverse = best?.universe,
                    gpsLat = userLat,
                    gpsLon = userLon,
                    bestGuess = guess,
                    bestScore = bestScore,
                ),
            )
        }
        // The retry result keeps the best universe and pass name but drops its concept and place.
        return BrainParseResult(
            matched = false,
            universe = best?.universe ?: "UNKNOWN",
            passName = best?.passName ?: "NONE",
            actionMode = BrainActionMode.RETRY,
            score = bestScore,
            elapsedMs = elapsedMs,
            bestGuessSummary = guess,
        ).also { logBrainTurn(it) }
    }

    private fun retryResult(universe: String, startNs: Long): BrainParseResult {
        val elapsedMs = ((System.nanoTime() - startNs) / 1_000_000L).coerceAtLeast(0)
        return BrainParseResult(
            matched = false,
            universe = universe,
            passName = "RETRY",
            actionMode = BrainActionMode.RETRY,
            score = 0.0,
            elapsedMs = elapsedMs,
        )
    }

    private fun logBrainTurn(res: BrainParseResult) {
        val uni = res.universe
        val pass = res.passName
        val concept = res.concept?.conceptId ?: "-"
        val place = res.place?.displayWithState ?: "-"
        val score = String.format(Locale.US, "%.2f", res.score)
        val line = "universe=$uni pass=$pass concept=$concept place=$place score=$score action=${res.actionMode} elapsedMs=${res.elapsedMs}"
        // A logging failure cannot change or block the returned result.
        runCatching {
            Log.i(LOG_TAG, line)
        }
    }

    companion object {
        private const val LOG_TAG = "HitchBrain"
        /**
         * The minimum best score that is returned as compiled instead of being turned into a
         * retry.
         */
        const val THRESHOLD_CONFIRM = 0.78
        const val THRESHOLD_EXEC = 0.94
    }
}

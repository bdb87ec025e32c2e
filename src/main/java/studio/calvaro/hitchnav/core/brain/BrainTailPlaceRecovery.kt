/*
 * Splits leftover words into a destination term and a trailing place name. recover tries the last
 * three, then two, then one word as the place, with the words before them as the term. It then
 * tries the last word minus a glued "near"-like prefix from gluedNearRemainderCandidates. Each
 * split must pass the term and place score floors, the highest 0.55·term + 0.45·place minus an
 * uplift wins, and all lookups share the caller's BrainTurnCache.
 */
package studio.calvaro.hitchnav.core.brain

/**
 * Recovers a destination term followed by a place name at the tail of the remaining words,
 * including a place glued to a garbled "near"-like prefix.
 */
object BrainTailPlaceRecovery {

    val GLUED_NEAR_PREFIXES: List<String> = listOf("near", "nat", "ner", "nit", "net", "na", "ne", "ni")

    /** Minimum length of a glued token before prefixes are stripped from it. */
    const val MIN_GLUED_TOKEN_LENGTH = 7

    /** Minimum length of the town name left after stripping a glued prefix; also the letter count of a full tail. */
    const val MIN_STRIPPED_TOWN_LENGTH = 4

    /** Minimum term lookup score for the destination part. */
    const val MIN_TERM_SCORE = 0.8

    /** Minimum place lookup score for the tail part. */
    const val MIN_PLACE_SCORE = 0.84

    /** Garbled prepositions dropped from the end of the destination part. */
    val GARBLED_PREPOSITIONS = setOf("net", "nit", "nat", "ne", "no", "the", "a", "an", "ner", "ni", "na")

    /** Candidate place names left after stripping a known "near"-like prefix from a glued token. */
    fun gluedNearRemainderCandidates(rawToken: String): List<String> {
        val t = rawToken.trim().lowercase()
        if (t.length < MIN_GLUED_TOKEN_LENGTH || t.any { !it.isLetter() }) return emptyList()
        val out = ArrayList<String>(4)
        for (p in GLUED_NEAR_PREFIXES) {
            // For example, "nearmoor" (8 letters) yields "moor" via "near" and "armoor" via "ne",
            // because both prefixes match; the town part must keep at least four letters.
            if (t.startsWith(p) && t.length - p.length >= MIN_STRIPPED_TOWN_LENGTH) {
                val rest = t.removePrefix(p)
                if (rest !in out) out.add(rest)
            }
        }
        return out
    }

    /**
     * [remainingWhat] = words left to interpret.
     * Returns the best-scoring split into a destination term and a trailing place, if any.
     */
    fun recover(
        remainingWhat: String,
        lang: String,
        userLat: Double?,
        userLon: Double?,
        index: BrainLookupIndex,
        stripWrappers: (String) -> String,
        cache: BrainTurnCache,
    ): TailPlaceRecoveryHit? {
        var best: TailPlaceRecoveryHit? = null
        var bestScore = 0.0
        val ws = remainingWhat.split(' ').filter { it.isNotBlank() }

        // 1) Last one to three words as the place, the words before them as the destination term.
        if (ws.size < 2) return null
        // Longer tails are tried first, and a later split must score strictly higher, so on ties
        // the longer tail wins. With two words only a one-word tail is tried, which leaves the
        // term at least one word.
        for (maxSplit in minOf(3, ws.size - 1) downTo 1) {
            val gPart = ws.takeLast(maxSplit).joinToString(" ")
            val letters = gPart.count { it.isLetter() }
            if (letters < 3) {
                continue
            }
            // A tail that is itself an exact term, or a concept place guard, is not read as a
            // place.
            if (index.findExactTermCached(lang, gPart, cache) != null) continue
            if (index.isConceptPlaceGuard(gPart)) continue
            val destWw = ws.dropLast(maxSplit).toMutableList()
            var dropPreposition = false
            // A preposition is dropped only when two or more words remain, so the term part never
            // ends up empty here.
            if (destWw.size >= 2 && destWw.last() in GARBLED_PREPOSITIONS) {
                destWw.removeAt(destWw.lastIndex)
                dropPreposition = true
            }
            val destRaw = destWw.joinToString(" ")
            // If stripping wrappers leaves nothing, the raw text is probed instead.
            val destStripped = stripWrappers(destRaw).ifEmpty { destRaw }
            if (destStripped.isBlank()) continue
            val destProbe = destStripped
            val destHit = index.resolveTerm(destProbe, lang, cache)
            if (destHit.term == null || destHit.score < MIN_TERM_SCORE) continue
            val gHit = index.resolvePlace(gPart, userLat, userLon, cache)
            val gPlace = gHit.place ?: continue
            // Small localities do not count as place-like.
            val gPlaceLike = !(gPlace.popRank < 30 && gPlace.placeType.equals("locality", true))
            val gTailWordFull = letters >= MIN_STRIPPED_TOWN_LENGTH
            // A tail with fewer than four letters is kept only after a dropped preposition and a
            // place-like match.
            if (!gTailWordFull && !(dropPreposition && gPlaceLike)) continue
            if (gHit.score < MIN_PLACE_SCORE) continue
            // A dropped preposition with a small locality needs a near-exact place score of 0.96.
            if (dropPreposition && !gPlaceLike && gHit.score < 0.96) continue
            val uplift = if (dropPreposition) 0.02 else 0.01
            // For example, term 0.9 and place 0.9 give 0.89, or 0.88 after a dropped preposition.
            val dScore = 0.55 * destHit.score + 0.45 * gHit.score - uplift
            if (dScore > bestScore) {
                bestScore = dScore
                // The latch is demanded whenever a preposition was dropped or the place came from
                // pass 3 or later.
                best = TailPlaceRecoveryHit(
                    termHit = destHit,
                    placeHit = gHit,
                    usedRepair = dropPreposition || gHit.pass >= 3,
                    repairPenalty = uplift,
                )
            }
        }

        // 2) Last word glued to a "near"-like prefix; the words before it as the destination term.
        val glued = gluedNearRemainderCandidates(ws.last())
        if (glued.isNotEmpty()) {
            // At least two words exist here, since fewer returned early, so the term part has one
            // or more words.
            val destRaw = ws.dropLast(1).joinToString(" ")
            val destStripped = stripWrappers(destRaw).ifEmpty { destRaw }
            // A term part that is blank after stripping ends the search with whatever step 1
            // found.
            val destProbe = destStripped.ifBlank { return best }
            val destHit = index.resolveTerm(destProbe, lang, cache)
            if (destHit.term != null && destHit.score >= MIN_TERM_SCORE) {
                for (pname in glued) {
                    val ph = index.resolvePlace(pname, userLat, userLon, cache)
                    if (ph.place == null || ph.score < MIN_PLACE_SCORE) continue
                    // The larger uplift makes a glued match lose to a plain split with equal
                    // scores: 0.9 and 0.9 give 0.87 here.
                    val gluedUp = 0.03
                    val d = 0.55 * destHit.score + 0.45 * ph.score - gluedUp
                    if (d > bestScore) {
                        bestScore = d
                        best = TailPlaceRecoveryHit(
                            termHit = destHit,
                            placeHit = ph,
                            usedRepair = true,
                            repairPenalty = gluedUp,
                        )
                    }
                }
            }
        }
        return best
    }
}

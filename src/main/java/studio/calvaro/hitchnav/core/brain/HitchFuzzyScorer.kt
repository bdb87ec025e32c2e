/*
 * Scores how closely a spoken query matches a candidate name, through compositeScore. It blends
 * three signals: an acoustic weighted edit distance over digraph-collapsed text, a comparison of
 * precomputed strict and broad phonetic keys, and Jaccard overlap of trigram sets. A clamped
 * context bonus is added on top. Callers supply the precomputed keys for both sides; only the
 * candidate trigrams are computed by default. The object holds no state.
 */
package studio.calvaro.hitchnav.core.brain

/**
 * Multi-signal blended scoring for place / concept matching.
 *
 * composite = 0.45 × acoustic + 0.35 × phonetic + 0.20 × trigram + capped context bonus
 */
object HitchFuzzyScorer {

    private const val WEIGHT_ACOUSTIC = 0.45
    private const val WEIGHT_PHONETIC = 0.35
    private const val WEIGHT_TRIGRAM = 0.20
    const val MAX_CONTEXT_BONUS = 0.08

    /** Collapse digraphs to single chars so cost-1 substitutions align (th→θ, sh→ʃ, etc.). */
    private fun prepareAcousticSeq(norm: String): String {
        if (norm.isEmpty()) return ""
        val b = StringBuilder(norm.length)
        var i = 0
        // This is a greedy left-to-right scan that tests digraphs before single characters. For
        // example, "shoot" becomes "ʃut" and "eee" becomes "ie".
        while (i < norm.length) {
            when {
                norm.startsWith("th", i) -> {
                    b.append('θ')
                    i += 2
                }
                norm.startsWith("sh", i) -> {
                    b.append('ʃ')
                    i += 2
                }
                norm.startsWith("oo", i) -> {
                    b.append('u')
                    i += 2
                }
                norm.startsWith("ee", i) -> {
                    b.append('i')
                    i += 2
                }
                else -> {
                    b.append(norm[i])
                    i += 1
                }
            }
        }
        return b.toString()
    }

    /**
     * The cost is symmetric because each pair is put in character-code order, and each listed pair
     * names its smaller character first. For example, ('n','m') gives x='m', y='n' and costs 0.20.
     * θ and ʃ sort after all ASCII letters.
     */
    private fun substitutionCost(a: Char, b: Char): Double {
        if (a == b) return 0.0
        val x = minOf(a, b)
        val y = maxOf(a, b)
        return when {
            (x == 'm' && y == 'n') -> 0.20
            (x == 'd' && y == 't') -> 0.22
            (x == 'd' && y == 'h') -> 0.28
            (x == 'b' && y == 'p') || (x == 'f' && y == 'v') || (x == 'v' && y == 'w') ||
                (x == 'b' && y == 'v') || (x == 'b' && y == 'f') || (x == 'f' && y == 'p') -> 0.22
            (x == 'l' && y == 'r') -> 0.22
            (x == 'g' && y == 'k') || (x == 'c' && y == 'k') || (x == 'c' && y == 'q') ||
                (x == 'k' && y == 'q') || (x == 'c' && y == 'g') -> 0.24
            x in "csz\u03b8\u0283" && y in "csz\u03b8\u0283" -> 0.24
            (x == 'o' && y == 'u') || (x == 'e' && y == 'i') || (x == 'i' && y == 'y') ||
                (x == 'e' && y == 'y') || (x == 'a' && y == 'e') || (x == 'a' && y == 'o') -> 0.26
            // A space sorts below every letter, so any space-for-letter substitution costs 0.40.
            x == ' ' -> 0.40
            else -> 1.0
        }
    }

    /** Weighted Levenshtein — low cost for phonetic confusion pairs. */
    fun acousticDistance(rawA: String, rawB: String): Double {
        val a = prepareAcousticSeq(rawA)
        val b = prepareAcousticSeq(rawB)
        if (a == b) return 0.0
        // An empty side costs the other side's collapsed length.
        if (a.isEmpty()) return b.length.toDouble()
        if (b.isEmpty()) return a.length.toDouble()
        var prev = DoubleArray(b.length + 1) { it.toDouble() }
        var curr = DoubleArray(b.length + 1)
        // A third row is kept for the adjacent-swap check. It is only read once i > 1, by which
        // point it holds row i-2.
        var prevPrev = DoubleArray(b.length + 1) { it.toDouble() }
        for (i in 1..a.length) {
            curr[0] = i.toDouble()
            val ca = a[i - 1]
            for (j in 1..b.length) {
                val cb = b[j - 1]
                // Dropping or adding a space or an 'h' is cheaper than other edits.
                val delCost = if (ca == ' ' || ca == 'h') 0.45 else 1.0
                val insCost = if (cb == ' ' || cb == 'h') 0.45 else 1.0
                val subCost = substitutionCost(ca, cb)
                var m = minOf(
                    prev[j] + delCost,
                    curr[j - 1] + insCost,
                    prev[j - 1] + subCost,
                )
                // Swapping two adjacent characters costs 0.50. For "ab" against "ba", this beats
                // two full substitutions costing 2.0.
                if (i > 1 && j > 1 && ca == b[j - 2] && a[i - 2] == cb) {
                    m = minOf(m, prevPrev[j - 2] + 0.50)
                }
                curr[j] = m
            }
            // The three row buffers rotate. The recycled buffer in curr is fully overwritten in
            // the next pass.
            val tmp = prevPrev
            prevPrev = prev
            prev = curr
            curr = tmp
        }
        // After the final rotation, the last computed row sits in prev.
        return prev[b.length]
    }

    fun acousticSimilarity(normA: String, normB: String): Double {
        if (normA == normB) return 1.0
        // The distance is normalized by the longer collapsed length, with a minimum of 1. For
        // "think" against "fink", the collapsed forms are "θink" and "fink". θ against f costs
        // 1.0, so the similarity is 1 - 1/4 = 0.75.
        val maxLen = maxOf(prepareAcousticSeq(normA).length, prepareAcousticSeq(normB).length).coerceAtLeast(1)
        return (1.0 - (acousticDistance(normA, normB) / maxLen.toDouble())).coerceIn(0.0, 1.0)
    }

    fun phoneticSimilarity(
        strictA: String,
        broadA: String,
        compactStrictA: String,
        compactBroadA: String,
        strictB: String,
        broadB: String,
        compactStrictB: String,
        compactBroadB: String,
    ): Double {
        // Exact key matches short-circuit with fixed scores from strict to broad: 1.0, 0.98, 0.92,
        // 0.90. Empty keys never count as a match.
        if (strictA.isNotEmpty() && strictA == strictB) return 1.0
        if (compactStrictA.isNotEmpty() && compactStrictA == compactStrictB) return 0.98
        if (broadA.isNotEmpty() && broadA == broadB) return 0.92
        if (compactBroadA.isNotEmpty() && compactBroadA == compactBroadB) return 0.90
        // Compact keys are preferred whenever they are non-empty.
        val denomA = compactStrictA.ifEmpty { strictA }
        val denomB = compactStrictB.ifEmpty { strictB }
        val denomAr = compactBroadA.ifEmpty { broadA }
        val denomBr = compactBroadB.ifEmpty { broadB }
        val strictSim = rawLevenshteinSim(denomA, denomB)
        val broadSim = rawLevenshteinSim(denomAr, denomBr)
        // Otherwise strict and broad edit similarities are blended 60/40. For example, 0.8 and 0.5
        // give 0.68.
        return (strictSim * 0.60 + broadSim * 0.40).coerceIn(0.0, 1.0)
    }

    /**
     * This is Jaccard overlap. For example, {abc,bcd,cde} against {bcd,cde,def} has intersection 2
     * and union 4, giving 0.5.
     */
    fun trigramSimilarity(gramsA: Set<String>, gramsB: Set<String>): Double {
        if (gramsA.isEmpty() || gramsB.isEmpty()) return 0.0
        var inter = 0
        gramsA.forEach { if (it in gramsB) inter++ }
        val union = gramsA.size + gramsB.size - inter
        if (union <= 0) return 0.0
        return inter.toDouble() / union.toDouble()
    }

    /** Blended composite in [0, 1]. Low-signal candidates without exact norm match return 0. */
    fun compositeScore(
        queryNorm: String,
        candidateNorm: String,
        exactOnly: Boolean,
        queryStrict: String,
        queryBroad: String,
        queryCompactStrict: String,
        queryCompactBroad: String,
        queryTrigrams: Set<String>,
        candStrict: String,
        candBroad: String,
        candCompactStrict: String,
        candCompactBroad: String,
        candTrigrams: Set<String> = HitchPhonetics.trigramsFor(candidateNorm),
        contextBonus: Double = 0.0,
    ): Double {
        // Exact-only mode and candidates of three characters or fewer score 1.0 on identical text
        // and 0.0 otherwise. So "bar" against "baz" scores 0.
        if (exactOnly || candidateNorm.length <= 3) {
            return if (queryNorm == candidateNorm) 1.0 else 0.0
        }
        // Pairs whose length gap exceeds max(6, candidate length) are rejected. For example, a
        // 5-character candidate against a 12-character query has a gap of 7, so it scores 0.
        if (kotlin.math.abs(queryNorm.length - candidateNorm.length) > maxOf(6, candidateNorm.length)) {
            return 0.0
        }
        val acoustic = acousticSimilarity(queryNorm, candidateNorm)
        val phonetic = phoneticSimilarity(
            queryStrict,
            queryBroad,
            queryCompactStrict,
            queryCompactBroad,
            candStrict,
            candBroad,
            candCompactStrict,
            candCompactBroad,
        )
        val trigram = trigramSimilarity(queryTrigrams, candTrigrams)
        // The weights sum to 1.0. The bonus is clamped to at most 0.08 before adding, and the
        // total is clamped to 1. For example, acoustic 0.8, phonetic 0.9, trigram 0.5 and a bonus
        // of 0.1 give 0.36 + 0.315 + 0.10 + 0.08 = 0.855.
        return (
            acoustic * WEIGHT_ACOUSTIC +
                phonetic * WEIGHT_PHONETIC +
                trigram * WEIGHT_TRIGRAM +
                contextBonus.coerceIn(0.0, MAX_CONTEXT_BONUS)
            ).coerceIn(0.0, 1.0)
    }

    /**
     * This is plain unit-cost Levenshtein. Identical strings score 1.0, even when both are empty,
     * and a single empty side scores 0.
     */
    private fun rawLevenshteinSim(a: String, b: String): Double {
        if (a == b) return 1.0
        if (a.isEmpty() || b.isEmpty()) return 0.0
        var prev = IntArray(b.length + 1) { it }
        var curr = IntArray(b.length + 1)
        for (i in 1..a.length) {
            curr[0] = i
            val ca = a[i - 1]
            for (j in 1..b.length) {
                val cost = if (ca == b[j - 1]) 0 else 1
                curr[j] = minOf(prev[j] + 1, curr[j - 1] + 1, prev[j - 1] + cost)
            }
            val t = prev
            prev = curr
            curr = t
        }
        // The distance is normalized by the longer length. For example, "kat" against "kot" has
        // distance 1 over 3, giving about 0.667.
        return (1.0 - (prev[b.length].toDouble() / maxOf(a.length, b.length).toDouble())).coerceIn(0.0, 1.0)
    }
}

/*
 * Orders candidate places by a habit score from accept/reject history plus a distance score, and
 * updates that history. rank scores each place via bestHabitScore and sorts by totalScore
 * descending; the bump methods mutate the caller's list, replacing a matching entry with a copy.
 */
package studio.calvaro.hitchnav.core.voice.reasoning

object HabitPriorRanker {

    fun rank(
        places: List<ReasoningPlace>,
        habits: List<HabitPrior>,
        contextKey: String,
    ): List<RankedPlace> {
        if (places.isEmpty()) return emptyList()
        // Only habits from this context count; rejected ones stay, so their lowered score
        // applies to the places they match.
        val ctxHabits = habits.filter { it.contextKey == contextKey }
        val maxDist = places.mapNotNull { it.distanceKm }.maxOrNull()?.takeIf { it > 0.0 } ?: 1.0
        return places.map { p ->
            val habitScore = bestHabitScore(p, ctxHabits)
            // Scaled by the largest known distance plus one: with a 10 km maximum, a 5 km place
            // scores 1 - 5/11 ≈ 0.55; an unknown distance scores 0.5.
            val distanceScore = p.distanceKm?.let { d -> (1.0 - d / (maxDist + 1.0)).coerceIn(0.0, 1.0) } ?: 0.5
            RankedPlace(place = p, habitScore = habitScore, distanceScore = distanceScore)
        }.sortedByDescending { it.totalScore }
    }

    private fun bestHabitScore(p: ReasoningPlace, habits: List<HabitPrior>): Double {
        if (habits.isEmpty()) return 0.5
        // The keys a place can match are its preference key, its tags with spaces turned to
        // underscores, and its amenity flags, all lowercased.
        val candidates = buildSet {
            add(p.preferenceKey.lowercase())
            p.tags.forEach { add(it.lowercase().replace(' ', '_')) }
            if (p.isFree) add("free")
            if (p.hasWater) add("water")
            if (p.hasDumpPoint) add("dump_point")
        }
        val matching = habits.filter { it.preferenceKey.lowercase() in candidates }
        if (matching.isEmpty()) return 0.5
        return matching.maxOf { it.score }
    }

    fun bumpAccept(habits: MutableList<HabitPrior>, contextKey: String, preferenceKey: String, nowMs: Long) {
        val existing = habits.firstOrNull { it.contextKey == contextKey && it.preferenceKey == preferenceKey }
        if (existing == null) {
            habits.add(HabitPrior(contextKey, preferenceKey, acceptCount = 1, updatedAtMs = nowMs))
        } else {
            val i = habits.indexOf(existing)
            habits[i] = existing.copy(acceptCount = existing.acceptCount + 1, updatedAtMs = nowMs)
        }
    }

    fun bumpReject(habits: MutableList<HabitPrior>, contextKey: String, preferenceKey: String, nowMs: Long) {
        val existing = habits.firstOrNull { it.contextKey == contextKey && it.preferenceKey == preferenceKey }
        if (existing == null) {
            // Rejects count double, so a first reject gives a fresh entry a score of 1/5 = 0.2.
            habits.add(HabitPrior(contextKey, preferenceKey, rejectCount = 2, updatedAtMs = nowMs))
        } else {
            val i = habits.indexOf(existing)
            habits[i] = existing.copy(rejectCount = existing.rejectCount + 2, updatedAtMs = nowMs)
        }
    }
}

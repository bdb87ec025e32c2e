/*
 * Limits announcements per hazard id by remembering when each was last announced, in a map guarded
 * by the instance lock. shouldAnnounce both checks and records, so every true result starts a new
 * cooldown, and resetSession forgets every hazard.
 */
package studio.calvaro.hitchnav.core.codriver

class HazardDeduplicator(
    private val defaultCooldownMs: Long = DEFAULT_COOLDOWN_MS,
) {
    private val seenAtMs = mutableMapOf<String, Long>()

    @Synchronized
    fun shouldAnnounce(
        hazardId: String,
        nowMs: Long = System.currentTimeMillis(),
        cooldownMs: Long = defaultCooldownMs,
    ): Boolean {
        // Blank ids are never announced or recorded.
        if (hazardId.isBlank()) return false
        val last = seenAtMs[hazardId]
        // A repeat within the cooldown is refused without refreshing the stored time. For example,
        // with a 30 min cooldown and an announcement at 0, a request at 29 min returns false and
        // one at 30 min returns true.
        if (last != null && nowMs - last < cooldownMs) {
            return false
        }
        seenAtMs[hazardId] = nowMs
        return true
    }

    @Synchronized
    fun hasAnnounced(hazardId: String): Boolean = seenAtMs.containsKey(hazardId)

    @Synchronized
    fun resetSession() {
        seenAtMs.clear()
    }

    companion object {
        /** 30 min — one proactive delivery per hazard per cooldown window. */
        const val DEFAULT_COOLDOWN_MS: Long = 30L * 60L * 1000L
    }
}

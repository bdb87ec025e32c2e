/*
 * Picks at most one spoken advisory per corridor snapshot and keeps the session state that decides
 * when it may speak. evaluateSnapshot checks a clearance warning first, then turn-proximity
 * silence and the anti-nag interval, then a cheaper-fuel offer, then a coverage note, and returns
 * the first one the deduplicator lets through. A fuel advisory also stores a pending detour offer.
 * activeDetourOffer expires that offer after its TTL, and consumeDetourOffer clears it while
 * building the reply text. All public methods share one instance lock.
 */
package studio.calvaro.hitchnav.core.codriver

import java.util.Locale

/**
 * Turns corridor snapshots into spoken advisories with anti-nag timing and detour offer handling.
 */
class CoDriverAdvisor(
    private val deduplicator: HazardDeduplicator = HazardDeduplicator(),
    private val antiNagIntervalMs: Long = ANTI_NAG_INTERVAL_MS,
    private val turnSilenceMeters: Double = TURN_SILENCE_METERS,
    private val detourOfferTtlMs: Long = DETOUR_OFFER_TTL_MS
) {
    /**
     * The halved minimum means "never spoken"; the > 0 check in evaluateSnapshot skips the
     * anti-nag gate while this value holds.
     */
    private var lastAdvisorySpokenAtMs: Long = Long.MIN_VALUE / 2
    /**
     * Only one offer is held at a time, and each new fuel advisory replaces it.
     */
    private var pendingOffer: PendingDetourOffer? = null

    @Synchronized
    fun activeDetourOffer(nowMs: Long = System.currentTimeMillis()): PendingDetourOffer? {
        val offer = pendingOffer ?: return null
        // The test is strictly greater, so an offer made at 1000 ms with the 20 s TTL expires at
        // 21000, is still returned at 21000 and is cleared at 21001.
        if (nowMs > offer.expiresAtMs) {
            pendingOffer = null
            return null
        }
        return offer
    }

    /**
     * @return the accepted offer (null when declined, missing or expired) and the user-facing confirmation text.
     */
    @Synchronized
    fun consumeDetourOffer(accepted: Boolean, nowMs: Long = System.currentTimeMillis()): Pair<PendingDetourOffer?, String> {
        val offer = activeDetourOffer(nowMs)
        // The offer is cleared whether it was accepted, declined or already expired, so it can be
        // taken at most once.
        pendingOffer = null
        if (offer == null) {
            val msg = if (accepted) "No detour offer is waiting right now." else "Staying on your current route."
            return null to msg
        }
        return if (accepted) {
            offer to "Adding ${offer.title} as a stop on your route."
        } else {
            null to "No worries, staying on your current route."
        }
    }

    @Synchronized
    fun evaluateSnapshot(
        snapshot: CorridorLookaheadSnapshot,
        distanceToNextTurnMeters: Double?,
        nowMs: Long = System.currentTimeMillis()
    ): CoDriverAdvisory? {
        // Clearance is always eligible (safety-critical).
        val clearance = snapshot.clearanceWarnings.firstOrNull()

        // Only the first clearance warning is considered. It bypasses turn silence and anti-nag
        // and never sets lastAdvisorySpokenAtMs; if the deduplicator rejects it, evaluation falls
        // through to the non-critical checks.
        if (clearance != null) {
            val hazardId = "clr:${clearance.id}"
            if (deduplicator.shouldAnnounce(hazardId, nowMs)) {
                val note = if (clearance.usingEstimatedHeight) " Using estimated rig height — watch clearance signs." else ""
                return CoDriverAdvisory(
                    hazardId = hazardId,
                    spokenText = String.format(
                        Locale.US,
                        "Low clearance ahead: %s at %.2f metres, %.0f km ahead.%s",
                        clearance.name,
                        clearance.clearanceMeters,
                        clearance.distanceAheadKm,
                        note
                    ),
                    isCritical = true
                )
            }
        }

        // Stay quiet for non-critical advisories while a turn is close.
        if (distanceToNextTurnMeters != null && distanceToNextTurnMeters.isFinite() &&
            distanceToNextTurnMeters < turnSilenceMeters
        ) {
            // A null or non-finite distance never silences; with the 800 m default, a turn 799 m
            // away does.
            return null
        }

        // With the 4-minute default, an advisory spoken at 100000 ms blocks non-critical ones
        // until 340000 ms.
        if (lastAdvisorySpokenAtMs > 0 && nowMs - lastAdvisorySpokenAtMs < antiNagIntervalMs) {
            return null
        }

        val fuel = snapshot.cheaperFuelAhead
        if (fuel != null) {
            val hazardId = "fuel:${fuel.id}"
            if (deduplicator.shouldAnnounce(hazardId, nowMs)) {
                val offer = PendingDetourOffer(
                    id = fuel.id,
                    title = fuel.name,
                    subtitle = fuel.town,
                    lat = fuel.lat,
                    lon = fuel.lon,
                    offeredAtMs = nowMs,
                    expiresAtMs = nowMs + detourOfferTtlMs
                )
                // The offer is stored and the timer set before the text is built, so the offer is
                // live as soon as this returns.
                pendingOffer = offer
                lastAdvisorySpokenAtMs = nowMs
                // Savings under one cent are left out, and 4.6 is spoken as "about 5 cents".
                val savings = if (snapshot.fuelSavingsCents >= 1.0) {
                    String.format(Locale.US, ", about %.0f cents cheaper", snapshot.fuelSavingsCents)
                } else {
                    ""
                }
                val townPart = fuel.town.ifBlank { "the next town" }
                return CoDriverAdvisory(
                    hazardId = hazardId,
                    spokenText = "Fuel is cheaper ahead at ${fuel.name} in $townPart, ${
                        String.format(
                            Locale.US,
                            "%.0f", fuel.distanceAheadKm
                        )
                    } km away$savings. Add as a fuel stop?",
                    isCritical = false,
                    detourOffer = offer
                )
            }
        }

        val cov = snapshot.upcomingBlackspotNote
        // The note's hash becomes its hazard id, so repeats of the same text reach the
        // deduplicator as one hazard; the deduplicator is asked only when the note isn't blank.
        if (!cov.isNullOrBlank() && deduplicator.shouldAnnounce("cov:${cov.hashCode()}", nowMs)) {
            lastAdvisorySpokenAtMs = nowMs
            return CoDriverAdvisory(
                hazardId = "cov:${cov.hashCode()}",
                spokenText = cov,
                isCritical = false
            )
        }

        return null
    }

    @Synchronized
    fun resetSession() {
        deduplicator.resetSession()
        lastAdvisorySpokenAtMs = Long.MIN_VALUE / 2
        pendingOffer = null
    }

    companion object {
        /**
         * Four minutes between non-critical advisories, 800 m of silence before a turn, and 20 s
         * to answer a detour offer.
         */
        const val ANTI_NAG_INTERVAL_MS = 4L * 60_000L
        const val TURN_SILENCE_METERS = 800.0
        const val DETOUR_OFFER_TTL_MS = 20_000L
    }
}

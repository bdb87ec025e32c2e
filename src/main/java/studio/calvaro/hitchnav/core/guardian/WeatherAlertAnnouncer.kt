/*
 * Decides which weather warnings should be spoken to the driver or camper, and turns each one into
 * a short spoken sentence with a priority. It does this from route risk assessments while driving
 * and from stationary camp assessments while parked. Both evaluate methods read and update the
 * same in-memory history of what was already announced, held under one lock. That history is what
 * stops the same storm, alert, wind corridor or gust from being repeated on every call. reset
 * clears all of it, so every known item can be announced again afterwards.
 */
package studio.calvaro.hitchnav.core.guardian

import studio.calvaro.hitchnav.core.data.BomCapAlert
import studio.calvaro.hitchnav.core.data.WindExposureSourceType
import studio.calvaro.hitchnav.core.voice.SpeechPriority
import kotlin.math.roundToInt

/**
 * Keeps no persistent storage: the announcement history lives only in this instance and lasts
 * until reset is called.
 */
class WeatherAlertAnnouncer {

    /**
     * Holds the rank and lead time at the last announcement, so later calls can tell whether a
     * storm has escalated or become imminent since then.
     */
    private data class StormRecord(
        val announcedAtMs: Long,
        val maxRank: Int,
        val leadMinutes: Int,
    )

    /**
     * Stores the driver's position when the announcement was made, not the leg's position. Later
     * calls measure the distance travelled from this point.
     */
    private data class WindCorridorRecord(
        val announcedAtMs: Long,
        val lat: Double,
        val lon: Double,
        val band: WindRiskBand,
        val wasVerifiedStructural: Boolean,
    )

    private data class CampGustRecord(
        val announcedAtMs: Long,
        val speedKmh: Double,
    )

    /**
     * Guards every map, set and field below, so route and camp evaluations running on different
     * threads never interleave their reads and writes.
     */
    private val lock = Any()

    /**
     * Route and camp storm checks share this map by storm id. A storm announced while driving is
     * therefore still cooled down when camp watch sees it, and the reverse is also true.
     */
    private val announcedStorms = HashMap<String, StormRecord>()

    private val announcedWindCorridors = HashMap<String, WindCorridorRecord>()

    /**
     * Route hazards are stored under the raw composite key and camp alerts under a "camp_cap:"
     * prefix, so the two paths never block each other. Entries are never removed except by reset,
     * so each hazard is spoken once.
     */
    private val announcedCapHazards = HashSet<String>()

    /**
     * Maps an advisory's composite key to the time it was last spoken, so it can be repeated after
     * the long advisory cooldown.
     */
    private val announcedCapAdvisories = HashMap<String, Long>()

    private var lastCampGustRecord: CampGustRecord? = null

    /**
     * Empties all history, including the last camp gust, so the next evaluation treats everything
     * as new.
     */
    fun reset() {
        synchronized(lock) {
            announcedStorms.clear()
            announcedWindCorridors.clear()
            announcedCapHazards.clear()
            announcedCapAdvisories.clear()
            lastCampGustRecord = null
        }
    }

    /**
     * Builds up to three kinds of announcement in a fixed order: storms, then correlated alerts,
     * then at most one wind sentence. Each item's record is written before it is added, so a
     * second call with the same input at the same time returns nothing new.
     */
    fun evaluateRouteAnnouncements(
        assessment: RouteRiskAssessment,
        currentLat: Double,
        currentLon: Double,
        nowEpochMs: Long,
    ): List<WeatherVoiceAnnouncement> =
        synchronized(lock) {
            buildList {
                for (interception in assessment.stormInterceptions) {
                    val record = announcedStorms[interception.stormId]
                    // A known storm is repeated only after the cooldown, and only if it escalated or became imminent.
                    val shouldAnnounce =
                        record == null ||
                            (
                                nowEpochMs - record.announcedAtMs >= STORM_COOLDOWN_MS &&
                                    (
                                        interception.maxRank > record.maxRank ||
                                            (interception.leadMinutes < 15 && record.leadMinutes >= 15)
                                        )
                            )
                    if (!shouldAnnounce) continue

                    // Saves the current rank and lead, so the next escalation is measured against
                    // what was last spoken and not against the first sighting.
                    announcedStorms[interception.stormId] =
                        StormRecord(
                            announcedAtMs = nowEpochMs,
                            maxRank = interception.maxRank,
                            leadMinutes = interception.leadMinutes,
                        )
                    val leadPhrase =
                        when {
                            // A lead of zero means the storm is already on the route, so the
                            // spoken text changes from minutes to "now".
                            interception.leadMinutes == 0 -> "on your route now"
                            else -> "crossing your route in about ${interception.leadMinutes} minutes"
                        }
                    val tierLabel = stormTierWord(interception.tier)
                    // Needs both a rank of at least 2 and a lead of at most 15 minutes. For
                    // example, rank 2 at 20 minutes stays ADVISORY. A lead of exactly 15 is
                    // critical here, but it does not count as imminent in the repeat rule above.
                    val priority =
                        if (interception.maxRank >= 2 && interception.leadMinutes <= 15) {
                            SpeechPriority.CRITICAL
                        } else {
                            SpeechPriority.ADVISORY
                        }
                    add(
                        WeatherVoiceAnnouncement(
                            dedupeKey = "storm:${interception.stormId}:${interception.maxRank}:${interception.leadMinutes < 15}",
                            spokenText = "Heads up: a tracked $tierLabel is $leadPhrase.",
                            priority = priority,
                        ),
                    )
                }

                for (alert in assessment.correlatedAlerts) {
                    when (alert.actionLevel) {
                        AlertActionLevel.ROUTE_HAZARD -> {
                            val key = alert.alert.compositeKey
                            // add returns false when the key is already present, so this branch is
                            // both the duplicate check and the record update.
                            if (announcedCapHazards.add(key)) {
                                val isFlashFlood = alert.alert.floodClass.equals("FLASH_FLOOD", ignoreCase = true)
                                // Checks the cases in order: flash flood first, then a matched
                                // road closure, then a generic warning. A flash flood with a road
                                // closure still uses the flash flood sentence.
                                val script =
                                    when {
                                        isFlashFlood ->
                                            "Flash flood warning on your route ahead. Do not drive through floodwater."
                                        alert.matchedRoadClosure != null ->
                                            "Flood warning with a confirmed road closure ahead at ${alert.matchedRoadClosure.title}. Plan a detour."
                                        else -> {
                                            // Falls back to the event name when the headline is
                                            // blank, so the sentence never ends in an empty
                                            // phrase.
                                            val headline = alert.alert.headline.ifBlank { alert.alert.event }
                                            "Bureau weather warning active on your route: $headline."
                                        }
                                    }
                                add(
                                    WeatherVoiceAnnouncement(
                                        dedupeKey = "cap_haz:$key",
                                        spokenText = script,
                                        priority =
                                            if (isFlashFlood || alert.matchedRoadClosure != null) {
                                                SpeechPriority.CRITICAL
                                            } else {
                                                SpeechPriority.ADVISORY
                                            },
                                    ),
                                )
                            }
                        }

                        AlertActionLevel.ADVISORY_CHECK_ROADS -> {
                            val key = alert.alert.compositeKey
                            val lastAnnouncedAt = announcedCapAdvisories[key]
                            // Repeats after twelve hours, which is 43,200,000 ms. For example, a
                            // warning spoken at hour 0 is skipped at hour 11 and spoken again at
                            // hour 12.
                            val shouldWarn =
                                lastAnnouncedAt == null ||
                                    nowEpochMs - lastAnnouncedAt >= ADVISORY_CAP_COOLDOWN_MS
                            if (shouldWarn) {
                                announcedCapAdvisories[key] = nowEpochMs
                                add(
                                    WeatherVoiceAnnouncement(
                                        dedupeKey = "cap_adv:$key",
                                        spokenText = "Riverine flood warning in this catchment. Highway currently shows open, watch low-level crossings.",
                                        priority = SpeechPriority.ADVISORY,
                                    ),
                                )
                            }
                        }

                        AlertActionLevel.INFO_ONLY -> Unit
                    }
                }

                // Only HIGH and SEVERE legs can produce a wind sentence. When there are none,
                // worstLeg is null and no wind announcement is made.
                val riskyLegs =
                    assessment.windLegs.filter {
                        it.effectiveRiskBand == WindRiskBand.HIGH || it.effectiveRiskBand == WindRiskBand.SEVERE
                    }
                // Boolean keys sort false before true, so the maximum prefers SEVERE over HIGH,
                // then verified structures, then the highest gust, falling back to sustained speed
                // and then 0.0.
                val worstLeg =
                    riskyLegs.maxWithOrNull(
                        compareBy<RouteWindLegAssessment> { it.effectiveRiskBand == WindRiskBand.SEVERE }
                            .thenBy { it.exposureMatch.isVerifiedStructural }
                            .thenBy { it.crosswindGustKmh ?: it.crosswindSpeedKmh ?: 0.0 },
                    )

                if (worstLeg != null) {
                    // Groups announcements by trimmed, lowercased road name, so different casing
                    // of the same road shares one record. Blank names all share the "corridor"
                    // key.
                    val corridorKey = worstLeg.exposureMatch.roadName.trim().lowercase().ifBlank { "corridor" }
                    // Both the structural flag and a source type in the verified set are needed.
                    // For example, a ridge flagged structural still counts as unverified.
                    val isVerified = worstLeg.exposureMatch.isVerifiedStructural &&
                        worstLeg.exposureMatch.sourceType in VERIFIED_WIND_FEATURES
                    val record = announcedWindCorridors[corridorKey]
                    // A change from HIGH to SEVERE, or from unverified to verified, is announced
                    // at once. Otherwise a repeat needs both 20 minutes and 25 km since the last
                    // one. For example, 30 minutes but only 10 km gives no repeat.
                    val shouldAnnounce =
                        when {
                            record == null -> true
                            worstLeg.effectiveRiskBand == WindRiskBand.SEVERE &&
                                record.band == WindRiskBand.HIGH -> true
                            isVerified && !record.wasVerifiedStructural -> true
                            else -> {
                                val elapsed = nowEpochMs - record.announcedAtMs
                                elapsed >= WIND_CORRIDOR_COOLDOWN_MS &&
                                    StormAndWindRiskEngine.haversineKm(
                                        currentLat,
                                        currentLon,
                                        record.lat,
                                        record.lon,
                                    ) >= WIND_CORRIDOR_COOLDOWN_KM
                            }
                        }
                    if (shouldAnnounce) {
                        announcedWindCorridors[corridorKey] =
                            WindCorridorRecord(
                                announcedAtMs = nowEpochMs,
                                lat = currentLat,
                                lon = currentLon,
                                band = worstLeg.effectiveRiskBand,
                                wasVerifiedStructural = isVerified,
                            )
                        add(
                            WeatherVoiceAnnouncement(
                                dedupeKey = "wind:$corridorKey:${worstLeg.effectiveRiskBand}:$isVerified",
                                spokenText = buildDrivingWindSentence(worstLeg),
                                priority =
                                    if (worstLeg.effectiveRiskBand == WindRiskBand.SEVERE) {
                                        SpeechPriority.CRITICAL
                                    } else {
                                        SpeechPriority.ADVISORY
                                    },
                            ),
                        )
                    }
                }
            }
        }

    /**
     * Camp history shares the storm map and hazard set with driving, but the gust record is used
     * only here.
     */
    fun evaluateCampWatchAnnouncements(
        assessment: StationaryCampWatchAssessment,
        campWatchEnabled: Boolean,
        gustThresholdKmh: Int,
        nowEpochMs: Long,
    ): List<WeatherVoiceAnnouncement> =
        synchronized(lock) {
            // Returns before touching any history, so storms and alerts seen while camp watch is
            // off are still new when it is switched on.
            if (!campWatchEnabled) return@synchronized emptyList()

            buildList {
                for (interception in assessment.approachingStorms) {
                    // Uses the same escalation and cooldown rule as route storms. The key below
                    // holds only the storm id, unlike the route key.
                    val record = announcedStorms[interception.stormId]
                    val shouldAnnounce =
                        record == null ||
                            (
                                nowEpochMs - record.announcedAtMs >= STORM_COOLDOWN_MS &&
                                    (
                                        interception.maxRank > record.maxRank ||
                                            (interception.leadMinutes < 15 && record.leadMinutes >= 15)
                                        )
                            )
                    if (!shouldAnnounce) continue

                    announcedStorms[interception.stormId] =
                        StormRecord(
                            announcedAtMs = nowEpochMs,
                            maxRank = interception.maxRank,
                            leadMinutes = interception.leadMinutes,
                        )
                    val timing =
                        if (interception.leadMinutes == 0) {
                            "overhead now"
                        } else {
                            "about ${interception.leadMinutes} minutes away"
                        }
                    val tierLabel = stormTierWord(interception.tier)
                    add(
                        WeatherVoiceAnnouncement(
                            dedupeKey = "camp_storm:${interception.stormId}",
                            spokenText = "Camp Storm Watch: a tracked $tierLabel is heading toward camp, $timing. Roll in awnings and secure gear.",
                            priority =
                                if (interception.leadMinutes <= 15) {
                                    SpeechPriority.CRITICAL
                                } else {
                                    SpeechPriority.ADVISORY
                                },
                        ),
                    )
                }

                // Only storm, wind, hail, cyclone and flash flood alerts pass the filter. Riverine
                // and road-check alerts are dropped before the dedupe set is touched.
                for (alert in filterCampRelevantAlerts(assessment.activeAlerts)) {
                    val capKey = "camp_cap:${alert.alert.compositeKey}"
                    if (announcedCapHazards.add(capKey)) {
                        val headline = alert.alert.headline.ifBlank { alert.alert.event }
                        add(
                            WeatherVoiceAnnouncement(
                                dedupeKey = capKey,
                                spokenText = "Camp Storm Watch: $headline active for your area.",
                                priority = SpeechPriority.ADVISORY,
                            ),
                        )
                    }
                }

                val gustValue = assessment.windGustKmh
                val sustainedValue = assessment.windSpeedKmh
                // A gust reading is preferred over sustained wind. The Int threshold is compared
                // against this Double.
                val effectiveWind = gustValue ?: sustainedValue
                if (effectiveWind != null && effectiveWind >= gustThresholdKmh) {
                    val previous = lastCampGustRecord
                    // Repeats after 30 minutes, or sooner if the wind is at least 10 km/h
                    // stronger. For example, after 60 a reading of 68 is silent but 70 is spoken.
                    val shouldAnnounce =
                        previous == null ||
                            nowEpochMs - previous.announcedAtMs >= CAMP_GUST_COOLDOWN_MS ||
                            effectiveWind >= previous.speedKmh + 10.0
                    if (shouldAnnounce) {
                        lastCampGustRecord =
                            CampGustRecord(
                                announcedAtMs = nowEpochMs,
                                speedKmh = effectiveWind,
                            )
                        // Uses the same gust-or-sustained choice as effectiveWind, so the
                        // sustained branch runs only when the sustained value supplied
                        // effectiveWind and is non-null.
                        val windPhrase =
                            if (gustValue != null) {
                                "gusts of ${gustValue.roundToInt()} kilometres an hour"
                            } else {
                                "sustained winds of ${sustainedValue!!.roundToInt()} kilometres an hour"
                            }
                        // Adds " at <station>" only when a station name exists, and nothing
                        // otherwise.
                        val station = assessment.stationName?.let { " at $it" }.orEmpty()
                        add(
                            WeatherVoiceAnnouncement(
                                dedupeKey = "camp_gust:${effectiveWind.roundToInt()}",
                                spokenText = "Camp Wind Watch: $windPhrase recorded$station. Consider rolling in your awning.",
                                priority = SpeechPriority.ADVISORY,
                            ),
                        )
                    }
                }
            }
        }

    /**
     * Builds a sentence such as "Severe crosswind ahead on Hume Highway across an exposed bridge,
     * gusting to 85 kilometres an hour. Take it steady." Each optional part disappears when its
     * data is missing.
     */
    private fun buildDrivingWindSentence(leg: RouteWindLegAssessment): String {
        val intensity = if (leg.effectiveRiskBand == WindRiskBand.SEVERE) "Severe" else "Strong"
        // Gust wins over sustained speed. With neither, windSpeed is empty and the replace on the
        // return line tidies the punctuation.
        val windSpeed = leg.crosswindGustKmh?.let { "gusting to ${it.roundToInt()} kilometres an hour" }
            ?: leg.crosswindSpeedKmh?.let { "${it.roundToInt()} kilometres an hour sustained" }
            .orEmpty()
        val terrainLabel = exposureSpokenLabel(leg.exposureMatch.sourceType)
        val roadPhrase = leg.exposureMatch.roadName?.takeIf { it.isNotBlank() }?.let { " on $it" }.orEmpty()
        val terrainPhrase = terrainLabel?.let { " across an $it" }.orEmpty()
        // Without a speed phrase the sentence would end in ", ."; collapse that to a plain full stop.
        return "$intensity crosswind ahead$roadPhrase$terrainPhrase, $windSpeed. Take it steady.".replace(", .", ".")
    }

    companion object {
        /**
         * 15 minutes, 900,000 ms. Storms are repeated no sooner than this, even if escalated.
         */
        const val STORM_COOLDOWN_MS = 15 * 60 * 1000L

        const val WIND_CORRIDOR_COOLDOWN_MS = 20 * 60 * 1000L

        /**
         * Distance in kilometres, measured with haversineKm from the position stored at the last
         * corridor announcement.
         */
        const val WIND_CORRIDOR_COOLDOWN_KM = 25.0

        const val CAMP_GUST_COOLDOWN_MS = 30 * 60 * 1000L

        const val ADVISORY_CAP_COOLDOWN_MS = 12 * 60 * 60 * 1000L

        /**
         * Only these structures can make a wind leg count as verified. Ridges, saddles and plains
         * can be given a spoken label but are never verified.
         */
        private val VERIFIED_WIND_FEATURES =
            setOf(
                WindExposureSourceType.OPEN_BRIDGE,
                WindExposureSourceType.OPEN_CAUSEWAY,
                WindExposureSourceType.MOUNTAIN_PASS,
                WindExposureSourceType.SIGNED_HIGH_WIND,
            )

        /**
         * The order of checks matters. Road-closure alerts are rejected first, and riverine and
         * flood-watch classes are rejected before the keyword scan, so a riverine alert whose
         * headline mentions "storm" is still excluded.
         */
        fun isCampRelevantCapAlert(alert: BomCapAlert): Boolean {
            if (alert.requiresRoadClosureCheck) return false
            val floodClass = alert.floodClass?.trim()?.uppercase().orEmpty()
            if (floodClass.startsWith("RIVERINE") || floodClass == "FLOOD_WATCH") return false
            if (floodClass == "FLASH_FLOOD") return true

            // Joins hazard type, event and headline and lowercases them, so one substring scan
            // covers all three fields.
            val hazard = "${alert.hazardType} ${alert.event} ${alert.headline}".lowercase()
            return hazard.contains("storm") ||
                hazard.contains("wind") ||
                hazard.contains("cyclone") ||
                hazard.contains("hail") ||
                hazard.contains("severe weather") ||
                hazard.contains("flash flood")
        }

        fun filterCampRelevantAlerts(alerts: List<CorrelatedCapAlert>): List<CorrelatedCapAlert> =
            alerts.filter { isCampRelevantCapAlert(it.alert) }

        /**
         * Sheltered and unknown exposure return null, which drops the terrain phrase from the
         * driving sentence altogether.
         */
        fun exposureSpokenLabel(sourceType: WindExposureSourceType): String? =
            when (sourceType) {
                WindExposureSourceType.OPEN_BRIDGE -> "exposed bridge"
                WindExposureSourceType.OPEN_CAUSEWAY -> "exposed causeway"
                WindExposureSourceType.MOUNTAIN_PASS -> "exposed mountain pass"
                WindExposureSourceType.SIGNED_HIGH_WIND -> "exposed high-wind zone"
                WindExposureSourceType.TOPOGRAPHIC_RIDGE -> "exposed ridge"
                WindExposureSourceType.TOPOGRAPHIC_SADDLE -> "exposed saddle"
                WindExposureSourceType.OPEN_PLAIN -> "open plain"
                WindExposureSourceType.VALLEY_SHELTERED,
                WindExposureSourceType.UNKNOWN,
                -> null
            }

        /**
         * Any tier other than hail or severe, including blank or unknown text, is spoken as
         * "squall line".
         */
        private fun stormTierWord(tier: String): String =
            when (tier.trim().lowercase()) {
                "hail" -> "hail storm"
                "severe" -> "severe storm"
                else -> "squall line"
            }
    }
}

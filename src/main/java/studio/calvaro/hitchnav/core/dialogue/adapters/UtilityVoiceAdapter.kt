/*
 * Turns voice tool calls into spoken reply strings for UHF radio presence, mobile coverage,
 * antenna aiming and speech control. Each suspend handler first compares the call name and returns
 * null for any call that is not its own. The final handler always returns a string and falls back
 * to a generic reply. Coverage and antenna take a location from a named town through the resolver
 * provider, else from the GPS frame, and fire their screen-opening callback before checking
 * location, so the screen opens even when no figures can be given. A missing optional collaborator
 * gives a fallback message or quietly skips the action.
 */
package studio.calvaro.hitchnav.core.dialogue.adapters

import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import studio.calvaro.hitchnav.core.community.CommunityManager
import studio.calvaro.hitchnav.core.community.UhfPresetStatus
import studio.calvaro.hitchnav.core.location.GpsFrame
import studio.calvaro.hitchnav.core.voice.AuTownResolver
import studio.calvaro.hitchnav.core.voice.HitchSpeechQueue
import studio.calvaro.hitchnav.core.voice.HitchVoiceIntent
import studio.calvaro.hitchnav.core.voice.VoiceConsoleFormatter
import studio.calvaro.hitchnav.tools.antenna.AntennaTab
import studio.calvaro.hitchnav.tools.antenna.FtaTvRepository
import studio.calvaro.hitchnav.tools.antenna.VastDishCalculator
import studio.calvaro.hitchnav.tools.coverage.MobileCoverageEngine
import studio.calvaro.hitchnav.tools.nav.NavPolylineUtils
import studio.calvaro.hitchnav.tools.nav.NavigationCoordinator

/**
 * Handles utility tools: UHF, coverage, antenna, voice control.
 */
class UtilityVoiceAdapter(
    private val communityManager: CommunityManager? = null,
    private val ftaTvRepository: FtaTvRepository? = null,
    private val speechQueue: HitchSpeechQueue? = null,
    private val navigationCoordinator: NavigationCoordinator? = null,
    private val townResolverProvider: () -> AuTownResolver = { AuTownResolver.cachedOrEmpty },
) {
    suspend fun handleUhf(
        call: HitchVoiceIntent.ToolCall,
        fix: GpsFrame?,
    ): String? {
        if (call.name != "uhf_action") return null
        val manager = communityManager
            ?: return "UHF Camp Yarn is unavailable right now."
        // The typed action field wins over the arguments map. When neither is present the call is
        // treated as not handled and null is returned.
        val action = call.action ?: call.arguments["action"]?.toString() ?: return null
        val st = manager.state.value
        // This gate covers every action, including off_air, so with the radio setting off even
        // going off air only returns this message.
        if (!st.hasUhfRadio) {
            return "UHF radio features are switched off in Settings. " +
                "Turn on UHF CB Radio in Settings if you have a radio fitted."
        }
        // The action is trimmed and lowercased, so " Nearby " matches. Unknown actions return
        // null.
        return when (action.trim().lowercase()) {
            "nearby" -> {
                if (!st.uhfCampYarnEnabled) {
                    "UHF Camp Yarn is turned off in Settings. " +
                        "Switch it on to check who is on air nearby."
                } else if (fix == null) {
                    "Waiting for a GPS fix before checking nearby UHF channels."
                } else {
                    // The Result is folded into one sentence, and only the first beacon is named.
                    // With three beacons the reply is "3 travellers are on air nearby, including"
                    // followed by the first handle and channel.
                    val beacons = manager.loadNearbyUhfBeacons(fix.latitude, fix.longitude)
                    beacons.fold(
                        onSuccess = { list ->
                            if (list.isEmpty()) {
                                "Nobody is currently on air nearby. You can say put me on air for a yarn."
                            } else {
                                val first = list.first()
                                if (list.size == 1) {
                                    "${first.handle} is on UHF channel ${first.uhfChannel}, " +
                                        "${first.preset.label.lowercase()}."
                                } else {
                                    "${list.size} travellers are on air nearby, including " +
                                        "${first.handle} on channel ${first.uhfChannel}."
                                }
                            }
                        },
                        onFailure = {
                            "Could not check nearby UHF right now. You may be offline."
                        },
                    )
                }
            }
            "on_air" -> {
                if (!st.hasUhfRadio || !st.uhfCampYarnEnabled) {
                    "Switch on UHF Radio and UHF Camp Yarn in Settings first so I can put you on air."
                } else if (fix == null) {
                    "Waiting for a GPS fix before putting you on air."
                } else {
                    val preset = UhfPresetStatus.YARN
                    val result = manager.goOnAirUhf(fix.latitude, fix.longitude, preset)
                    // The spoken channel comes from the state snapshot read before going on air,
                    // not from the result. The four-hour figure is fixed text.
                    if (result.isSuccess) {
                        "You are on air on UHF channel ${st.campYarnChannel} for 4 hours."
                    } else {
                        "Could not go on air right now. Check your signal and try again."
                    }
                }
            }
            "off_air" -> {
                // The outcome of goOffAirUhf is not inspected, so the reply is the same either
                // way.
                manager.goOffAirUhf()
                "You are now off air."
            }
            else -> null
        }
    }

    suspend fun handleCoverage(
        call: HitchVoiceIntent.ToolCall,
        fix: GpsFrame?,
        hasExternalAntenna: Boolean,
        onOpenCoverageScreen: () -> Unit,
    ): String? {
        if (call.name != "check_coverage") return null
        // The screen opens before any lookup, including when the reply is only the fallback text.
        onOpenCoverageScreen()
        val coord = townResolverProvider().lookupCoord(call.town)
        // Each axis falls back to GPS on its own, but a resolved town coordinate supplies both.
        // Without a town match the GPS frame decides.
        val lat = coord?.lat ?: fix?.latitude
        val lon = coord?.lon ?: fix?.longitude
        if (lat == null || lon == null || !MobileCoverageEngine.isLoaded()) {
            return "Opening Mobile Coverage checker."
        }
        // The evaluation runs on the Default dispatcher, so the caller's context is not occupied
        // while it computes.
        val location = withContext(Dispatchers.Default) {
            MobileCoverageEngine.evaluateLocation(
                lat,
                lon,
                hasExternalAntenna = hasExternalAntenna,
            )
        }
        // A blank, missing or unresolved town gives the bare summary with no prefix.
        val town = call.town?.takeIf { it.isNotBlank() && coord != null }
        return if (town != null) {
            "$town: ${location.summaryText}"
        } else {
            location.summaryText
        }
    }

    suspend fun handleAntenna(
        call: HitchVoiceIntent.ToolCall,
        fix: GpsFrame?,
        onOpenAntenna: (AntennaTab) -> Unit,
    ): String? {
        if (call.name != "antenna_director") return null
        val mode = call.mode ?: call.arguments["mode"]?.toString()
        // Only "vast", after trimming and lowercasing, selects the VAST tab. Null or any other
        // mode opens FTA_TV.
        val tab = if (mode?.trim()?.lowercase() == "vast") AntennaTab.VAST else AntennaTab.FTA_TV
        onOpenAntenna(tab)
        val townName = call.town?.takeIf { it.isNotBlank() }
        val townCoord = townName?.let { townResolverProvider().lookupCoord(it) }
        val lat = townCoord?.lat ?: fix?.latitude
        val lon = townCoord?.lon ?: fix?.longitude
        if (lat == null || lon == null) {
            return "Opening Antenna Director. Pick a town or wait for GPS to get your angles."
        }
        return if (tab == AntennaTab.VAST) {
            val sol = VastDishCalculator.calculateWithGeomagneticField(lat, lon)
            // The sign sets the direction and the magnitude is spoken. For example, a skew of
            // -12.4 gives "twist the LNB 12 degrees anti-clockwise", and zero counts as clockwise.
            val skewDir = if (sol.lnbSkewDeg >= 0) "clockwise" else "anti-clockwise"
            "Opening VAST dish setup. Point ${sol.magneticAzimuthDeg.roundToInt()} " +
                "degrees magnetic, tilt ${sol.elevationDeg.roundToInt()} degrees up, " +
                "and twist the LNB ${kotlin.math.abs(sol.lnbSkewDeg).roundToInt()} " +
                "degrees $skewDir."
        } else {
            // The first entry returned is treated as the nearest. A null repository and an empty
            // list both lead to the no-towers reply.
            val nearest = ftaTvRepository?.nearbyTowers(lat, lon)?.firstOrNull()
            if (nearest == null) {
                "No Free-to-Air TV towers within 150 kilometres. Switch to VAST Satellite for bush TV."
            } else {
                "Nearest TV tower is ${nearest.tower.name}, ${nearest.distanceKm.roundToInt()} " +
                    "kilometres away. Point ${nearest.magneticBearingDeg.roundToInt()} " +
                    "degrees magnetic ${nearest.tower.polarity.spokenGuide}."
            }
        }
    }

    // Only mute, unmute and repeat are answered here. Every other tool name, or an unrecognised
    // voice_control action, falls through to the formatter's unimplemented reply.
    fun handleVoiceControlOrFallback(
        call: HitchVoiceIntent.ToolCall,
    ): String? {
        if (call.name == "voice_control") {
            val action = call.action ?: call.arguments["action"]?.toString()
            when (action?.trim()?.lowercase()) {
                "mute" -> {
                    // The reply is returned even when no speech queue exists, so the user hears
                    // "muted" although nothing changed.
                    speechQueue?.mute()
                    return "Voice guidance muted."
                }
                "unmute" -> {
                    speechQueue?.unmute()
                    return "Voice guidance is back on."
                }
                "repeat" -> {
                    val nav = navigationCoordinator?.state?.value
                    // The live step is used only while navigating. Checking nav again on the next
                    // line lets the compiler smart-cast it to non-null.
                    val step = if (nav?.isNavigating == true) nav.currentStep else null
                    if (step != null && nav != null) {
                        return "In ${NavPolylineUtils.formatTurnDistance(nav.distanceToNextTurnMeters)}, " +
                            "${step.instruction}."
                    }
                    // Without active navigation, the original text of the last spoken utterance is
                    // repeated. If there is none, or no queue, a default line is used.
                    val last = speechQueue?.state?.value?.lastSpokenUtterance?.originalText
                    return last ?: "Nothing to repeat yet."
                }
            }
        }
        return VoiceConsoleFormatter.unimplementedToolReply(call.name)
    }
}

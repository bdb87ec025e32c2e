/*
 * Renders one row of a lazy list of marked spots as a HitchCard. For the spot at the given index
 * it derives the decoded trail, its length in meters, the travel mode and a formatted time, and
 * caches each in the composition. It then computes the distance from the latest GPS fix. These
 * values, together with the repository, callbacks and shared mutable states, go to
 * HitchCardContent, which builds the card body. When neither the row scope nor the index has
 * changed and the composer allows skipping, the whole body is skipped.
 */
package studio.calvaro.hitchnav.tools.tracer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import studio.calvaro.hitchnav.core.data.MarkedSpotRecord
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.theme.HitchNavExtendedColors

class TracerItemContent(
    private val items: List<MarkedSpotRecord>,
    private val gpsDelegate: State<TracerUiState>,
    private val colors: HitchNavExtendedColors,
    private val tracerRepository: TracerRepository,
    private val localBannerDelegate: MutableState<String?>,
    private val onShowOnMap: (studio.calvaro.hitchnav.core.data.MarkedSpotRecord) -> Unit,
    private val onAddToTrip: (studio.calvaro.hitchnav.core.data.MarkedSpotRecord) -> Unit,
    private val shareTargetSpotDelegate: MutableState<studio.calvaro.hitchnav.core.data.MarkedSpotRecord?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        it: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // Starts from the caller's change flags and fills in any slot the caller left
        // undetermined.
        var dirty = `$changed`
        sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // When both low bits are clear, the scope's change state is unknown, so the composer is
        // asked: 4 marks it as changed, 2 as unchanged.
        if (`$changed` and 0x6 == 0) dirty = dirty or (if (`$composer`.changed(it)) 4 else 2)
        // Same for index in the 0x30 bits: 32 marks it as changed, 16 as unchanged.
        if (`$changed` and 0x30 == 0) dirty =
            dirty or (if (`$composer`.changed(index)) 32 else 16)
        // The body runs unless the masked flags equal 146 and the composer permits skipping;
        // otherwise skipToGroupEnd below keeps the previous output.
        if (`$composer`.shouldExecute(dirty and 0x93 != 146, dirty and 1)) {
            // Trace start and end are emitted only while a trace is being recorded, and the two
            // must pair up.
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Throws if index is outside items.
            val spot = items[index]
            // Opens a group that endReplaceableGroup below must close whenever the body runs.
            `$composer`.startReplaceableGroup(140871453)
            sourceInformation(
                `$composer`,
                "CN(spot)*454@22556L136,458@22787L76,462@23101L72,463@23208L160,471@23670L4106,471@23660L4116:TracerScreen.kt#l3xd9o",
            )
            // Each cached value below occupies a remembered slot read in call order, so these
            // blocks must run in the same order on every composition. Reordering them, or making
            // one conditional, would hand one value's cache to another.
            val trail =
                run {
                    val json = spot.outgoingTrailJson
                    sourceInformationMarkerStart(
                        `$composer`,
                        1805655063,
                        "CC(remember):TracerScreen.kt#9igjgp",
                    )
                    // Decodes again only when the JSON string differs from the last composition or
                    // no value is stored yet.
                    val invalid = `$composer`.changed(json)
                    val it = `$composer`.rememberedValue()
                    if (invalid || it == Composer.Companion.Empty) {
                        val value = TracerGeometry.deserializeTrail(spot.outgoingTrailJson)
                        `$composer`.updateRememberedValue(value)
                        value
                    } else {
                        @Suppress("UNCHECKED_CAST")
                        it as List<TracerPoint>
                    }
                }.also {
                    sourceInformationMarkerEnd(`$composer`)
                }
            val pointCount = trail.size
            val polyLen =
                run {
                    sourceInformationMarkerStart(
                        `$composer`,
                        1805662395,
                        "CC(remember):TracerScreen.kt#9igjgp",
                    )
                    // Keyed on the decoded list, so the length is recomputed whenever the trail is
                    // decoded again.
                    val invalid = `$composer`.changed(trail)
                    val it = `$composer`.rememberedValue()
                    if (invalid || it == Composer.Companion.Empty) {
                        val value = TracerGeometry.polylineLengthMeters(trail)
                        `$composer`.updateRememberedValue(value)
                        value
                    } else {
                        it
                    }
                }.let { (it as Number).toDouble() }
                    .also {
                        sourceInformationMarkerEnd(`$composer`)
                    }
            // Rig spots never count as a long trail.
            val isLongTrail =
                !spot.category.equals("RIG", ignoreCase = true) &&
                    pointCount >= 6 && polyLen >= 300.0
            val mode =
                run {
                    val travelMode = spot.travelMode
                    sourceInformationMarkerStart(`$composer`, 1805672439, "CC(remember):TracerScreen.kt#9igjgp")
                    // Recomputed when the stored travel-mode code changes; a null or unknown code
                    // resolves to WALK.
                    val invalid = `$composer`.changed(travelMode)
                    val it = `$composer`.rememberedValue()
                    if (invalid ||
                        it == Composer.Companion.Empty
                    ) {
                        val value = TracerTravelMode.fromCode(spot.travelMode)
                        `$composer`.updateRememberedValue(value)
                        value
                    } else {
                        it as TracerTravelMode
                    }
                }.also {
                    sourceInformationMarkerEnd(`$composer`)
                }
            val timeLabel =
                run {
                    val timestampMs = spot.timestampMs
                    sourceInformationMarkerStart(
                        `$composer`,
                        1805675951,
                        "CC(remember):TracerScreen.kt#9igjgp",
                    )
                    // Keyed only on the timestamp, so the day, short month and 12-hour time label
                    // is formatted once per distinct value.
                    val invalid = `$composer`.changed(timestampMs)
                    val it = `$composer`.rememberedValue()
                    if (invalid ||
                        it == Composer.Companion.Empty
                    ) {
                        val value =
                            SimpleDateFormat(
                                "d MMM, h:mm a",
                                Locale.getDefault(),
                            ).format(Date(spot.timestampMs))
                        `$composer`.updateRememberedValue(value)
                        value
                    } else {
                        it as String
                    }
                }.also {
                    sourceInformationMarkerEnd(`$composer`)
                }
            // Without a GPS fix, both the distance and its label are null; because the fix is read
            // from State, a new fix recomposes this row.
            val distM =
                gpsDelegate.value.lastFix?.let { fix ->
                    TracerGeometry
                        .haversineMeters(
                            fix.latitude,
                            fix.longitude,
                            spot.lat,
                            spot.lon,
                        )
                }
            val distLabel = distM?.let { TracerGeometry.formatDistance(it) }
            // The card body is wrapped in a remembered composable lambda with a fixed key, so its
            // captured values update without the wrapper being recreated.
            HitchCard(
                content =
                    rememberComposableLambda(
                        -928491930,
                        true,
                        HitchCardContent(
                            distLabel,
                            colors,
                            spot,
                            mode,
                            timeLabel,
                            pointCount,
                            tracerRepository,
                            localBannerDelegate,
                            onShowOnMap,
                            isLongTrail,
                            onAddToTrip,
                            shareTargetSpotDelegate,
                        ),
                        `$composer`,
                        54,
                    ),
                `$composer`,
                24576,
                15,
            )
            // Closes the group opened above, before the optional trace end.
            `$composer`.endReplaceableGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // A skipped row keeps its previous output, and its remembered values stay untouched.
            `$composer`.skipToGroupEnd()
        }
    }
}

/*
 * The parts HomeCockpitScreen.kt calls and no file holds: the telemetry strip, the rig pill, the
 * section label and panel card, the text weights its cards ask for, and each destination's icon,
 * label and hint.
 */
package studio.calvaro.hitchnav.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LocalGasStation
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material.icons.outlined.Park
import androidx.compose.material.icons.outlined.Radio
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material.icons.outlined.SatelliteAlt
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.SignalCellularAlt
import androidx.compose.material.icons.outlined.Straighten
import androidx.compose.material.icons.outlined.Thunderstorm
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.School
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import studio.calvaro.hitchnav.core.location.GpsFixStatus
import studio.calvaro.hitchnav.tools.garage.RigPillSpec
import studio.calvaro.hitchnav.ui.theme.HitchNavTextStyles
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * labelBlack and the three getters below derive text weights from the theme's two base styles
 * instead of defining new ones. Each read builds a fresh TextStyle by copy, so a change to
 * labelChip or bodyStandard carries through to all four. labelBlack keeps labelChip's size and
 * raises only its weight, to Black.
 */
internal val HitchNavTextStyles.labelBlack: TextStyle get() = labelChip.copy(fontWeight = FontWeight.Black)
/**
 * bodyStrong is bodyStandard at Bold; HitchNavPanelCard uses it for card titles.
 */
internal val HitchNavTextStyles.bodyStrong: TextStyle get() = bodyStandard.copy(fontWeight = FontWeight.Bold)
/**
 * meta keeps bodyStandard's other settings but takes labelChip's font size, so card subtitles read
 * at chip size.
 */
internal val HitchNavTextStyles.meta: TextStyle get() = bodyStandard.copy(fontSize = labelChip.fontSize)
/**
 * micro is labelChip at 80% of its size: for example, a 15 sp chip gives 12 sp.
 */
internal val HitchNavTextStyles.micro: TextStyle get() = labelChip.copy(fontSize = labelChip.fontSize * 0.8f)

/**
 * label and hint only forward the destination's title and subtitle, so renaming a destination's
 * title or subtitle changes these too.
 */
internal val CockpitDestination.label: String get() = title
internal val CockpitDestination.hint: String get() = subtitle

/**
 * The when has no else branch, so a new CockpitDestination value does not compile until it is
 * given an icon here. STORM_TRACKER and STORM_RADAR_MAP share one icon.
 */
internal val CockpitDestination.icon: ImageVector
    get() = when (this) {
        CockpitDestination.HOME -> Icons.Outlined.Home
        CockpitDestination.SETTINGS -> Icons.Outlined.Settings
        CockpitDestination.VOICE_BENCH -> Icons.Outlined.Mic
        CockpitDestination.WHAT_HITCH_LEARNED -> Icons.Outlined.School
        CockpitDestination.EMERGENCY_MEDICAL -> Icons.Outlined.LocalHospital
        CockpitDestination.TRIP_GUARDIAN -> Icons.Outlined.Shield
        CockpitDestination.CAMP_MATE -> Icons.Outlined.Groups
        CockpitDestination.UHF_CAMP_YARN -> Icons.Outlined.Radio
        CockpitDestination.BUSH_TELEGRAPH -> Icons.Outlined.Forum
        CockpitDestination.NAVIGATOR -> Icons.Outlined.Navigation
        CockpitDestination.MAP -> Icons.Outlined.Map
        CockpitDestination.TRIP_PLANNER -> Icons.Outlined.Route
        CockpitDestination.FUEL_LOGBOOK -> Icons.Outlined.LocalGasStation
        CockpitDestination.CAMPS_STOPS -> Icons.Outlined.Park
        CockpitDestination.TRACER -> Icons.Outlined.Explore
        CockpitDestination.COVERAGE -> Icons.Outlined.SignalCellularAlt
        CockpitDestination.GARAGE -> Icons.Outlined.DirectionsCar
        CockpitDestination.ANTENNA_DIRECTOR -> Icons.Outlined.SatelliteAlt
        CockpitDestination.STORM_TRACKER, CockpitDestination.STORM_RADAR_MAP -> Icons.Outlined.Thunderstorm
        CockpitDestination.SPIRIT_LEVEL -> Icons.Outlined.Straighten
        CockpitDestination.ROADSIDE_ASSISTANCE -> Icons.Outlined.Build
    }

/** GPS, signal, Trip Guardian, UHF, wake word and trip-recording pills, each tappable. */
@Composable
internal fun TelemetryStrip(
    state: CockpitTelemetryState,
    onTapGps: () -> Unit,
    onTapGuardianPill: () -> Unit,
    onTapUhfPill: () -> Unit,
    onTapWakeWordPill: () -> Unit,
    onTapRecordingPill: () -> Unit,
) {
    // All pills read from the one state object passed in; the strip keeps no state of its own and
    // only forwards taps.
    val colors = HitchNavTheme.colors
    // While searching, the pill reads "GPS searching". Otherwise it shows the satellite count when
    // there is one, so 7 gives "GPS 7 sats". A null count falls back to the status name in lower
    // case.
    val gpsText = when (state.gpsStatus) {
        GpsFixStatus.SEARCHING -> "GPS searching"
        else -> "GPS ${state.gpsSatellites?.let { "$it sats" } ?: state.gpsStatus.name.lowercase()}"
    }
    // The background comes before horizontalScroll, so it fills the full width and stays still.
    // The padding comes after, so it scrolls with the pills, which slide sideways instead of
    // wrapping when they outgrow the screen.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surfaceStrong)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The GPS pill is highlighted for every status except SEARCHING.
        TelemetryPill(gpsText, state.gpsStatus != GpsFixStatus.SEARCHING, onTapGps)
        // A null onClick gives this pill the plain Surface, so the clock and online pill takes no
        // taps. It is highlighted only while online.
        TelemetryPill(state.localTimeText + if (state.isOnline) " · Online" else " · Offline", state.isOnline, null)
        // The status name is lowercased with underscores turned to spaces, so a name A_B reads "a
        // b". The highlight follows guardianEnabled, not the status shown.
        TelemetryPill("Guardian ${state.guardianStatus.name.lowercase().replace('_', ' ')}", state.guardianEnabled, onTapGuardianPill)
        // The UHF pill appears only when hasUhfRadio is true. It is highlighted while on air, not
        // merely because a radio exists.
        if (state.hasUhfRadio) TelemetryPill("UHF ${state.uhfChannel}", state.isOnAirUhf, onTapUhfPill)
        // The highlight follows the microphone permission, not the wake-word status named in the
        // text.
        TelemetryPill("Hey Hitch ${state.wakeWordStatus.name.lowercase().replace('_', ' ')}", state.hasMicPermission, onTapWakeWordPill)
        // String.format uses the default locale and one decimal, so 12.34 km reads "Recording 12.3
        // km", or "12,3" where the decimal mark is a comma.
        TelemetryPill(
            if (state.isRecordingTrip) "Recording ${"%.1f".format(state.recordedTripDistanceKm)} km" else "Free Drive",
            state.isRecordingTrip,
            onTapRecordingPill,
        )
    }
}

/**
 * An active pill draws goodText on goodBg; an inactive one draws muted text on the canvas colour.
 */
@Composable
private fun TelemetryPill(text: String, active: Boolean, onClick: (() -> Unit)?) {
    val colors = HitchNavTheme.colors
    val fg = if (active) colors.goodText else colors.muted
    val modifier = Modifier
    val content: @Composable () -> Unit = {
        Text(text, style = HitchNavTheme.textStyles.labelChip, color = fg, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
    }
    // Only the overload that takes onClick makes the Surface clickable. A null handler therefore
    // picks the other overload, and the pill neither reacts to nor reports a tap.
    if (onClick != null) {
        Surface(onClick = onClick, modifier = modifier, shape = HitchNavTheme.shapes.pill, color = if (active) colors.goodBg else colors.canvas, content = content)
    } else {
        Surface(modifier = modifier, shape = HitchNavTheme.shapes.pill, color = if (active) colors.goodBg else colors.canvas, content = content)
    }
}

/** The active rig's label in a pill; a tap runs the pill's action. */
@Composable
internal fun RigIntelPill(spec: RigPillSpec, onClick: () -> Unit) {
    // Only spec.label is read from the spec; the pill's action is whatever onClick the caller
    // passes.
    val colors = HitchNavTheme.colors
    Surface(onClick = onClick, shape = HitchNavTheme.shapes.pill, color = colors.accentSoft, border = BorderStroke(1.dp, colors.accentStrong)) {
        Text(spec.label, style = HitchNavTheme.textStyles.labelBlack, color = colors.ink, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
    }
}

@Composable
internal fun HitchNavSectionLabel(text: String) {
    // Kotlin's uppercase() ignores the device locale, so callers may pass any case and get the
    // same result on every phone.
    Text(text.uppercase(), style = HitchNavTheme.textStyles.labelBlack, color = HitchNavTheme.colors.muted)
}

/** A card with a leading icon, a title and subtitle, and a trailing action. */
@Composable
internal fun HitchNavPanelCard(
    title: String,
    subtitle: String,
    leading: @Composable () -> Unit,
    trailing: @Composable () -> Unit,
    onClick: () -> Unit,
    background: Color,
    borderColor: Color,
) {
    // The whole card is one click target. The leading and trailing slots keep their own size and
    // sit centred on the card's vertical axis.
    Surface(onClick = onClick, shape = HitchNavTheme.shapes.card, color = background, border = BorderStroke(1.dp, borderColor)) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            leading()
            // weight(1f) gives the text column whatever width leading and trailing leave over, so
            // a long title wraps inside the column rather than pushing the trailing action off the
            // card.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = HitchNavTheme.textStyles.bodyStrong, color = HitchNavTheme.colors.ink)
                Text(subtitle, style = HitchNavTheme.textStyles.meta, color = HitchNavTheme.colors.muted)
            }
            trailing()
        }
    }
}

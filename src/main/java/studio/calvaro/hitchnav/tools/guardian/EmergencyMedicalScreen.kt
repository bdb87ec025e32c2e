/*
 * The Emergency Medical screen: a "dial 000" card with the position to read out, the nearest
 * hospitals from the bundled hospitals database with call and navigate per hospital, the state's
 * emergency numbers, the nearest mobile signal and the hand-offs to the ICE card and the Trip
 * Guardian sheet. The hospital list is read from the phone, so it works offline; the offline flag
 * follows the connectivity callbacks of EmergencyMedicalScreenNetworkCallback.
 */
package studio.calvaro.hitchnav.tools.guardian

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.Locale
import studio.calvaro.hitchnav.core.data.EmergencyNumberEntry
import studio.calvaro.hitchnav.core.data.HospitalFacility
import studio.calvaro.hitchnav.core.data.HospitalRepository
import studio.calvaro.hitchnav.core.data.NearestSignalFinder
import studio.calvaro.hitchnav.core.data.NearestSignalPoint
import studio.calvaro.hitchnav.core.guardian.GuardianState
import studio.calvaro.hitchnav.core.location.LocationRepository
import studio.calvaro.hitchnav.ui.ScreenTopBar
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.components.HitchPrimaryButton
import studio.calvaro.hitchnav.ui.components.HitchSecondaryButton
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * Takes the GPS fix from the location repository and loads the emergency numbers, the nearest
 * hospitals and the nearest signal from it. They are listed under the dial card, with the offline
 * note driven by the remembered flag that the network callback updates.
 */
@Composable
fun EmergencyMedicalScreen(
    hospitalRepository: HospitalRepository,
    nearestSignalFinder: NearestSignalFinder,
    locationRepository: LocationRepository,
    guardianState: GuardianState,
    isOnline: Boolean,
    onOpenIceCard: () -> Unit,
    onOpenGuardianSheet: () -> Unit,
    onDialEmergency: (String, Double?, Double?) -> Unit,
    onBack: () -> Unit,
) {
    val colors = HitchNavTheme.colors
    val type = HitchNavTheme.textStyles
    val context = LocalContext.current
    // Only lastFix is used; the effect below restarts only when its coordinates change, not on
    // every telemetry update.
    val fix = locationRepository.telemetry.collectAsState().value.lastFix
    // Starts offline if the caller says so or the phone has no internet right now. It is
    // remembered once, so later isOnline values from the caller are not read again; only the
    // callback changes it.
    val offline = remember { mutableStateOf(!isOnline || isCurrentlyOffline(context)) }
    var hospitals by remember { mutableStateOf<List<HospitalFacility>>(emptyList()) }
    var numbers by remember { mutableStateOf<List<EmergencyNumberEntry>>(emptyList()) }
    var signal by remember { mutableStateOf<NearestSignalPoint?>(null) }

    // Keyed on Unit, so the callback is registered once for the screen's life and handed to the
    // disposable with the manager when the screen leaves.
    DisposableEffect(Unit) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val callback = EmergencyMedicalScreenNetworkCallback(context, offline)
        // runCatching keeps the screen up if registering throws; the offline flag then keeps its
        // first value.
        runCatching { cm?.registerDefaultNetworkCallback(callback) }
        NetworkCallbackDisposable(cm, callback)
    }
    // Looked up again when the fix moves; without a fix only the national numbers are shown.
    LaunchedEffect(fix?.latitude, fix?.longitude) {
        // With no fix the state is null, and that null is passed to the numbers query.
        val state = fix?.let { HospitalRepository.estimateAustralianState(it.latitude, it.longitude) }
        numbers = hospitalRepository.queryEmergencyNumbersForState(state)
        // Without a fix the hospital and signal lists keep what they held, which is empty at
        // first.
        if (fix == null) return@LaunchedEffect
        hospitals = hospitalRepository.queryNearestHospitals(fix.latitude, fix.longitude)
        // The nearest hospital, when there is one, is passed to the signal finder along with the
        // position.
        signal = nearestSignalFinder.findNearestSignal(fix.latitude, fix.longitude, hospitals.firstOrNull())
    }

    Column(Modifier.fillMaxSize().background(colors.pageBg)) {
        ScreenTopBar(title = "Emergency Medical", onBack = onBack)
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                HitchCard {
                    HitchPrimaryButton(
                        text = "Dial 000",
                        onClick = { onDialEmergency("000", fix?.latitude, fix?.longitude) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Both decimal and degrees-minutes-seconds forms are shown, so either can be
                    // read out.
                    Text(
                        fix?.let {
                            "Your position: " + HospitalRepository.formatDecimalCoords(it.latitude, it.longitude) +
                                "\n" + HospitalRepository.formatDmsCoords(it.latitude, it.longitude)
                        } ?: "Waiting for a GPS fix",
                        style = type.bodyStandard,
                        color = colors.textPrimary,
                    )
                    if (offline.value) {
                        Text(
                            "Offline: the hospital list is on this phone, and 000 works from any network.",
                            style = type.bodyStandard,
                            color = colors.textSecondary,
                        )
                    }
                }
            }
            signal?.let { point ->
                item {
                    HitchCard {
                        Text("Nearest signal", style = type.cardTitle, color = colors.textPrimary)
                        // Locale.US keeps the decimal point a dot, and %.0f rounds the distance to
                        // whole km, e.g. 12.6 becomes "13 km".
                        Text(
                            String.format(
                                Locale.US, "%s %.0f km %s toward %s",
                                point.carrierLabel, point.distanceKm, point.compassDirection, point.towardPlace,
                            ),
                            style = type.bodyStandard,
                            color = colors.textSecondary,
                        )
                    }
                }
            }
            // The "none found" note only shows once a fix exists, so waiting for GPS does not read
            // as an empty search.
            if (hospitals.isEmpty() && fix != null) {
                item { Text("No hospitals found near you.", style = type.bodyStandard, color = colors.textSecondary) }
            }
            // One row per hospital, in the order the repository returned them; the navigate
            // handler opens the maps app on that hospital.
            items(
                count = hospitals.size,
                contentType = ItemContentTypeLambda(DefaultItemContentType, hospitals),
                itemContent = HospitalItemContent(hospitals, context) { name, lat, lon -> openMapTo(context, name, lat, lon) },
            )
            // Each number entry gets its own card with a call button that opens the dialler.
            numbers.forEach { entry ->
                item {
                    HitchCard {
                        Text(entry.serviceName, style = type.cardTitle, color = colors.textPrimary)
                        entry.notes?.let { Text(it, style = type.bodyStandard, color = colors.textSecondary) }
                        HitchSecondaryButton(text = "Call ${entry.phone}", onClick = { dialNumber(context, entry.phone) })
                    }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    HitchSecondaryButton(text = "ICE card", onClick = onOpenIceCard, modifier = Modifier.weight(1f))
                    // The label shows whether Trip Guardian is already on.
                    HitchSecondaryButton(
                        text = if (guardianState.isGuardianOn) "Trip Guardian: on" else "Trip Guardian",
                        onClick = onOpenGuardianSheet,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/** One hospital: name, tier, distance, where it is, and its call and navigate actions. */
@Composable
fun HospitalEmergencyCard(hospital: HospitalFacility, onCall: (String) -> Unit, onNavigate: () -> Unit) {
    val colors = HitchNavTheme.colors
    val type = HitchNavTheme.textStyles
    HitchCard {
        Text(hospital.name, style = type.cardTitle, color = colors.textPrimary)
        // The road distance is an estimate shown beside the straight-line figure, and both are
        // rounded to whole km.
        Text(
            String.format(Locale.US, "%s · %.0f km (about %.0f km by road)", hospital.tierBadgeLabel, hospital.straightLineKm, hospital.estimatedRoadKm),
            style = type.bodyStandard,
            color = colors.textSecondary,
        )
        Text(hospital.locationSummary, style = type.bodyStandard, color = colors.textSecondary)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // A hospital with no phone number gets only the navigate button, which then takes the
            // whole row.
            hospital.phone?.let { phone ->
                HitchSecondaryButton(text = "Call", onClick = { onCall(phone) }, modifier = Modifier.weight(1f))
            }
            HitchSecondaryButton(text = "Navigate", onClick = onNavigate, modifier = Modifier.weight(1f))
        }
    }
}

/** Opens the dialler with the number filled in; the user presses call. */
fun dialNumber(context: Context, phone: String) {
    // Keeps only digits and '+', so "(03) 1234 5678" becomes "0312345678". ACTION_DIAL opens the
    // dialler without placing the call, and NEW_TASK lets a non-activity context start it.
    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.filter { it.isDigit() || it == '+' }))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // If no activity can take the intent, the failure is swallowed and nothing is shown.
    runCatching { context.startActivity(intent) }
}

/** True when the active network has no internet, or airplane mode is on. */
fun isCurrentlyOffline(context: Context): Boolean {
    // If the connectivity service is missing, the phone counts as offline.
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return true
    val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
    // Offline when there is no active network, its capabilities are unknown, it lacks the internet
    // capability, or airplane mode is on.
    return caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) != true || isAirplaneModeOn(context)
}

/**
 * Reads the global setting with 0 as the default, so a missing setting means airplane mode is off.
 */
fun isAirplaneModeOn(context: Context): Boolean =
    Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0

/** Hands the hospital's position to the phone's maps app. */
private fun openMapTo(context: Context, name: String, lat: Double, lon: Double) {
    // The geo URI is centred on the point and queries the same point labelled with the encoded
    // name, so spaces or brackets in the name do not break the URI.
    val uri = Uri.parse("geo:$lat,$lon?q=$lat,$lon(" + Uri.encode(name) + ")")
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

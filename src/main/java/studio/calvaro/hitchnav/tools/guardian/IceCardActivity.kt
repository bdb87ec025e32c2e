/*
 * Shows the emergency ICE card as an activity that can appear over the lock screen and wake the
 * display. It collects trip guardian, GPS and garage state from the application's shared objects,
 * builds a vehicle title, and hands these to IceCardScreen, which sends profile and shortcut edits
 * back to tripGuardianManager.
 */
package studio.calvaro.hitchnav.tools.guardian

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.ThemePreferenceStore

class IceCardActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // API 27 added per-activity setters, and older versions use the deprecated window flags
        // for the same show-when-locked and turn-screen-on behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }

        // The cast requires the application class to be HitchNavApp, and any other class throws
        // ClassCastException.
        val app = application as HitchNavApp
        val mode = ThemePreferenceStore.load(this)
        setContent {
            val guardianState by app.tripGuardianManager.state.collectAsState()
            val gpsSnapshot by app.locationRepository.telemetry.collectAsState()
            val garageState by app.garageRepository.state.collectAsState()
            // Example: nickname Ute, plate ABC123 and state QLD give "Ute (ABC123 QLD)". A blank
            // plate gives just "Ute", and the state is then skipped.
            val rigTitle = buildString {
                val active = garageState.activeVehicle
                if (active != null) {
                    append(active.nickname)
                    if (active.regoPlate.isNotBlank()) {
                        append(" (")
                        append(active.regoPlate)
                        if (active.regoState.isNotBlank()) {
                            append(" ")
                            append(active.regoState)
                        }
                        append(")")
                    }
                } else {
                    append("No rig saved")
                }
            }

            HitchNavTheme(mode) {
                // The current rigTitle goes with each profile or shortcut change, so the manager
                // receives the title that was on screen.
                IceCardScreen(
                    guardianState.iceProfile,
                    rigTitle,
                    gpsSnapshot.lastFix,
                    true,
                    { profile ->
                        app.tripGuardianManager.updateIceProfile(profile, rigTitle)
                    },
                    { enabled ->
                        app.tripGuardianManager.setIceLockScreenShortcutEnabled(enabled, rigTitle)
                    },
                    { finish() },
                )
            }
        }
    }
}

/*
 * Hosts the quick-actions popup as a Compose screen. It requests location startup, applies the
 * stored theme, and hands the popup content callbacks that either launch MainActivity for a chosen
 * route or just close.
 */
package studio.calvaro.hitchnav.tools.quickactions

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import studio.calvaro.hitchnav.HitchNavApp
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.ThemePreferenceStore

/**
 * Popup showing the quick actions; a chosen route opens MainActivity and the popup closes.
 */
class QuickActionsPopupActivity : ComponentActivity() {

    private val app: HitchNavApp
        get() = application as HitchNavApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app.locationRepository.startIfPermitted()
        // Theme mode is read once here, outside composition.
        val themeMode = ThemePreferenceStore.load(this)
        setContent {
            HitchNavTheme(themeMode) {
                // Keyed on the activity so the same lambda instance survives recomposition;
                // choosing a route starts MainActivity first and then finishes the popup.
                val onRouteSelected = remember(this@QuickActionsPopupActivity) {
                    { route: QuickActionRoute ->
                        startActivity(QuickActionRoute.buildMainActivityIntent(this, route))
                        finish()
                    }
                }
                val onDismiss = remember(this@QuickActionsPopupActivity) {
                    { finish() }
                }
                QuickActionsPopupContent(
                    app = app,
                    onRouteSelected = onRouteSelected,
                    onDismiss = onDismiss,
                )
            }
        }
    }
}

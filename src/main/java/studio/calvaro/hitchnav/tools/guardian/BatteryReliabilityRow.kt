/*
 * Shows a card that reports whether the app is exempt from Android battery optimizations and
 * offers a button to change that. The composable reads the exemption when it is first composed,
 * then reads it again on every ON_RESUME, so a change made in system settings shows up on return.
 * checkBatteryUnrestricted supplies the status for both the card and the launcher.
 * openBatteryOptimizationSettings asks for the exemption directly while it is missing; otherwise,
 * or when that request cannot be launched, it opens the app's details screen.
 */
package studio.calvaro.hitchnav.tools.guardian

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * Battery-reliability card for Guardian surfaces.
 */
@Composable
fun BatteryReliabilityRow(
    darkSurface: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val extendedColors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes

    // remember keeps this value across recompositions. Only the resume observer below refreshes
    // it, so a change made while the screen stays resumed appears at the next resume.
    var unrestricted by remember {
        mutableStateOf(checkBatteryUnrestricted(context))
    }

    // Re-check when returning from the system settings screen.
    DisposableEffect(lifecycleOwner, context) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                unrestricted = checkBatteryUnrestricted(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when either key changes, stops an old observer from
        // writing into state of a composition that has left.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // The colours and all the texts below switch on the same flag, so one state change recolours
    // and rewords the whole card.
    val backgroundColor = if (unrestricted) extendedColors.goodBg else extendedColors.warnBg
    val titleColor = if (unrestricted) extendedColors.goodText else extendedColors.warnText

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shapes.card)
            .background(extendedColors.surfaceCard)
            .border(1.dp, extendedColors.borderSubtle, shapes.card)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = "Battery Reliability",
            style = MaterialTheme.typography.titleSmall,
            color = extendedColors.textPrimary,
            fontWeight = FontWeight.SemiBold,
        )
        Box(
            modifier = Modifier
                .clip(shapes.pill)
                .background(backgroundColor)
                .padding(horizontal = 10.dp, vertical = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = if (unrestricted) "Unrestricted \u2713" else "Action Needed",
                style = MaterialTheme.typography.labelSmall,
                color = titleColor,
                fontWeight = FontWeight.SemiBold,
                softWrap = false,
                maxLines = 1,
            )
        }
        Text(
            text = if (unrestricted) {
                "Android will not delay Trip Guardian check-ins or alarms while your phone sleeps."
            } else {
                "Set HitchNav to Unrestricted battery so safety alerts fire on time while parked or asleep."
            },
            style = MaterialTheme.typography.bodySmall,
            color = extendedColors.textSecondary,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(shapes.control)
                .background(if (unrestricted) extendedColors.forestEucalyptus else extendedColors.brandOrange)
                .clickable(role = Role.Button) {
                    // The composition's context is passed as it is; when it is not an Activity,
                    // the launcher adds NEW_TASK itself.
                    openBatteryOptimizationSettings(context)
                }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = if (unrestricted) "OPEN APP BATTERY SETTINGS" else "SET BATTERY TO UNRESTRICTED",
                style = MaterialTheme.typography.labelMedium,
                color = if (unrestricted) Color.White else extendedColors.onBrandOrange,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
    }
}

fun checkBatteryUnrestricted(context: Context): Boolean {
    // A missing service, or one of the wrong type, counts as restricted, so the card leans toward
    // showing "Action Needed".
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        ?: return false
    // Any exception from the query is also turned into false rather than thrown into composition.
    return runCatching {
        powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }.getOrDefault(false)
}

fun openBatteryOptimizationSettings(context: Context) {
    // The direct request is only tried while the app is still restricted. Once unrestricted, the
    // button goes straight to the details screen, which matches its "OPEN APP BATTERY SETTINGS"
    // label.
    if (!checkBatteryUnrestricted(context)) {
        val requestIntent = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}"),
        ).apply {
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK; an
            // Activity context launches into its own task.
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val canHandleRequest = requestIntent.resolveActivity(context.packageManager) != null
        // Returns only when the request both resolved and launched without throwing. Otherwise
        // control falls through to the details screen, for example on a device with no handler for
        // the request action.
        if (canHandleRequest && runCatching { context.startActivity(requestIntent) }.isSuccess) return
    }
    val fallbackIntent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:${context.packageName}"),
    ).apply {
        if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // A failure of this last launch is swallowed, so a tap may show nothing but never crashes.
    runCatching { context.startActivity(fallbackIntent) }
}

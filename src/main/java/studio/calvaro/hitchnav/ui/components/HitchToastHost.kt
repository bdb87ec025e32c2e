/*
 * Shows a dismissible banner for a HitchToastMessage and hides non-persistent ones after a time
 * scaled to their word count. The host starts a timed effect keyed on the toast's id, text and
 * persistent flag, and calls onDismiss when the delay ends; the caller must then pass null for the
 * banner to fade out. Hazard toasts switch to an alert palette, and tapping either the row or the
 * close box calls the same onDismiss.
 */
package studio.calvaro.hitchnav.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import studio.calvaro.hitchnav.ui.CloseGlyphIcon
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * Display time for a toast: a base time plus a per-word reading allowance,
 * clamped to a fixed range.
 */
fun calculateToastDurationMs(message: String): Long {
    // Trimming first means "" splits to a single empty token that the filter drops, so blank text
    // counts 0 words.
    val wordCount = message.trim().split(Regex("\\s+")).count { it.isNotEmpty() }
    // Examples: 0 words gives 3500, raised to 5500; 10 words gives 7500; 21 words gives 11900; 22
    // words gives 12300, capped at 12000.
    return (wordCount * 400L + 3500L).coerceIn(5500L, 12000L)
}

/**
 * Transient toast for alert-style feedback. Renders nothing when [toast] is
 * null. Tapping the message dismisses it early.
 */
@Composable
fun HitchToastHost(
    toast: HitchToastMessage?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    val textStyles = HitchNavTheme.textStyles
    var lastToast by remember { mutableStateOf(toast) }
    if (toast != null) lastToast = toast

    // A change to any key cancels the running delay and starts a new one, and a persistent or null
    // toast starts no delay. Leaving composition also cancels the delay, so onDismiss is not
    // called.
    LaunchedEffect(toast?.id, toast?.text, toast?.persistent) {
        if (toast != null && !toast.persistent) {
            delay(calculateToastDurationMs(toast.text))
            onDismiss()
        }
    }

    AnimatedVisibility(
        visible = toast != null,
        modifier = modifier,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // Content stays composed during the fade-out after toast becomes null, so the last shown
        // toast is drawn then.
        val toast = toast ?: lastToast ?: return@AnimatedVisibility
        val bg = if (toast.isHazard) colors.alertRed else colors.speechBubbleBg
        val border = if (toast.isHazard) colors.onChrome else colors.speechBubbleBorder
        val ink = if (toast.isHazard) colors.onChrome else colors.speechBubbleInk

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shapes.control)
                .background(bg)
                .border(1.5.dp, border, shapes.control)
                .clickable(
                    role = Role.Button,
                    onClick = onDismiss,
                )
                .padding(start = 14.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = toast.text,
                modifier = Modifier
                    .weight(1f),
                color = ink,
                style = textStyles.bodyStandard,
                fontWeight = FontWeight.SemiBold,
            )
            // The fixed 48dp box gives the close glyph its own tap target, and that target uses
            // the same onDismiss as the row.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clickable(
                        role = Role.Button,
                        onClick = onDismiss,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                CloseGlyphIcon(ink)
            }
        }
    }
}

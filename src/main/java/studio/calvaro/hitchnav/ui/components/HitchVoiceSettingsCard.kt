/*
 * Renders a settings card that reads the voice-pack state from a HitchSpeechQueue and offers three
 * actions: play a test phrase, re-run the voice check, and open the system text-to-speech
 * settings. The queue's state flow drives the status chip, the summary and the active-voice line,
 * so results from speak or refreshVoicePackCheck come back as state updates rather than as return
 * values. The only local state is actionError. The two speech buttons clear it, and the settings
 * button sets it to whatever openGoogleTtsSettings returns. That function tries the TTS settings
 * screen first and the voice-data installer second, and returns a message only when both fail.
 */
package studio.calvaro.hitchnav.ui.components

import android.content.ActivityNotFoundException
import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import studio.calvaro.hitchnav.core.voice.HitchSpeechQueue
import studio.calvaro.hitchnav.core.voice.SpeechPriority
import studio.calvaro.hitchnav.core.voice.VoicePackStatus
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.outbackMinTap

/**
 * Explains Aussie Voice II, local TTS status, and gives drivers one obvious setup path.
 */
@Composable
fun HitchVoiceSettingsCard(
    speechQueue: HitchSpeechQueue,
    title: String = "HITCH VOICE & AUSSIE VOICE II",
    modifier: Modifier = Modifier
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    val context = LocalContext.current
    // collectAsState recomposes the card on every emission of speechQueue.state, but only the
    // voicePack part is read here.
    val voicePack = speechQueue.state.collectAsState().value.voicePack
    // remember keeps the error across recompositions, but it is reset to null whenever the card
    // leaves composition.
    var actionError by remember { mutableStateOf<String?>(null) }

    // Because this when is used as an expression and has no else branch, it must cover every
    // VoicePackStatus, so a new enum value will not compile until it gets a chip here. Each Triple
    // holds the label, background colour and text colour, read below as first, second and third.
    val statusChip = when (voicePack.status) {
        VoicePackStatus.VOICE_II_READY -> Triple(
            "AUSSIE VOICE II READY",
            colors.goodBg,
            colors.goodText
        )
        VoicePackStatus.LOCAL_AU_FALLBACK -> Triple(
            "LOCAL AU VOICE",
            colors.warnBg,
            colors.warnText
        )
        VoicePackStatus.CHECKING -> Triple(
            "CHECKING VOICE...",
            colors.mutedWell,
            colors.textSecondary
        )
        VoicePackStatus.MISSING_OFFLINE_AU_PACK -> Triple(
            "OFFLINE PACK NEEDED",
            colors.badBg,
            colors.badText
        )
        VoicePackStatus.ENGINE_ERROR -> Triple(
            "TTS ENGINE CHECK",
            colors.badBg,
            colors.badText
        )
    }

    HitchCard(
        modifier = modifier
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title all the width left over, which keeps the chip at its
            // natural size at the right end of the row.
            Text(
                text = title,
                style = MaterialTheme.typography.labelLarge,
                color = colors.sectionLabel,
                modifier = Modifier.weight(1f)
            )
            Box(
                modifier = Modifier
                    .clip(shapes.pill)
                    .background(statusChip.second)
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            ) {
                Text(
                    text = statusChip.first,
                    style = MaterialTheme.typography.labelSmall,
                    color = statusChip.third,
                    fontWeight = FontWeight.ExtraBold
                )
            }
        }
        // ifBlank uses the built-in sentence when summaryMessage is empty or only whitespace, so
        // this line is never left blank.
        Text(
            text = voicePack.summaryMessage.ifBlank {
                "Hitch speaks offline using Google Australian Voice II so turn calls and fuel alerts work with zero mobile signal."
            },
            style = MaterialTheme.typography.bodySmall,
            color = colors.textSecondary
        )
        // The line is shown only for a non-blank name. isActiveVoiceOffline then picks the suffix,
        // so a voice named "X" that is offline reads "Active voice: X (Offline ready)".
        if (!voicePack.activeVoiceName.isNullOrBlank()) {
            Text(
                text = "Active voice: ${voicePack.activeVoiceName}" +
                    if (voicePack.isActiveVoiceOffline) " (Offline ready)" else " (Online only)",
                style = MaterialTheme.typography.labelSmall,
                color = colors.forestEucalyptus
            )
        }
        // clickable comes after clip, so the ripple follows the control shape. It also comes
        // before padding, so the padded area is tappable as well.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = outbackMinTap)
                .clip(shapes.control)
                .background(colors.brandOrange)
                .border(1.dp, colors.brandOrangeLip, shapes.control)
                .clickable(
                    role = Role.Button,
                    onClick = {
                        actionError = null
                        speechQueue.speak(
                            "G'day, I'm Hitch, your touring co-driver. Offline Australian voice is ready for the open road.",
                            SpeechPriority.ADVISORY
                        )
                    }
                )
                .padding(horizontal = 14.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "HEAR HITCH SPEAK",
                style = MaterialTheme.typography.labelLarge,
                color = colors.onBrandOrange,
                fontWeight = FontWeight.ExtraBold
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The weights 1 and 1.2 split the row after the 8dp gap. Re-check gets 1/2.2, about
            // 45%, and the settings button gets about 55%.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .clip(shapes.control)
                    .background(colors.forestEucalyptus)
                    .clickable(
                        role = Role.Button,
                        onClick = {
                            actionError = null
                            speechQueue.refreshVoicePackCheck()
                        }
                    )
                    .padding(horizontal = 10.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "RE-CHECK VOICE",
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.onChrome,
                    fontWeight = FontWeight.ExtraBold
                )
            }
            // The result is assigned on every tap, so a successful open returns null and clears
            // any earlier error.
            Box(
                modifier = Modifier
                    .weight(1.2f)
                    .heightIn(min = 48.dp)
                    .clip(shapes.control)
                    .background(colors.mutedWell)
                    .border(1.dp, colors.borderSubtle, shapes.control)
                    .clickable(
                        role = Role.Button,
                        onClick = {
                            actionError = openGoogleTtsSettings(context)
                        }
                    )
                    .padding(horizontal = 10.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "GOOGLE TTS SETTINGS",
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.textPrimary,
                    fontWeight = FontWeight.ExtraBold
                )
            }
        }
        // The message stays until another button press replaces it or clears it.
        actionError?.let { error ->
            Text(
                text = error,
                style = MaterialTheme.typography.bodySmall,
                color = colors.warnText
            )
        }
    }
}

/** Opens the TTS settings, falling back to the voice data installer; returns an error message when neither opens. */
fun openGoogleTtsSettings(context: Context): String? {
    // Only ActivityNotFoundException is caught, which startActivity throws when no activity
    // handles the intent. Any other exception propagates to the click handler. A null return means
    // one of the two screens was started.
    return try {
        context.startActivity(HitchSpeechQueue.createTtsSettingsIntent())
        null
    } catch (_: ActivityNotFoundException) {
        try {
            // This runs only when the settings intent has no handler, and it tries the voice-data
            // install screen instead.
            context.startActivity(HitchSpeechQueue.createInstallVoiceDataIntent())
            null
        } catch (_: ActivityNotFoundException) {
            "Could not open Android Text-to-Speech Settings on this phone."
        }
    }
}

/*
 * Draws the voice console's two surfaces: a full-width push-to-talk pill and a reply or error
 * strip above it. The pill works out isListening, isThinking and isWaking on each recomposition,
 * and every colour, label, avatar and the tap handler branch on those three flags. A local
 * showWakingHint flag is turned on by a tap during warm-up and turned off by a timer or by
 * readiness. The strip reads the same VoiceConsoleState, dismisses itself through onDismiss after
 * a delay based on the message length, and offers OPEN only when the suggested route maps to a
 * destination.
 */
package studio.calvaro.hitchnav.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import studio.calvaro.hitchnav.R
import studio.calvaro.hitchnav.core.voice.HitchWarmupState
import studio.calvaro.hitchnav.core.voice.HitchWarmupStatus
import studio.calvaro.hitchnav.core.voice.VoiceConsolePhase
import studio.calvaro.hitchnav.core.voice.VoiceConsoleState
import studio.calvaro.hitchnav.ui.components.calculateToastDurationMs
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.outbackMinTap

/**
 * TALK TO HITCH control pill — full-width push-to-talk console.
 *
 * While Hitch is still warming up, tapping the pill shows a short hint
 * instead of starting push-to-talk.
 *
 * @param voice [VoiceConsoleState] driving phase + status text + waveform.
 * @param onPushToTalk invoked when the pill is tapped while Hitch is not waking.
 * @param warmup [HitchWarmupState] driving the cold-start (waking) presentation.
 * @param includeNavBarPadding Whether to apply `navigationBarsPadding()` to the deck.
 * @param compact Uses tighter vertical padding and smaller icons.
 */
@Composable
fun TalkToHitchDeck(
    voice: VoiceConsoleState,
    onPushToTalk: () -> Unit,
    modifier: Modifier = Modifier,
    warmup: HitchWarmupState = HitchWarmupState(
        status = HitchWarmupStatus.READY,
        statusMessage = "Talk to Hitch",
    ),
    includeNavBarPadding: Boolean = false,
    compact: Boolean = false,
) {
    val ext = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    val layout = HitchNavTheme.layout
    val isListening = voice.phase == VoiceConsolePhase.LISTENING
    val isThinking = voice.phase == VoiceConsolePhase.THINKING
    // Waking counts only when no voice turn is active, so listening or thinking always take
    // priority. For example, warmup.isWaking true with phase LISTENING gives isWaking false, the
    // orange accent and "Listening...".
    val isWaking = warmup.isWaking && !isListening && !isThinking
    // This hint flag is the only state the pill owns; remember keeps it across recompositions but
    // not after the deck leaves composition.
    var showWakingHint by remember { mutableStateOf(false) }

    // The waking hint hides itself after a short delay.
    LaunchedEffect(showWakingHint) {
        if (showWakingHint) {
            delay(2_600)
            showWakingHint = false
        }
    }
    // Runs on every status change. Once Hitch is ready the hint drops at once instead of waiting
    // out its timer, and clearing the flag changes the other effect's key, which cancels that
    // effect's pending delay.
    LaunchedEffect(warmup.status) {
        if (warmup.isReady) {
            showWakingHint = false
        }
    }

    // The transition is created on every composition, but animateFloat is called only while
    // waking. Otherwise alpha is fixed at 1, so the avatar, label and mic tint that use it stay
    // fully opaque.
    val infiniteTransition = rememberInfiniteTransition(label = "hitchWakingPulse")
    val wakingAlpha = if (isWaking) {
        // Alpha runs from 0.72 to 1.0 over 900 ms and then reverses, so one full pulse takes 1.8
        // s.
        infiniteTransition.animateFloat(
            initialValue = 0.72f,
            targetValue = 1.0f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 900),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "wakingAlpha",
        ).value
    } else {
        1.0f
    }
    // The branch order sets the priority: listening, thinking, waking, unavailable, then the
    // default. UNAVAILABLE shows the warm-up message but keeps the normal orange styling and tap
    // behaviour.
    val statusText = when {
        isListening -> "Listening..."
        isThinking -> "Thinking..."
        isWaking -> warmup.statusMessage
        warmup.status == HitchWarmupStatus.UNAVAILABLE -> warmup.statusMessage
        else -> "Talk to Hitch"
    }
    // These three values switch together, so the waking look (eucalyptus fill, chrome text, waking
    // avatar) is all or nothing.
    val accent = if (isWaking) ext.forestEucalyptus else ext.brandOrange
    val accentOn = if (isWaking) ext.onChrome else ext.onBrandOrange
    val hitchAvatar = if (isWaking) R.drawable.waking else R.drawable.ic_hitch_avatar

    // The background is applied before the optional navigation-bar padding, so the dark moss fills
    // the inset area as well.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(ext.darkMoss)
            .then(
                if (includeNavBarPadding) Modifier.navigationBarsPadding() else Modifier,
            ),
    ) {
        // The hint slides in above the hairline, pushing the pill down rather than covering it.
        AnimatedVisibility(
            visible = showWakingHint,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ext.speechBubbleBg)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Hitch is still waking up — ready in a tick",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = ext.speechBubbleInk,
                )
            }
        }
        // Sunset-gold hairline above the pill.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(ext.sunsetGoldHairline),
        )
        // The outer gutter padding comes before clip, so the gutter stays outside the pill.
        // clickable follows clip, so the ripple keeps the searchBar shape. heightIn and the inner
        // padding come after clickable, so the whole minimum height can be tapped. The minimum is
        // 56 dp when compact, otherwise primaryTouchTarget raised to at least 64 dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = layout.outerGutter, vertical = if (compact) 4.dp else 6.dp)
                .clip(shapes.searchBar)
                .background(accent)
                .drawBehind {
                    // Top highlight line.
                    drawLine(
                        color = ext.onChrome.copy(alpha = if (isWaking) 0.16f else 0.28f),
                        start = Offset(0f, 0.5f),
                        end = Offset(size.width, 0.5f),
                        strokeWidth = 1.dp.toPx(),
                    )
                    // Bottom lip line.
                    drawLine(
                        color = if (isWaking) ext.sunsetGoldHairline else ext.brandOrangeLip,
                        start = Offset(0f, size.height - 1.5.dp.toPx()),
                        end = Offset(size.width, size.height - 1.5.dp.toPx()),
                        strokeWidth = 3.dp.toPx(),
                    )
                }
                .clickable(role = Role.Button) {
                    // The tap is consumed in both branches. During warm-up it only reveals the
                    // hint, so onPushToTalk is never called while waking.
                    if (isWaking) {
                        showWakingHint = true
                    } else {
                        onPushToTalk()
                    }
                }
                .heightIn(min = if (compact) 56.dp else layout.primaryTouchTarget.coerceAtLeast(64.dp))
                .padding(horizontal = 12.dp, vertical = if (compact) 4.dp else 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Hitch avatar; swaps to the waking illustration during cold start.
            Image(
                painter = androidx.compose.ui.res.painterResource(
                    id = hitchAvatar,
                ),
                contentDescription = if (isWaking) "Hitch waking up" else "Hitch",
                modifier = Modifier
                    .size(if (compact) 36.dp else 40.dp)
                    .graphicsLayer { alpha = wakingAlpha }
                    .clip(CircleShape)
                    .background(ext.speechBubbleBg)
                    .border(1.5.dp, if (isWaking) ext.sunsetGoldHairline else ext.darkMoss, CircleShape),
            )

            // Fixed gap between the avatar and the status block.
            androidx.compose.foundation.layout.Spacer(Modifier.width(10.dp))

            // Status block — phase-driven label + waveform while listening or thinking.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // weight(1f, fill = false) lets the label shrink to leave room for the waveform.
                // It wraps to two lines before ellipsizing, and while waking its alpha pulses in
                // step with the avatar.
                Text(
                    text = statusText,
                    style = MaterialTheme.typography.labelLarge.copy(
                        fontSize = if (isWaking) 14.5.sp else 16.sp,
                    ),
                    fontWeight = FontWeight.Black,
                    color = accentOn.copy(alpha = if (isWaking) wakingAlpha else 1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // The waveform appears only during a voice turn. In that case isWaking is false,
                // so the accent is always brandOrange and onBrandOrange contrasts with it.
                if (isListening || isThinking) {
                    VoiceWaveformBars(
                        isListening = isListening,
                        isThinking = isThinking,
                        rmsDb = voice.rmsDb,
                        color = ext.onBrandOrange,
                        modifier = Modifier
                            .size(width = 36.dp, height = 22.dp),
                    )
                }
            }

            // Mic chrome button — always shown; the whole pill handles the tap.
            androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
            Box(
                modifier = Modifier
                    .size(if (compact) 36.dp else 40.dp)
                    .clip(CircleShape)
                    .background(ext.darkMoss),
                contentAlignment = Alignment.Center,
            ) {
                // Tint priority is orange while listening, then pulsing ochre while waking, then
                // chrome, so thinking uses the chrome tint.
                MicIndustrialIcon(
                    tint = when {
                        isListening -> ext.brandOrange
                        isWaking -> ext.ochreAmber.copy(alpha = wakingAlpha)
                        else -> ext.onChrome
                    },
                    size = 20.dp,
                )
            }
        }
    }
}

/**
 * Response card for the assistant's reply or error, rendered only while
 * [VoiceConsoleState.hasBanner] is set. While responding or in error it
 * dismisses itself after a delay based on the message length. Tapping the
 * card or the close glyph dismisses it; the OPEN button navigates to the
 * suggested destination.
 */
@Composable
internal fun HitchResponseStrip(
    voice: VoiceConsoleState,
    onOpenTool: (CockpitDestination) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This return comes before any effect, so when the banner flag clears, the auto-dismiss effect
    // leaves composition and its pending delay is cancelled.
    if (!voice.hasBanner) return

    val ext = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    val destination = CockpitDestination.fromRouteId(voice.suggestedRoute)
    // The error check ignores blank strings, but displayText uses any non-null errorMessage. A
    // blank error therefore shows no body text and keeps the normal colours.
    val hasError = !voice.errorMessage.isNullOrBlank()
    val borderColor = if (hasError) ext.alertRed else ext.speechBubbleBorder
    val backgroundColor = if (hasError) ext.badBg else ext.speechBubbleBg
    val textColor = if (hasError) ext.badText else ext.speechBubbleInk
    val displayText = voice.errorMessage ?: voice.replyText.orEmpty()

    // Keyed on phase and text, so a reply that changes while RESPONDING restarts the timer for the
    // new length. Other phases never auto-dismiss, leaving dismissal to the taps below.
    LaunchedEffect(voice.phase, displayText) {
        if (voice.phase == VoiceConsolePhase.RESPONDING ||
            voice.phase == VoiceConsolePhase.ERROR
        ) {
            val duration = calculateToastDurationMs(displayText)
            delay(duration)
            onDismiss()
        }
    }

    // Tapping anywhere on the card dismisses it; the OPEN button keeps its own handler.
    val stripCompose = modifier
        .fillMaxWidth()
        .clip(shapes.control)
        .background(backgroundColor)
        .border(1.5.dp, borderColor, shapes.control)
        .clickable(role = Role.Button, onClick = onDismiss)
    // The card's clickable sits before the inner padding, so taps on the padding also dismiss. The
    // end padding is only 6 dp because the 48 dp close target supplies its own space.
    Row(
        modifier = stripCompose
            .padding(start = 14.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Takes the remaining width, so OPEN and the close box keep their natural sizes at the end
        // of the row.
        Column(
            modifier = Modifier
                .weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The transcript line appears only when it has content and takes the error colour when
            // an error is shown.
            if (voice.partialTranscript.isNotBlank()) {
                Text(
                    text = "YOU: ${voice.partialTranscript}",
                    style = MaterialTheme.typography.labelMedium,
                    color = if (hasError) ext.badText else ext.forestEucalyptus,
                )
            }
            // Skipped when the text is blank, so a card can show only the transcript line.
            if (displayText.isNotBlank()) {
                Text(
                    text = displayText,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium,
                    color = textColor,
                )
            }
        }
        // OPEN appears only when fromRouteId returns a destination. The TextButton handles its own
        // click, so the card's dismiss handler does not fire, and this handler calls only
        // onOpenTool.
        destination?.let { target ->
            androidx.compose.material3.TextButton(
                onClick = { onOpenTool(target) },
                modifier = Modifier.heightIn(min = outbackMinTap),
            ) {
                Text(
                    text = "OPEN",
                    style = MaterialTheme.typography.titleSmall,
                    color = ext.forestEucalyptus,
                )
            }
        }
        // 48x48 dp close tap surface.
        androidx.compose.foundation.layout.Box(
            modifier = Modifier
                .size(48.dp)
                .clickable(role = Role.Button, onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            // At 70 % alpha the glyph reads lighter than the message. Its 48 dp parent calls the
            // same onDismiss as the card.
            CloseGlyphIcon(tint = textColor.copy(alpha = 0.7f))
        }
    }
}

/*
 * Builds a scrolling test screen for the app's speech queue, with cards for voice-pack status,
 * live playback controls, priority tests, a pronunciation tester and a recent-event log. The
 * top-level composable collects the queue's state flow once and passes slices of it down to
 * stateless private cards, which report taps back through callbacks. Every callback that starts
 * speech, mutes or stops first cancels any running demo coroutine, so a scripted demo cannot
 * enqueue more speech after a manual action. The two demos are suspend functions launched in the
 * screen's remembered coroutine scope. Opening the TTS settings goes through a helper that returns
 * an error message only when no suitable activity exists.
 */
package studio.calvaro.hitchnav.tools.voicetest

import android.content.ActivityNotFoundException
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import studio.calvaro.hitchnav.core.voice.HitchIntentRouter
import studio.calvaro.hitchnav.core.voice.HitchSpeechQueue
import studio.calvaro.hitchnav.core.voice.PronunciationResult
import studio.calvaro.hitchnav.core.voice.SpeechEvent
import studio.calvaro.hitchnav.core.voice.SpeechPriority
import studio.calvaro.hitchnav.core.voice.SpeechQueueState
import studio.calvaro.hitchnav.core.voice.VoicePackReport
import studio.calvaro.hitchnav.core.voice.VoicePackStatus

/**
 * Fixed sentences for the pronunciation tester. Tapping one copies its sentence and priority into
 * the custom-text field and priority selector, then speaks it. Each button shows the title
 * followed by the priority name in brackets.
 */
private val QLD_TEST_PRESETS = listOf(
    QldTestPreset(
        title = "Mundubbera-Durong (Longest-First)",
        priority = SpeechPriority.NAVIGATION,
        sentence = "In 400 metres, turn left onto Mundubbera-Durong Road toward Mundubbera."
    ),
    QldTestPreset(
        title = "Darling Downs & West",
        priority = SpeechPriority.NAVIGATION,
        sentence = "Continue through Jondaryan and Jandowae on the Warego Highway toward Mungindi."
    ),
    QldTestPreset(
        title = "SEQ, Apostrophes & Cct",
        priority = SpeechPriority.NAVIGATION,
        sentence = "Turn right onto Acacia Cct near Kallangur, passing N'yeerum, Sinnamon, and Currumbin."
    ),
    QldTestPreset(
        title = "Central & Far North QLD",
        priority = SpeechPriority.ADVISORY,
        sentence = "Fuel stops ahead near Ravenshoe, Yaamba, Goondi, Neerkol, Doomadgee, and Seisia."
    ),
    QldTestPreset(
        title = "Road Names & Word Boundary",
        priority = SpeechPriority.NAVIGATION,
        sentence = "Launch from Qualtrough Street past Thurecht Parade, Lebsanft Road, and Steiglitz."
    ),
    QldTestPreset(
        title = "Burnett & K'gari",
        priority = SpeechPriority.ADVISORY,
        sentence = "Camp check near Wanggoolba Creek, Boongary, Karboota, and Tierawoomba."
    )
)

/**
 * Shared by the "Advisory (Long)" button and the critical-preempt demo, so both tests start from
 * the same advisory text.
 */
private const val LONG_ADVISORY_SAMPLE =
    "Advisory update. Rest area ahead near Wanggoolba Creek has shady parking, picnic tables, and patchy mobile reception. Keep checking your caravan mirrors on the rough stretch past Goondi and Yaamba."

/**
 * Screen entry point. A null intentRouter is still passed to BrainTestCard. A null onOpenLearned
 * hides the button that would call it. All queue actions go through speechQueue, and its state
 * flow drives every card.
 */
@Composable
fun VoiceTestBenchScreen(
    speechQueue: HitchSpeechQueue,
    intentRouter: HitchIntentRouter? = null,
    modifier: Modifier = Modifier,
    onOpenLearned: (() -> Unit)? = null
) {
    // Each new state emission recomposes the cards that read speechState, including the event log
    // and the voice-pack badge.
    val speechState by speechQueue.state.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the message returned by launchVoiceSettings. It is null when there is nothing to show,
    // is cleared by Recheck, and is replaced on every settings tap, so a successful launch also
    // clears an old error.
    var settingsNavigationMessage by remember { mutableStateOf<String?>(null) }
    var customSpeechText by remember { mutableStateOf("Turn left onto Mundubbera-Durong Road toward Jandowae and Acacia Cct.") }
    var selectedCustomPriority by remember { mutableStateOf(SpeechPriority.NAVIGATION) }
    // At most one demo coroutine is tracked here. Starting another demo cancels the old one before
    // replacing it. Other actions cancel it and set it to null, so a cancelled demo is never
    // cancelled twice by a stale reference.
    var demoJob by remember { mutableStateOf<Job?>(null) }

    // Recomputed only when the text or the loaded rule count changes. A reload that changes the
    // count therefore refreshes the preview even though the user has not typed anything.
    val preview = remember(customSpeechText, speechState.pronunciationCount) {
        speechQueue.previewPronunciation(customSpeechText)
    }

    // imePadding pushes the list up above the on-screen keyboard, so the custom-text field stays
    // reachable while typing.
    LazyColumn(
        modifier = modifier.fillMaxSize().imePadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            HitchPrimaryHeading(
                "APP SPEECH QUEUE",
                mapOf(
                    "App status" to "Offline UI Ready",
                    "Voice interaction" to "Manual TTS Playback Active",
                    "Queue Logic" to "Priority Preemption (Critical > Nav > Advisory)"
                )
            )
        }

        item {
            BrainTestCard(intentRouter)
        }

        // The item is added only when a callback exists, so the list has one entry fewer when
        // onOpenLearned is null.
        if (onOpenLearned != null) {
            item {
                OutlinedButton(
                    onClick = onOpenLearned,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("View Learned Voice, Audio & Privacy data")
                }
            }
        }

        // Status and rule count come from the collected state. The settings notice comes from
        // local state, so it survives recomposition but not leaving the screen.
        item {
            VoicePackStatusCard(
                report = speechState.voicePack,
                pronunciationCount = speechState.pronunciationCount,
                settingsNotice = settingsNavigationMessage,
                onTestTtsAudio = {
                    demoJob?.cancel()
                    demoJob = null
                    // The check interrupts whatever is speaking: the queue is cleared first.
                    speechQueue.stop()
                    speechQueue.speak(
                        text = "G'day! Hitch audio check loud and clear near Roma and Mundubbera.",
                        priority = SpeechPriority.NAVIGATION
                    )
                },
                onRecheck = {
                    settingsNavigationMessage = null
                    speechQueue.refreshVoicePackCheck()
                },
                onOpenSettings = {
                    settingsNavigationMessage = launchVoiceSettings(context)
                }
            )
        }

        // Mute and Stop cancel any running demo before acting. Repeat leaves a running demo alone.
        item {
            LiveSpeechCard(
                state = speechState,
                onToggleMute = {
                    demoJob?.cancel()
                    demoJob = null
                    speechQueue.toggleMute()
                },
                onRepeat = { speechQueue.repeat() },
                onStop = {
                    demoJob?.cancel()
                    demoJob = null
                    speechQueue.stop()
                }
            )
        }

        // The single-utterance buttons cancel the demo and clear the reference. The demo buttons
        // cancel and then assign the new job in one step.
        item {
            PriorityLabCard(
                onSpeakAdvisory = {
                    demoJob?.cancel()
                    demoJob = null
                    speechQueue.speak(LONG_ADVISORY_SAMPLE, SpeechPriority.ADVISORY)
                },
                onSpeakNavigation = {
                    demoJob?.cancel()
                    demoJob = null
                    speechQueue.speak("In 300 metres, turn left onto Mundubbera-Durong Road.", SpeechPriority.NAVIGATION)
                },
                onSpeakCritical = {
                    demoJob?.cancel()
                    demoJob = null
                    speechQueue.speak("Warning! Low bridge 3.2 metres ahead on Ruthven Street. Slow down now.", SpeechPriority.CRITICAL)
                },
                onRunCriticalPreemptDemo = {
                    demoJob?.cancel()
                    demoJob = scope.launch { runCriticalPreemptDemo(speechQueue) }
                },
                onRunQueueOrderDemo = {
                    demoJob?.cancel()
                    demoJob = scope.launch { runQueueOrderDemo(speechQueue) }
                }
            )
        }

        // A preset tap updates both text and priority, so the preview and the selected button
        // follow the preset. It then speaks preset.sentence directly rather than reading back the
        // state it just set.
        item {
            PronunciationTesterCard(
                customText = customSpeechText,
                onCustomTextChange = { customSpeechText = it },
                selectedPriority = selectedCustomPriority,
                onSelectPriority = { selectedCustomPriority = it },
                preview = preview,
                onSpeakCustom = {
                    demoJob?.cancel()
                    demoJob = null
                    speechQueue.speak(customSpeechText, selectedCustomPriority)
                },
                onPresetClick = { preset ->
                    demoJob?.cancel()
                    demoJob = null
                    customSpeechText = preset.sentence
                    selectedCustomPriority = preset.priority
                    speechQueue.speak(preset.sentence, preset.priority)
                }
            )
        }

        item {
            RecentEventsCard(events = speechState.recentEvents)
        }
    }
}

/**
 * Common card frame. Children run in the column's scope, so they share its 10 dp spacing and left
 * alignment. A null subtitle omits that line entirely instead of leaving a blank row.
 */
@Composable
private fun SectionCard(
    title: String,
    subtitle: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold
            )
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            content()
        }
    }
}

/**
 * Shows the voice-pack report as a coloured badge, a summary, detail lines and three actions. All
 * actions are delegated to the caller, so this card holds no state of its own.
 */
@Composable
private fun VoicePackStatusCard(
    report: VoicePackReport,
    pronunciationCount: Int,
    settingsNotice: String?,
    onTestTtsAudio: () -> Unit,
    onRecheck: () -> Unit,
    onOpenSettings: () -> Unit
) {
    // This when is used as an expression over an enum, so it must cover every status. Adding a new
    // VoicePackStatus will not compile until a badge style is chosen for it here.
    val statusAppearance = when (report.status) {
        VoicePackStatus.CHECKING -> VoiceBadgeStyle(
            label = "Checking Voice Pack...",
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
            contentColor = MaterialTheme.colorScheme.onSurfaceVariant
        )
        VoicePackStatus.VOICE_II_READY -> VoiceBadgeStyle(
            label = "Voice II Offline Ready",
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            contentColor = MaterialTheme.colorScheme.onPrimaryContainer
        )
        VoicePackStatus.LOCAL_AU_FALLBACK -> VoiceBadgeStyle(
            label = "Local en-AU Fallback",
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer
        )
        VoicePackStatus.ENGINE_ERROR -> VoiceBadgeStyle(
            label = "TTS Engine Error",
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer
        )
        VoicePackStatus.MISSING_OFFLINE_AU_PACK -> VoiceBadgeStyle(
            label = "Offline AU Pack Missing",
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer
        )
    }

    SectionCard(
        title = "Offline Voice Pack",
        subtitle = null
    ) {
        Surface(
            color = statusAppearance.containerColor,
            contentColor = statusAppearance.contentColor,
            shape = MaterialTheme.shapes.extraLarge
        ) {
            Text(
                text = statusAppearance.label,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold
            )
        }

        Text(
            text = report.summaryMessage,
            style = MaterialTheme.typography.bodyMedium
        )

        // Labels the active voice "Offline" only when the report says so; otherwise it reads
        // "System/Fallback".
        val offlineDescription = if (report.isActiveVoiceOffline) "Offline" else "System/Fallback"
        // A null volume yields an empty string, so that segment is dropped. For example, 40
        // becomes "  •  Media Vol: 40%" appended to the voice line.
        val volStr = report.mediaVolumePercent?.let { "  •  Media Vol: $it%" }.orEmpty()

        // A blank init label falls back to the status enum name, for example "CHECKING". A null
        // engine package prints "None".
        Text(
            text = "Init: ${report.initStatusLabel.ifBlank { report.status.name }}  •  Engine: ${report.activeEnginePackage ?: "None"}",
            style = MaterialTheme.typography.bodySmall.merge(TabularStyle),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            text = "Voice: ${report.activeVoiceName ?: "None"} (${report.activeLocaleTag ?: "?"}) [$offlineDescription]$volStr",
            style = MaterialTheme.typography.bodySmall.merge(TabularStyle),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // Only an exact 0 shows the warning. A null volume, where the level is not known, shows
        // nothing.
        if (report.mediaVolumePercent == 0) {
            Text(
                text = "Media volume is 0%. Turn up your phone volume to hear Hitch.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }

        Text(
            text = "Pronunciation rules loaded: $pronunciationCount  •  Local en-AU installed: ${report.installedLocalAuVoices.size}",
            style = MaterialTheme.typography.bodySmall.merge(TabularStyle),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // The count line above always appears, but the names appear only when at least one en-AU
        // voice is installed.
        if (report.installedLocalAuVoices.isNotEmpty()) {
            Text(
                text = "Installed en-AU voices: ${report.installedLocalAuVoices.joinToString()}",
                style = MaterialTheme.typography.bodySmall
            )
        }

        if (report.uninstalledLocalAuVoices.isNotEmpty()) {
            Text(
                text = "Not yet downloaded: ${report.uninstalledLocalAuVoices.joinToString()}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // Shown in the error colour because launchVoiceSettings returns text only when both
        // settings intents failed.
        if (settingsNotice != null) {
            Text(
                text = settingsNotice,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error
            )
        }

        // TouchTargetMin is applied as a minimum width. Height comes from the button's own
        // defaults.
        Button(
            onClick = onTestTtsAudio,
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minWidth = TouchTargetMin)
        ) {
            Text("Test TTS Audio")
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            OutlinedButton(
                onClick = onRecheck,
                modifier = Modifier
                    .weight(1f)
                    .defaultMinSize(minWidth = TouchTargetMin)
            ) {
                Text("Recheck")
            }
            FilledTonalButton(
                onClick = onOpenSettings,
                modifier = Modifier
                    .weight(1f)
                    .defaultMinSize(minWidth = TouchTargetMin)
            ) {
                Text("Open Android TTS Settings")
            }
        }
    }
}

/**
 * Shows what is speaking, what is waiting and the playback controls. It only reads the state it is
 * given and forwards taps.
 */
@Composable
private fun LiveSpeechCard(
    state: SpeechQueueState,
    onToggleMute: () -> Unit,
    onRepeat: () -> Unit,
    onStop: () -> Unit
) {
    // Muted takes precedence over ready. A muted queue whose engine is not ready yet still shows
    // "Voice is muted".
    SectionCard(
        title = "Live Queue & Controls",
        subtitle = if (state.isMuted) "Voice is muted" else if (state.isReady) "Ready to speak" else "Starting TTS engine..."
    ) {
        // originalText is what was requested and spokenText is what the engine receives after
        // pronunciation rewriting, so a difference between the two lines shows which rules
        // applied.
        val active = state.activeUtterance
        if (active != null) {
            Text(
                text = "Speaking [${active.priority.name}]: ${active.originalText}",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium
            )
            Text(
                text = "Phonetic: ${active.spokenText}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary
            )
        } else {
            Text(
                text = "Idle — nothing speaking right now.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // Lists only the priority names in list order. For example, two items read "Waiting in
        // queue (2): NAVIGATION, ADVISORY".
        val queueText = if (state.queuedUtterances.isEmpty()) {
            "Waiting in queue: 0"
        } else {
            "Waiting in queue (${state.queuedUtterances.size}): ${state.queuedUtterances.joinToString { it.priority.name }}"
        }
        Text(text = queueText, style = MaterialTheme.typography.bodySmall.merge(TabularStyle))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            FilledTonalButton(
                onClick = onToggleMute,
                modifier = Modifier
                    .weight(1f)
                    .defaultMinSize(minWidth = TouchTargetMin)
            ) {
                Text(if (state.isMuted) "Unmute" else "Mute")
            }
            // Disabled until something has been spoken, and while muted.
            OutlinedButton(
                onClick = onRepeat,
                enabled = state.lastSpokenUtterance != null && !state.isMuted,
                modifier = Modifier
                    .weight(1f)
                    .defaultMinSize(minWidth = TouchTargetMin)
            ) {
                Text("Repeat Last")
            }
            OutlinedButton(
                onClick = onStop,
                modifier = Modifier
                    .weight(1f)
                    .defaultMinSize(minWidth = TouchTargetMin)
            ) {
                Text("Stop")
            }
        }
    }
}

/**
 * Buttons for single utterances at each priority plus two scripted demos. The subtitle describes
 * the manual preemption test, Advisory first and then a higher priority.
 */
@Composable
private fun PriorityLabCard(
    onSpeakAdvisory: () -> Unit,
    onSpeakNavigation: () -> Unit,
    onSpeakCritical: () -> Unit,
    onRunCriticalPreemptDemo: () -> Unit,
    onRunQueueOrderDemo: () -> Unit
) {
    SectionCard(
        title = "Queue Priority Test Lab",
        subtitle = "Tap Advisory (Long), then tap Critical or Navigation to hear instant preemption."
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OutlinedButton(
                onClick = onSpeakAdvisory,
                modifier = Modifier
                    .weight(1f)
                    .defaultMinSize(minWidth = TouchTargetMin)
            ) {
                Text("Advisory (Long)")
            }
            FilledTonalButton(
                onClick = onSpeakNavigation,
                modifier = Modifier
                    .weight(1f)
                    .defaultMinSize(minWidth = TouchTargetMin)
            ) {
                Text("Navigation")
            }
            // Uses the theme's error colours so the critical button stands apart from the other
            // two.
            Button(
                onClick = onSpeakCritical,
                modifier = Modifier
                    .weight(1f)
                    .defaultMinSize(minWidth = TouchTargetMin),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError
                )
            ) {
                Text("Critical")
            }
        }
        Button(
            onClick = onRunCriticalPreemptDemo,
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minWidth = TouchTargetMin)
        ) {
            Text("Critical Preempt")
        }
        FilledTonalButton(
            onClick = onRunQueueOrderDemo,
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minWidth = TouchTargetMin)
        ) {
            Text("Auto Demo Order")
        }
    }
}

/**
 * Edits custom text, shows how the current pronunciation rules rewrite it, selects a priority and
 * speaks it. The preview is computed by the caller, so this card only displays it.
 */
@Composable
private fun PronunciationTesterCard(
    customText: String,
    onCustomTextChange: (String) -> Unit,
    selectedPriority: SpeechPriority,
    onSelectPriority: (SpeechPriority) -> Unit,
    preview: PronunciationResult,
    onSpeakCustom: () -> Unit,
    onPresetClick: (QldTestPreset) -> Unit
) {
    SectionCard(
        title = "QLD Pronunciation Tester",
        subtitle = "Type any town or road name, or tap a Queensland preset below."
    ) {
        OutlinedTextField(
            value = customText,
            onValueChange = onCustomTextChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Custom text") },
            minLines = 2
        )

        Text(
            text = "Will speak: ${preview.spokenText}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.primary
        )

        // Each match prints as original and replacement. For example, one rule gives "Matched
        // rules (1): Cct -> <spoken form>".
        val matchPreview = if (preview.matches.isEmpty()) {
            "Matched rules: None"
        } else {
            "Matched rules (${preview.matches.size}): ${preview.matches.joinToString { "${it.original} -> ${it.spoken}" }}"
        }
        Text(
            text = matchPreview,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // One button per enum entry, in declaration order, each taking an equal share of the
            // row through weight(1f).
            SpeechPriority.entries.forEach { priority ->
                PriorityButton(
                    priority = priority,
                    selected = priority == selectedPriority,
                    onClick = { onSelectPriority(priority) },
                    modifier = Modifier.weight(1f)
                )
            }
        }

        // isNotBlank also disables the button for text that is only whitespace.
        Button(
            onClick = onSpeakCustom,
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minWidth = TouchTargetMin),
            enabled = customText.isNotBlank()
        ) {
            Text("Speak Custom Text")
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

        Text(
            text = "QLD Road & Place Presets",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold
        )

        // Buttons stack vertically in list order. Each one shows the title line over the full
        // sentence.
        QLD_TEST_PRESETS.forEach { preset ->
            OutlinedButton(
                onClick = { onPresetClick(preset) },
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minWidth = TouchTargetMin)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "${preset.title} [${preset.priority.name}]",
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        text = preset.sentence,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}

/**
 * Selector button whose style marks the selection: filled tonal when selected, outlined otherwise.
 */
@Composable
private fun PriorityButton(
    priority: SpeechPriority,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Turns an enum name into a label, for example NAVIGATION becomes "Navigation". Kotlin's
    // lowercase() ignores the device locale, so the label is the same everywhere.
    val label = priority.name.lowercase().replaceFirstChar { it.uppercase() }
    val mod = modifier.defaultMinSize(minWidth = TouchTargetMin)
    if (selected) {
        FilledTonalButton(
            onClick = onClick,
            modifier = mod
        ) {
            Text(label)
        }
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = mod
        ) {
            Text(label)
        }
    }
}

@Composable
private fun RecentEventsCard(events: List<SpeechEvent>) {
    // The formatter is created once per composition entry, using the device locale at that moment.
    // Timestamps are epoch milliseconds shown as local wall-clock time.
    val timeFormatter = remember { SimpleDateFormat("HH:mm:ss", Locale.getDefault()) }
    SectionCard(title = "Recent Queue Events") {
        if (events.isEmpty()) {
            Text(
                text = "No events yet.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        } else {
            // Events are shown in the order the state list holds them. This card neither sorts nor
            // trims them.
            events.forEach { event ->
                Text(
                    text = "${timeFormatter.format(Date(event.timestampMs))}  •  ${event.message}",
                    style = MaterialTheme.typography.bodySmall.merge(TabularStyle)
                )
            }
        }
    }
}

/**
 * Returns null when an activity was started, or a message for the UI when none could be.
 */
private fun launchVoiceSettings(context: Context): String? {
    return try {
        // First tries the TTS settings intent. Only ActivityNotFoundException is caught, so any
        // other exception from startActivity propagates to the click handler.
        context.startActivity(HitchSpeechQueue.createTtsSettingsIntent())
        null
    } catch (e: ActivityNotFoundException) {
        try {
            // Falls back to the install-voice-data intent when no settings activity exists. The
            // message is returned only when this also fails.
            context.startActivity(HitchSpeechQueue.createInstallVoiceDataIntent())
            null
        } catch (_: ActivityNotFoundException) {
            "Could not open Android TTS Settings on this device."
        }
    }
}

/**
 * Requests the long advisory, suspends for 350 ms, then requests a critical warning. Cancelling
 * the job during the delay means the critical request is never made.
 */
private suspend fun runCriticalPreemptDemo(speechQueue: HitchSpeechQueue) {
    speechQueue.speak(LONG_ADVISORY_SAMPLE, SpeechPriority.ADVISORY)
    delay(350)
    speechQueue.speak(
        text = "Warning! Low bridge 3.2 metres ahead on Ruthven Street. Slow down now.",
        priority = SpeechPriority.CRITICAL
    )
}

/**
 * The three requests are made back to back with no suspension point between them, so cancelling
 * the job cannot stop the sequence partway. They are issued in navigation, advisory, critical
 * order, not in priority order.
 */
private suspend fun runQueueOrderDemo(speechQueue: HitchSpeechQueue) {
    speechQueue.speak("In 500 metres turn right onto Thurecht Parade.", SpeechPriority.NAVIGATION)
    speechQueue.speak("Road works ahead near Goondi. Expect delays.", SpeechPriority.ADVISORY)
    speechQueue.speak("Warning! Sharp curve on wet bitumen. Reduce speed immediately.", SpeechPriority.CRITICAL)
}

/**
 * Minimum width given to the screen's buttons through defaultMinSize.
 */
private val TouchTargetMin = 56.dp
/**
 * Enables the OpenType "tnum" feature so digits have equal widths, keeping counts, percentages and
 * times aligned as their values change.
 */
private val TabularStyle = TextStyle(fontFeatureSettings = "tnum")

/*
 * Shows a dialog where a beta tester picks a category, types or dictates a note, opts into
 * diagnostics and location, and sends the report. All form values are remembered Compose state
 * local to this call. The speech launcher appends recognized text to the note. The send button
 * feeds that state, plus device facts, into BetaReportPayloadBuilder.build and hands the payload
 * to repository.submitOrQueue inside a coroutine. isSending gates dismissal and both buttons while
 * that call runs. Once statusResult is set, the dialog swaps SEND/CANCEL for a single DONE button.
 */
package studio.calvaro.hitchnav.ui.components

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Build
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import studio.calvaro.hitchnav.core.data.BetaDiagnosticLog
import studio.calvaro.hitchnav.core.data.BetaReportCategory
import studio.calvaro.hitchnav.core.data.BetaReportPayloadBuilder
import studio.calvaro.hitchnav.core.data.BetaReportQueueRepository
import studio.calvaro.hitchnav.core.data.BetaReportSubmitResult
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme

/**
 * In-app beta issue reporter dialog.
 *
 * • Category chips (wrap on narrow screens)
 * • "SPEAK ISSUE" — native Android speech dictation writes to notes field
 * • Diagnostics and location are opt-in toggles
 * • Reports are submitted when online, otherwise queued by the repository
 */
@Composable
fun BetaIssueReportSheet(
    repository: BetaReportQueueRepository,
    currentScreenName: String,
    rigModeLabel: String,
    currentLat: Double?,
    currentLon: Double?,
    isOnline: Boolean,
    /** Called with true while the system speech overlay is up, false once it is gone */
    onDictationStateChanged: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes
    // Scope bound to this composable's lifetime. The send click launches the repository call here
    // so the click handler itself returns immediately.
    val scope = rememberCoroutineScope()

    // A category is always selected: it starts here, and chip taps only ever replace it with
    // another entry.
    var category by remember { mutableStateOf(BetaReportCategory.NAVIGATION_TURN) }
    var description by remember { mutableStateOf("") }
    // Read from the repository once, on first composition; remember keeps recompositions from
    // reloading it over the tester's edits.
    var testerName by remember { mutableStateOf(repository.loadSavedTesterName()) }
    // Diagnostics start ticked and location starts unticked, which matches the "default OFF" hint
    // shown beside the location toggle.
    var includeDiagnostics by remember { mutableStateOf(true) }
    var includeLocation by remember { mutableStateOf(false) }
    // True from the send click until submitOrQueue returns. While set, it disables SEND and
    // CANCEL, and outside taps no longer dismiss the dialog.
    var isSending by remember { mutableStateOf(false) }
    // Null means the form is still editable. Any text means a submit finished, which hides
    // SEND/CANCEL and shows DONE.
    var statusResult by remember { mutableStateOf<String?>(null) }
    // Warning shown under the dictation button. It is cleared when a new attempt starts or when
    // recognized text arrives.
    var speechMessage by remember { mutableStateOf<String?>(null) }

    // Result callback for the system recognizer. It runs for every outcome, so it lowers the
    // dictation flag first, before any early return.
    val dictationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult ->
        onDictationStateChanged(false)
        // A cancelled or failed recognition leaves the note untouched.
        if (activityResult.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult

        // Takes only the first, best-ranked candidate. A missing intent, extra or list at any step
        // collapses to an empty string, and nothing is appended.
        val spokenText = activityResult.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
            ?.trim()
            .orEmpty()
        // Appends rather than replaces, so several dictations can build one note. For example,
        // "Missed turn  " plus spoken "at the roundabout" becomes "Missed turn at the roundabout".
        // A blank existing note is dropped and replaced by the spoken text alone.
        if (spokenText.isNotEmpty()) {
            description = buildString {
                if (description.isNotBlank()) {
                    append(description.trimEnd())
                    append(' ')
                }
                append(spokenText)
            }
            // Successful dictation clears any earlier failure warning.
            speechMessage = null
        }
    }

    // Outside taps and back presses are ignored while a send is in flight, so the result still has
    // a dialog to show it in.
    AlertDialog(
        onDismissRequest = { if (!isSending) onDismiss() },
        title = { Text("Report an issue") },
        text = {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    text = "Nothing is ever sent in the background. Only what you tick below is included.",
                    color = colors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )

                Text(
                    text = "CATEGORY",
                    color = colors.sectionLabel,
                    style = MaterialTheme.typography.labelSmall,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // One chip per category, in enum declaration order. The chips are given
                    // Role.RadioButton because exactly one can be active.
                    BetaReportCategory.entries.forEach { entry ->
                        val active = category == entry
                        Box(
                            modifier = Modifier
                                .heightIn(min = 38.dp)
                                .clip(shapes.pill)
                                .background(if (active) colors.brandOrange else colors.mutedWell)
                                .border(
                                    1.dp,
                                    if (active) colors.brandOrangeLip else colors.borderSubtle,
                                    shapes.pill,
                                )
                                .clickable(role = Role.RadioButton) { category = entry }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = entry.label,
                                color = if (active) colors.onBrandOrange else colors.textPrimary,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }

                // Dictation button. The same surface launches the recognizer, so the whole box is
                // the touch target.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .clip(shapes.control)
                        .background(colors.forestEucalyptus)
                        .border(1.dp, colors.sunsetGoldHairline, shapes.control)
                        .clickable(role = Role.Button) {
                            speechMessage = null
                            // Raised before the launch so the host knows the system overlay is
                            // coming. Every failure branch below lowers it again, so the flag
                            // never stays true when the recognizer did not open.
                            onDictationStateChanged(true)
                            val recognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                                putExtra(
                                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                                )
                                // Asks the recognizer for Australian English, with free-form
                                // dictation rather than short web-search phrases.
                                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-AU")
                                putExtra(RecognizerIntent.EXTRA_PROMPT, "Describe the issue or suggestion...")
                            }
                            // ActivityNotFoundException means no installed app handles
                            // ACTION_RECOGNIZE_SPEECH. Any other launch error gets a generic
                            // message. Both point the tester to typing instead.
                            try {
                                dictationLauncher.launch(recognizerIntent)
                            } catch (_: ActivityNotFoundException) {
                                onDictationStateChanged(false)
                                speechMessage =
                                    "Voice dictation isn't available on this device \u2014 you can type your note below."
                            } catch (_: Exception) {
                                onDictationStateChanged(false)
                                speechMessage = "Could not start dictation \u2014 you can type your note below."
                            }
                        }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "🎙 SPEAK ISSUE",
                        color = colors.onChrome,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Rendered only while a dictation warning is pending.
                speechMessage?.let { msg ->
                    Text(text = msg, color = colors.warnText, style = MaterialTheme.typography.bodySmall)
                }

                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it.take(4000) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("What happened?") },
                    minLines = 3,
                    maxLines = 6,
                )

                OutlinedTextField(
                    value = testerName,
                    onValueChange = { testerName = it.take(80) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Your name (optional)") },
                    singleLine = true,
                )

                // The whole row toggles the same state as the checkbox, so tapping the label text
                // works too.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Checkbox) { includeDiagnostics = !includeDiagnostics },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = includeDiagnostics,
                        onCheckedChange = { includeDiagnostics = it },
                        colors = CheckboxDefaults.colors(
                            checkedColor = colors.forestEucalyptus,
                        ),
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Attach technical details",
                            color = colors.textPrimary,
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            text = "App version, device/Android, screen, rig mode & last 25 app events.",
                            color = colors.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.Checkbox) { includeLocation = !includeLocation },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = includeLocation,
                        onCheckedChange = { includeLocation = it },
                        colors = CheckboxDefaults.colors(
                            checkedColor = colors.forestEucalyptus,
                        ),
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Attach current location",
                            color = colors.textPrimary,
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The wording depends only on whether both coordinates are non-null. The
                        // toggle itself stays enabled without a fix, and the null coordinates are
                        // passed to the builder unchanged.
                        Text(
                            text = if (currentLat != null && currentLon != null) {
                                "Optional GPS pin at tap time (default OFF)."
                            } else {
                                "Optional GPS pin (no GPS fix right now)."
                            },
                            color = colors.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // Both submit outcomes share this success colour. It appears only after
                // submitOrQueue has returned.
                statusResult?.let { msg ->
                    Text(
                        text = msg,
                        color = colors.goodText,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        },
        confirmButton = {
            if (statusResult == null) {
                // Enabled only when no send is running and the note has at least one
                // non-whitespace character. A note of spaces alone cannot be sent.
                TextButton(
                    enabled = !isSending && description.isNotBlank(),
                    onClick = {
                        isSending = true
                        val payload = BetaReportPayloadBuilder.build(
                            category = category,
                            testerName = testerName,
                            description = description,
                            attachTechnicalDetails = includeDiagnostics,
                            attachLocation = includeLocation,
                            appVersion = "2.0.0-beta.1 (2)",
                            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
                            androidVersion = "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
                            screenName = currentScreenName,
                            rigMode = rigModeLabel,
                            lat = currentLat,
                            lon = currentLon,
                            diagnosticsJson = BetaDiagnosticLog.snapshotJson(),
                        )
                        scope.launch {
                            // isOnline is the value from the most recent composition, not a fresh
                            // check. The repository decides between sending and queueing from it.
                            val outcome = repository.submitOrQueue(payload, isOnline)
                            isSending = false
                            // The when has no else branch, so it compiles only while it covers
                            // every BetaReportSubmitResult case. Adding a result type forces a
                            // message here.
                            statusResult = when (outcome) {
                                BetaReportSubmitResult.Sent -> "Report sent \u2014 thank you!"
                                BetaReportSubmitResult.QueuedOffline ->
                                    "Saved \u2014 will send automatically when back in signal."
                            }
                        }
                    },
                ) {
                    // The label follows isSending, although the button is already disabled in the
                    // sending state.
                    Text(
                        text = if (isSending) "SENDING..." else "SEND REPORT",
                        fontWeight = FontWeight.Bold,
                    )
                }
            } else {
                // DONE only calls onDismiss. The remembered form state is discarded when the
                // caller removes the dialog.
                TextButton(onClick = onDismiss) {
                    Text("DONE")
                }
            }
        },
        dismissButton = {
            if (statusResult == null) {
                // CANCEL disappears once a result is shown, leaving DONE as the only exit, and is
                // disabled during a send.
                TextButton(enabled = !isSending, onClick = onDismiss) {
                    Text("CANCEL")
                }
            }
        },
    )
}

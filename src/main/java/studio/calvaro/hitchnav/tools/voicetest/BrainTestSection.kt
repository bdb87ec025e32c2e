/*
 * Renders a test card that sends a typed or preset request through the offline intent router and
 * shows which tool it picked, with its status, latency and arguments. Three remembered states tie
 * it together. The text field and the quick-prompt buttons both write the utterance. The run
 * button reads the utterance and sets the running flag while a coroutine awaits the router. The
 * result state drives the readout at the bottom. With no router passed, the card shows only its
 * header and readiness badge.
 */
package studio.calvaro.hitchnav.tools.voicetest

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import studio.calvaro.hitchnav.R
import studio.calvaro.hitchnav.core.voice.HitchIntentRouter
import studio.calvaro.hitchnav.core.voice.ParsedIntentResult
import studio.calvaro.hitchnav.ui.components.HitchCard
import studio.calvaro.hitchnav.ui.theme.HitchNavTheme
import studio.calvaro.hitchnav.ui.theme.outbackMinTap

@Composable
fun BrainTestCard(intentRouter: HitchIntentRouter? = null) {
    val colors = HitchNavTheme.colors
    val shapes = HitchNavTheme.shapes

    // This scope belongs to the composition, so a route call still pending when the card leaves
    // the screen is cancelled with it.
    val scope = rememberCoroutineScope()
    // The default text is the same as the first quick prompt's utterance, so the run button is
    // enabled before the user types anything.
    var utterance by remember { mutableStateOf("Find cheap diesel near Gympie") }
    // This is null before the first run, and it becomes null again after any run whose route call
    // throws.
    var lastResult by remember { mutableStateOf<ParsedIntentResult?>(null) }
    // While true, this flag disables the run button and swaps its label, so only one route call is
    // in flight at a time.
    var isRunning by remember { mutableStateOf(false) }

    HitchCard(
        modifier = Modifier.fillMaxWidth(),
        content = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The icon is fixed at 44dp, and ContentScale.Fit keeps the drawable's aspect
                    // ratio inside that square.
                    Image(
                        painter = painterResource(id = R.drawable.ic_hitch_brain),
                        contentDescription = "Hitch offline brain",
                        modifier = Modifier.size(44.dp),
                        contentScale = ContentScale.Fit,
                    )
                    // weight(1f) gives this title column all the row width the icon and badge
                    // leave over, which pushes the badge to the end of the row.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(
                            text = "Hitch Offline Brain",
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = "Built into the app — ready offline with zero extra download.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }

                    // The badge is static and always shown, whether or not a router was supplied.
                    Box(
                        modifier = Modifier
                            .clip(shapes.pill)
                            .background(colors.goodBg)
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                    ) {
                        Text(
                            text = "READY OFFLINE",
                            style = MaterialTheme.typography.labelSmall,
                            color = colors.goodText,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }

                // Everything below this point needs a router, and inside the click handler the
                // smart cast makes intentRouter non-null.
                if (intentRouter != null) {
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    OutlinedTextField(
                        value = utterance,
                        onValueChange = { utterance = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Utterance") },
                        singleLine = true,
                    )

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The prompts are split into two rows, with the first two here and the
                        // rest in the next row. With the four defined prompts that gives two
                        // equal-weight buttons per row. A fifth prompt would make the second row
                        // hold three narrower buttons.
                        QUICK_BRAIN_PROMPTS.take(2).forEach { prompt ->
                            OutlinedButton(
                                onClick = { utterance = prompt.utterance },
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = outbackMinTap),
                            ) {
                                Text(prompt.label)
                            }
                        }
                    }

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // drop(2) picks up every prompt after the first two, so an empty tail
                        // would just leave this row empty.
                        QUICK_BRAIN_PROMPTS.drop(2).forEach { prompt ->
                            OutlinedButton(
                                onClick = { utterance = prompt.utterance },
                                modifier = Modifier
                                    .weight(1f)
                                    .heightIn(min = outbackMinTap),
                            ) {
                                Text(prompt.label)
                            }
                        }
                    }

                    // The flag is set before the coroutine launches, so the button disables in the
                    // next frame. runCatching catches anything the router throws, so the flag is
                    // always cleared afterwards, on success or failure.
                    Button(
                        onClick = {
                            isRunning = true
                            scope.launch {
                                // A failed parse clears the previous result.
                                lastResult = runCatching { intentRouter.route(utterance) }.getOrNull()
                                isRunning = false
                            }
                        },
                        enabled = !isRunning && utterance.isNotBlank(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = outbackMinTap),
                    ) {
                        // The label reads the same running flag that drives the button's enabled
                        // state.
                        Text(
                            text = if (isRunning) {
                                "Checking…"
                            } else {
                                "Test Offline Brain"
                            },
                        )
                    }

                    // The readout appears only after a run that returned a result, and it stays
                    // until the next run replaces or clears it.
                    lastResult?.let {
                        // A result with tool "find_fuel", status OK and latency 42 shows as "Tool:
                        // find_fuel (OK) · 42 ms".
                        Text(
                            text = "Tool: ${it.toolName} (${it.status}) · ${it.latencyMs} ms",
                            style = MaterialTheme.typography.bodyMedium.merge(BrainTabularStyle),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Medium,
                        )
                        // The argument line is hidden when the JSON is blank or is exactly an
                        // empty object, so the user only sees arguments that carry content.
                        if (it.argsJson.isNotBlank() && it.argsJson != "{}") {
                            Text(
                                text = it.argsJson,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        },
    )
}

/**
 * "tnum" asks the font for tabular figures, so every digit has equal width and the latency number
 * does not jitter between runs.
 */
private val BrainTabularStyle: TextStyle = TextStyle(fontFeatureSettings = "tnum")

/**
 * Each entry pairs a short button label with the full utterance that the button copies into the
 * text field.
 */
private val QUICK_BRAIN_PROMPTS = listOf(
    BrainQuickPrompt("Find diesel", "Find cheap diesel near Gympie"),
    BrainQuickPrompt("Free camp", "Find a free camp near Roma"),
    BrainQuickPrompt("Coverage", "What is Telstra coverage like in Longreach?"),
    BrainQuickPrompt("Dump point", "Find me the nearest dump point"),
)

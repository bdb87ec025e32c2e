/*
 * Shows a screen listing four kinds of learned voice data from the shared memory database: speech
 * corrections, slang, personal places and usage habits. Each entry can be removed, and one button
 * wipes everything. A single counter drives all reloading. Every delete or reset runs its database
 * call first and then bumps the counter, which restarts the effect that re-queries all four lists.
 * Each entry is drawn by a shared card row that takes a title, a detail line and a remove
 * callback.
 */
package studio.calvaro.hitchnav.tools.voicetest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import studio.calvaro.hitchnav.core.voice.memory.HitchVoiceMemoryDb
import studio.calvaro.hitchnav.core.voice.memory.PersonalAsrFix
import studio.calvaro.hitchnav.core.voice.memory.PersonalPlace
import studio.calvaro.hitchnav.core.voice.memory.PersonalSlang
import studio.calvaro.hitchnav.core.voice.memory.VoiceHabitPrior
import studio.calvaro.hitchnav.ui.ScreenTopBar

/** Lists what the voice memory has learned, with per-entry removal and a full reset. */
@Composable
fun WhatHitchLearnedScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Wrapped in remember so the instance is looked up once rather than on every recomposition. It
    // uses the application context, not the current screen's context.
    val db = remember { HitchVoiceMemoryDb.getInstance(context.applicationContext) }
    val scope = rememberCoroutineScope()

    // All lists start empty, so the "nothing learned" message shows until the first load finishes.
    var asrFixes by remember { mutableStateOf<List<PersonalAsrFix>>(emptyList()) }
    var slang by remember { mutableStateOf<List<PersonalSlang>>(emptyList()) }
    var habits by remember { mutableStateOf<List<VoiceHabitPrior>>(emptyList()) }
    var places by remember { mutableStateOf<List<PersonalPlace>>(emptyList()) }
    // Never displayed. It only serves as the reload trigger and is bumped after the full reset and
    // after every single deletion.
    var resetCount by remember { mutableStateOf(0) }

    // Reloads every layer whenever the counter changes.
    LaunchedEffect(resetCount) {
        // The four queries run one after another in the same coroutine. The lists are only
        // replaced here, so the screen reflects the state of the last completed load.
        asrFixes = db.listAsrFixes()
        slang = db.listSlang()
        habits = db.listHabits()
        places = db.listPersonalPlaces()
    }

    Column(Modifier.fillMaxSize()) {
        ScreenTopBar("What Hitch Has Learned", onBack)
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Text(
                    "Every voice command you correct in English, Estonian, or Russian teaches Hitch. " +
                        "These layers stay on your device.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            item {
                Button(
                    onClick = {
                        scope.launch {
                            // The counter is bumped last, so the reload reads the database only
                            // after it has been wiped.
                            db.clearAll()
                            resetCount++
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Reset all voice learning") }
            }

            if (asrFixes.isNotEmpty()) {
                item { SectionTitle("Your speech corrections (all languages)") }
                // Keys carry a per-section prefix because all sections share one LazyColumn, which
                // rejects duplicate keys. For example, a fix with id 5 and a slang entry with id 5
                // become "asr-5" and "slang-5".
                items(asrFixes, key = { "asr-${it.id}" }) { fix ->
                    // Trust is the share of confirmations among confirmations and rejections, as a
                    // whole percent, so 7 confirmed and 1 rejected give "trust 88%".
                    val trust = fix.confirmCount.toDouble() / (fix.confirmCount + fix.rejectCount).coerceAtLeast(1)
                    LearnedRow(
                        title = fix.rawAsrText,
                        detail = "→ ${listOfNotNull(fix.confirmedIntent, fix.confirmedPlace).joinToString(" ")}  |  trust ${"%.0f".format(trust * 100)}%",
                        onDelete = {
                            scope.launch {
                                // Removal goes through the same route as every other row: change
                                // the database, then bump the counter so the list is reloaded
                                // without the entry.
                                db.deleteAsrFix(fix.id)
                                resetCount++
                            }
                        },
                    )
                }
            }

            if (slang.isNotEmpty()) {
                item { SectionTitle("Slang and short forms") }
                items(slang, key = { "slang-${it.id}" }) { entry ->
                    LearnedRow(
                        title = entry.phrase,
                        detail = "Taught via ${entry.source} \u00b7 confirmed ${entry.confirmCount}\u00d7",
                        onDelete = {
                            scope.launch {
                                db.deleteSlang(entry.id)
                                resetCount++
                            }
                        },
                    )
                }
            }

            if (places.isNotEmpty()) {
                item { SectionTitle("Personal places") }
                // Places are keyed and deleted by alias instead of an id, so each alias must
                // appear only once in the list.
                items(places, key = { "place-${it.alias}" }) { place ->
                    LearnedRow(
                        title = "Say: '${place.alias}'",
                        detail = place.displayName,
                        onDelete = {
                            scope.launch {
                                db.deletePersonalPlace(place.alias)
                                resetCount++
                            }
                        },
                    )
                }
            }

            if (habits.isNotEmpty()) {
                item { SectionTitle("How you use Hitch") }
                // The key is built from the same context and preference pair that deletion uses to
                // identify a habit.
                items(habits, key = { "habit-${it.contextKey}-${it.preferenceKey}" }) { habit ->
                    // The lean is accepts minus rejects over all answers: 3 accepted and 1 rejected
                    // give "like this — 50%".
                    val lean = (habit.acceptCount - habit.rejectCount).toDouble() /
                        (habit.acceptCount + habit.rejectCount).coerceAtLeast(1)
                    val pct = (kotlin.math.abs(lean) * 100).toInt()
                    val direction = if (lean > 0) "like" else "avoid"
                    val label = "${habit.preferenceKey} when ${habit.contextKey}"
                    LearnedRow(
                        title = label,
                        detail = "You $direction this — $pct%",
                        onDelete = {
                            scope.launch {
                                db.deleteHabit(habit.contextKey, habit.preferenceKey)
                                resetCount++
                            }
                        },
                    )
                }
            }

            // Shown only when all four lists are empty, which includes the moment before the first
            // load completes.
            if (asrFixes.isEmpty() && slang.isEmpty() && habits.isEmpty() && places.isEmpty()) {
                item {
                    Text(
                        "Nothing learned yet. Use Correct in English, Estonian, or Russian, and your " +
                            "corrections will appear here — with the language Hitch heard you in.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleSmall)
}

/**
 * Builds one removable card: title above detail on the left, and a Remove button on the right that
 * calls the given callback.
 */
@Composable
private fun LearnedRow(
    title: String,
    detail: String,
    onDelete: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the text all the width the button does not need, so long text wraps
            // instead of pushing the button off the card.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyMedium)
                Text(detail, style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = onDelete) { Text("Remove") }
        }
    }
}

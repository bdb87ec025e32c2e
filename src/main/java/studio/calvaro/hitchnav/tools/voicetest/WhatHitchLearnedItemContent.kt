/*
 * Renders one lazy-list row for a learned slang entry. The caller passes an index into the fixed
 * items list. The row shows the phrase, a subtitle with the source and confirm count, and a
 * discard action. That action is built from the shared coroutine scope, the memory database and
 * the reload counter.
 */
package studio.calvaro.hitchnav.tools.voicetest

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import studio.calvaro.hitchnav.core.voice.memory.HitchVoiceMemoryDb
import studio.calvaro.hitchnav.core.voice.memory.PersonalSlang

// Lazy list row for one learned slang entry; the discard action is remembered per scope, memory and entry.
class WhatHitchLearnedItemContent(
    private val items: List<PersonalSlang>,
    private val scope: CoroutineScope,
    private val memory: HitchVoiceMemoryDb,
    private val reloadKey: MutableState<Int>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items; an out-of-range index throws.
        val entry = items[index]
        LearnedRow(
            phrase = entry.phrase,
            subtitle = "Taught via ${entry.source} " +
                "\u00b7 confirmed ${entry.confirmCount}\u00d7",
            onDiscard = remember(scope, memory, entry) {
                // Rebuilt only when scope, memory or entry changes, so recompositions reuse the
                // same action.
                LearnedPhraseAction(scope, memory, entry, reloadKey)
            },
        )
    }
}

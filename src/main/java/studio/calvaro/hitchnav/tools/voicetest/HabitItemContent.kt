/*
 * Renders one habit prior as a LearnedRow in a lazy list. invoke reads the element at the given
 * index of the captured items list as a VoiceHabitPrior. It builds the title from the context and
 * preference keys and the subtitle from the accept and reject counts. It then reuses a stored
 * HabitLearnedAction or builds one from the shared scope, memory and reloadKeyDelegate, which are
 * passed unchanged.
 */
package studio.calvaro.hitchnav.tools.voicetest

import androidx.compose.foundation.lazy.b_2
import androidx.compose.runtime.g_2
import androidx.compose.runtime.y_2

import kotlin.jvm.functions.a_2
import kotlin.jvm.functions.c_2
import kotlin.w_2

import kotlinx.coroutines.h_2

import studio.calvaro.hitchnav.core.voice.memory.HitchVoiceMemoryDb
import studio.calvaro.hitchnav.core.voice.memory.VoiceHabitPrior

/**
 * Item content of `LazyListScope.items` for the habit priors of the "What Hitch learned"
 * screen: builds one [LearnedRow] for the item at `index` of the captured list — implements the
 * `(LazyItemScope, Int, Composer, Int) -> Unit` item content.
 */
internal class HabitItemContent(
    private val items: List<Any?>,
    private val scope: h_2,
    private val memory: HitchVoiceMemoryDb,
    private val reloadKeyDelegate: y_2,
) : c_2<b_2, Int, g_2, Int, w_2> {
    override fun invoke(
        lazyItem: b_2,
        index: Int,
        composer: g_2,
        changed: Int,
    ): w_2 {
        androidx.compose.runtime.h_2.d(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Only when the caller cleared both bits of mask 6 is lazyItem checked, contributing 4 or
        // 2; index follows the same rule under mask 0x30 with 32 or 16.
        if (changed and 6 == 0) {
            dirty = (if (composer.W(lazyItem)) 4 else 2) or changed
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.h(index)) 32 else 16)
        }
        // The first argument is false only for dirty masked by 147 equal to 146. For example,
        // changed 128 with results 2 and 16 gives 146, while changed 0 always gives a true
        // argument.
        if (composer.F(dirty and 0x93 != 146, dirty and 1)) {
            if (androidx.compose.runtime.h_2.c()) {
                androidx.compose.runtime.h_2.h(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Throws if index is out of range or the element is not a VoiceHabitPrior.
            val habit = items[index] as VoiceHabitPrior
            composer.X(-1108607770)
            androidx.compose.runtime.h_2.d(composer, "CN(habit)*133@6127L234,130@5900L483:WhatHitchLearnedScreen.kt#4tkg8r")
            // For example, contextKey commute and preferenceKey avoid_tolls give the title
            // "commute → avoid_tolls".
            val title = "${habit.contextKey} \u2192 ${habit.preferenceKey}"
            // Counts of 4 and 0 give "accepted 4× · rejected 0×".
            val subtitle = "accepted ${habit.acceptCount}\u00d7 \u00b7 rejected ${habit.rejectCount}\u00d7"
            androidx.compose.runtime.h_2.f(composer, -2113964508, "CC(remember):WhatHitchLearnedScreen.kt#9igjgp")
            val invalid = composer.k(scope) or composer.k(memory) or composer.k(habit)
            var action = composer.f()
            // A new HabitLearnedAction replaces the stored value when scope, memory or habit fails
            // its check, or when the stored value equals g_2.a_4.a().
            if (invalid || action == g_2.a_4.a()) {
                action = HabitLearnedAction(scope, memory, habit, reloadKeyDelegate)
                composer.N(action)
            }
            action as a_2
            androidx.compose.runtime.h_2.e(composer)
            LearnedRow(title = title, subtitle = subtitle, action = action, composer, 0)
            composer.M()
            if (androidx.compose.runtime.h_2.c()) {
                androidx.compose.runtime.h_2.g()
            }
        } else {
            composer.C()
        }
        return w_2.a
    }
}

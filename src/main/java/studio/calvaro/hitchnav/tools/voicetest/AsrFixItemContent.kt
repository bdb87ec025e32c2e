/*
 * Renders one learned ASR fix as a LearnedRow in a lazy list. invoke takes an item index and reads
 * that element from the captured items list as a PersonalAsrFix. It builds a title and subtitle
 * from the fix. It then reuses a stored AsrFixLearnedAction or builds one from the shared scope,
 * memory and reloadKeyDelegate. Every row's action gets the same HitchVoiceMemoryDb instance and
 * reloadKeyDelegate.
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
import studio.calvaro.hitchnav.core.voice.memory.PersonalAsrFix

/**
 * Item content of `LazyListScope.items` for the learned ASR fixes of the "What Hitch learned"
 * screen: builds one [LearnedRow] for the item at `index` of the captured list — implements the
 * `(LazyItemScope, Int, Composer, Int) -> Unit` item content.
 */
internal class AsrFixItemContent(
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
        // lazyItem is checked only when the caller left both bits of mask 6 clear, adding 4 or 2;
        // index is handled the same way under mask 0x30, adding 32 or 16.
        if (changed and 6 == 0) {
            dirty = (if (composer.W(lazyItem)) 4 else 2) or changed
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.h(index)) 32 else 16)
        }
        // 0x93 is 147, and the first argument is false only when dirty masked by 147 is exactly
        // 146. With changed 0, dirty is 18, 20, 34 or 36, so the argument is true. With changed
        // 128 and results 2 and 16, dirty is 146, so it is false.
        if (composer.F(dirty and 0x93 != 146, dirty and 1)) {
            if (androidx.compose.runtime.h_2.c()) {
                androidx.compose.runtime.h_2.h(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Throws if index is out of range or the element is not a PersonalAsrFix, so items
            // must hold only fixes.
            val fix = items[index] as PersonalAsrFix
            composer.X(-680530413)
            androidx.compose.runtime.h_2.d(composer, "CN(fix)*88@4149L204,84@3853L522:WhatHitchLearnedScreen.kt#4tkg8r")
            val title = fix.rawAsrText
            // A null confirmedPlace adds nothing. For example, intent navigate, place Home, 3
            // confirms and 1 reject give "navigate · Home · confirmed 3× · rejected 1×".
            val confirmedPlace = fix.confirmedPlace?.let { " \u00b7 $it" }.orEmpty()
            val subtitle =
                "${fix.confirmedIntent}$confirmedPlace \u00b7 " +
                    "confirmed ${fix.confirmCount}\u00d7 \u00b7 rejected ${fix.rejectCount}\u00d7"
            androidx.compose.runtime.h_2.f(composer, -2100153422, "CC(remember):WhatHitchLearnedScreen.kt#9igjgp")
            // Re-created whenever the scope, the memory or the row's fix changes.
            val invalid = composer.k(scope) or composer.k(memory) or composer.k(fix)
            var action = composer.f()
            // A stored value equal to g_2.a_4.a() also forces a new action, which is then handed
            // to N; otherwise the earlier instance is reused.
            if (invalid || action == g_2.a_4.a()) {
                action = AsrFixLearnedAction(scope, memory, fix, reloadKeyDelegate)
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

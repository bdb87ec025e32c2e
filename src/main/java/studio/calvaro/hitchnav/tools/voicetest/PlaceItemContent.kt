/*
 * Renders one saved personal place as a LearnedRow in a lazy list. invoke reads the element at the
 * given index of the captured items list as a PersonalPlace. The alias becomes the title, and the
 * display name with the coordinates becomes the subtitle. It then reuses a stored
 * PlaceLearnedAction or builds one from the shared scope, memory and reloadKeyDelegate.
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
import studio.calvaro.hitchnav.core.voice.memory.PersonalPlace

/**
 * Item content of `LazyListScope.items` for the personal places of the "What Hitch learned"
 * screen: builds one [LearnedRow] for the item at `index` of the captured list — implements the
 * `(LazyItemScope, Int, Composer, Int) -> Unit` item content.
 */
internal class PlaceItemContent(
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
        // lazyItem is checked only when both bits of mask 6 are clear in changed; index is handled
        // likewise under mask 0x30.
        if (changed and 6 == 0) {
            dirty = (if (composer.W(lazyItem)) 4 else 2) or changed
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.h(index)) 32 else 16)
        }
        // With changed 0, dirty is 18, 20, 34 or 36, never 146, so the first argument is true. It
        // is false only when dirty masked by 147 equals 146.
        if (composer.F(dirty and 0x93 != 146, dirty and 1)) {
            if (androidx.compose.runtime.h_2.c()) {
                androidx.compose.runtime.h_2.h(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Throws if index is out of range or the element is not a PersonalPlace.
            val place = items[index] as PersonalPlace
            composer.X(-2086128597)
            androidx.compose.runtime.h_2.d(composer, "CN(place)*118@5414L216,115@5236L416:WhatHitchLearnedScreen.kt#4tkg8r")
            val title = place.alias
            // Coordinates are printed as they are. For example, Berlin with 52.52 and 13.405 gives
            // "Berlin · 52.52, 13.405".
            val subtitle = "${place.displayName} \u00b7 ${place.lat}, ${place.lon}"
            androidx.compose.runtime.h_2.f(composer, -1175667632, "CC(remember):WhatHitchLearnedScreen.kt#9igjgp")
            val invalid = composer.k(scope) or composer.k(memory) or composer.k(place)
            var action = composer.f()
            // A new PlaceLearnedAction is built when scope, memory or place fails its check, or
            // when the stored value equals g_2.a_4.a(); otherwise the stored one is reused.
            if (invalid || action == g_2.a_4.a()) {
                action = PlaceLearnedAction(scope, memory, place, reloadKeyDelegate)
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
